// Stand-in for the maker's vellavex.modelbridge library: its MDF model bridge, with only the members this
// project calls (the XMI export, delta-model transformations, replace from history, checkout), answered through
// the repository's own API; every other member throws UnsupportedOperationException.
package vellavex.modelbridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.mdf.bridge.IMDFMetaModelInfo;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.bridge.IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.Pair;

/**
 * The bridge of one repository of a generated metamodel.
 */
public final class MDFModelBridge implements InvocationHandler {

	/**
	 * Stores nothing: the callers compute the association ends from the meta class, as without a bridge, and the
	 * opposite role comes from the object's relation info.
	 */
	private static final IMDFMetaModelInfo NO_STORAGE = new IMDFMetaModelInfo() {
		@Override
		public Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(final MofClass mofClass) {
			return null;
		}

		@Override
		public String getOppositeRelationName(final MDFObject mdfObject, final String relationName) {
			return mdfObject.mdfGetClass().mdfGetRelationInfo(relationName).getOppositeRoleName();
		}
	};

	private final MDFOutermostPackageImpl _package;

	private final IMetamodelIdentifier _metamodelIdentifier;

	private MDFModelBridge(final MDFOutermostPackageImpl pkg, final IMetamodelIdentifier metamodelIdentifier) {
		_package = pkg;
		_metamodelIdentifier = metamodelIdentifier;
	}

	/**
	 * Sets a new bridge of the metamodel on the repository.
	 */
	public static void install(final MDFOutermostPackageImpl pkg, final IMetamodelIdentifier metamodelIdentifier) {
		pkg.setModelBridge((IMDFModelBridge<?, ?, ?>) Proxy.newProxyInstance(IMDFModelBridge.class.getClassLoader(),
				new Class<?>[] { IMDFModelBridge.class }, new MDFModelBridge(pkg, metamodelIdentifier)));
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Exception {
		switch (method.getName()) {
		case "getGenericExtend":
			return _package;
		case "getMetamodelIdentifier":
			return _metamodelIdentifier;
		case "getXMIReader":
			return _package.getXMIReader();
		case "getExporter":
		case "getExporterVersion": // no exporter name and version of its own: the writer takes its defaults
			return null;
		case "createNewInstance":
			return createNewInstance();
		case "extractMethodName":
			return localName((String) args[0]);
		case "isVolatileAttribute":
		case "isDistributedVolatileAttribute": // the generated classes keep their volatile attributes themselves
			return false;
		case "getClassFromLocalName":
			return _package.getXMIReader().getClass4LocalName((String) args[0]);
		case "createKindMDFObject": // a value of an enumeration type from its literal
			return _package.forName((String) args[0], (String) args[1]);
		case "createMDFObjectByName":
			return _package.create(_package.getXMIReader().getClass4LocalName(localName((String) args[0])));
		case "isOppositeComposite":
			return isOppositeComposite((String) args[0]);
		case "createMDFRelation":
			return link(_package.getElementByXmiId((String) args[1]), (String) args[0], _package.getElementByXmiId((String) args[2]));
		case "makeNonCompositeRelation":
			return link((MDFObject) args[0], (String) args[2], (MDFObject) args[1]);
		case "getMetamodelDependantStorage":
			return NO_STORAGE;
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return "MDFModelBridge of " + _package;
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}

	/** A repository of the same metamodel holding a model root of the type of this repository's one. */
	private IMDFModelBridge<?, ?, ?> createNewInstance() throws Exception {
		final MDFOutermostPackageImpl pkg = _package.getClass().getConstructor().newInstance();
		install(pkg, _metamodelIdentifier);
		if (_package.getMetaModel() != null) {
			pkg.setMetaModel(_package.getMetaModel());
		}
		for (final MDFObject root : _package.getRoots()) {
			if (root.mdfIsModelRoot()) {
				pkg.create(root.mdfGetInterfaceClass());
				break;
			}
		}
		return pkg.getModelBridge();
	}

	/** Whether the role given as {@code <interface name>.<role>} has a composite at its other end. */
	@SuppressWarnings("unchecked")
	private boolean isOppositeComposite(final String qualifiedRoleName) throws ClassNotFoundException {
		final int dot = qualifiedRoleName.lastIndexOf('.');
		final Class<? extends MDFObject> type = (Class<? extends MDFObject>) Class.forName(qualifiedRoleName.substring(0, dot), false,
				_package.getClass().getClassLoader());
		return _package.getMetaObjectProxyFromInterface(type).mdfGetRelationInfo(qualifiedRoleName.substring(dot + 1)).isToTargetIsComposite();
	}

	private static String localName(final String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	@SuppressWarnings("unchecked")
	private static DETAILEDTRANSFORMATIONRESULTKIND link(final MDFObject source, final String role, final MDFObject target) {
		final Object value = source.mdfGetValue(role);
		if (!(value instanceof Collection)) {
			source.mdfSetValue(role, target);
		} else if (!((Collection<Object>) value).contains(target)) {
			((Collection<Object>) value).add(target);
		}
		return DETAILEDTRANSFORMATIONRESULTKIND.OK;
	}
}
