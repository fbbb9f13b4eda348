// Stands in for the host program's model bridge (IMDFModelBridge, made by the maker's bridge factory
// service, which nothing in this tree implements): only the members the XMI export and the
// delta-model transformation call, answered through the repository's own API.
package test.library;

import java.lang.reflect.Proxy;
import java.util.Collection;

import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.MDFObject;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.bridge.IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND;

public final class ModelBridgeStandIn {

	private ModelBridgeStandIn() {
	}

	/** Hands a bridge over the library repository to it. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void install(LibraryPackageImpl pkg) {
		Object bridge = Proxy.newProxyInstance(ModelBridgeStandIn.class.getClassLoader(), new Class<?>[] { IMDFModelBridge.class }, (proxy, m, a) -> {
			switch (m.getName()) {
			case "getGenericExtend":
				return pkg;
			case "getXMIReader":
				return pkg.getXMIReader("1.1");
			case "createNewInstance": {
				// a new repository of the metamodel with a default root (the library has no MODEL_ROOT
				// class: one of the type of the repository's first root)
				LibraryPackageImpl newPkg = new LibraryPackageImpl();
				install(newPkg);
				if (pkg.getMetaModel() != null) {
					newPkg.setMetaModel(pkg.getMetaModel());
				}
				newPkg.create(pkg.getRoots().iterator().next().mdfGetInterfaceClass());
				return newPkg.getBridge();
			}
			case "extractMethodName":
				return simpleName((String) a[0]);
			case "isVolatileAttribute":
			case "isDistributedVolatileAttribute":
				return false;
			case "getClassFromLocalName":
				return Class.forName(Shelf.class.getPackageName() + "." + a[0]);
			case "createMDFObjectByName":
				return pkg.create(Class.forName(Shelf.class.getPackageName() + "." + simpleName((String) a[0])));
			case "isOppositeComposite": {
				String name = (String) a[0];
				int dot = name.lastIndexOf('.');
				return pkg.getMetaObjectProxyFromInterface((Class) Class.forName(name.substring(0, dot))).mdfGetRelationInfo(name.substring(dot + 1))
						.isToTargetIsComposite();
			}
			case "createMDFRelation":
				return link(pkg.getElementByXmiId((String) a[1]), (String) a[0], pkg.getElementByXmiId((String) a[2]));
			case "makeNonCompositeRelation":
				return link((MDFObject) a[0], (String) a[2], (MDFObject) a[1]);
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			default:
				return null;
			}
		});
		pkg.setModelBridge((IModelBridge<MDFObject, ?, ?, ?>) bridge);
	}

	private static String simpleName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	@SuppressWarnings("unchecked")
	private static DETAILEDTRANSFORMATIONRESULTKIND link(MDFObject source, String role, MDFObject target) {
		Object value = source.mdfGetValue(role);
		if (!(value instanceof Collection)) {
			source.mdfSetValue(role, target);
		} else if (!((Collection<Object>) value).contains(target)) {
			((Collection<Object>) value).add(target);
		}
		return DETAILEDTRANSFORMATIONRESULTKIND.OK;
	}
}
