/*
 * Builds dynamic-proxy MDFObjects that stand for a selectable connector between a source and a
 * target object, and finds the nearest non-hidden parent of an object. createProxyInstance creates
 * an MDFDynamicMDFObjectProxyImpl handler, wraps it in a java.lang.reflect.Proxy implementing
 * MDFObject and IMDFDynamicProxy, and then gives the proxy back to the handler so that its feature
 * events name the proxy as their source. The handler answers calls by method name. Its single
 * feature, isSelected, starts true, and each change fires an event and then adds the target to, or
 * removes it from, the source's named reference. Metadata calls are answered with a fresh MDFClass
 * proxy and with one MofClass, built once at class initialization, that holds the Boolean
 * isSelected attribute.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.mdf.util.UUIDFactory;
import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;
import vellavex.uuid.ComposedUUID;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Utility class that provides proxy {@link MDFObject}s representing a selectable relation (connector)
 * between a source and a target object.
 */
@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings({"rawtypes"})
public class RelationEditorUtil {
    // Lets equals on one proxy reach the handler behind another proxy; the object proxy answers
    // getThis with its own handler, so two such proxies compare equal only when they share a
    // handler.
    interface IMDFDynamicProxy { Object getThis(); }

    /**
     * Invocation handler behind a proxy that represents the relation between a source and a target object.
     * Its "isSelected" attribute adds the target to or removes it from the source's relation.
     */
    private final static class MDFDynamicMDFObjectProxyImpl extends MDFFeaturedImpl implements InvocationHandler {
        /**
         * The source and target are the two ends of the relation; the pasted artefact supplies the
         * outermost package, the container, the immediate composite and the base of the UUID.
         */
        private final MDFObject _source, _pastedArtefact, _target;
        /**
         * Stays null until setDynamicMDFObjectProxy is called, and it is used as the source of
         * every isSelected event, so it must be set before the feature is changed.
         */
        private MDFObject _dynamicMDFObjectProxy;
        private final String _relationName;
        /**
         * Starts true, matching the initial value "true" given to the isSelected attribute in the
         * shared MOF model.
         */
        private boolean _isSelected = true;
        private String _xmiid, _uuid;

        private MDFDynamicMDFObjectProxyImpl(MDFObject source, String relationName, MDFObject pastedArtefact, MDFObject target) {
            // The cast throws ClassCastException if the pasted artefact's outermost package is not
            // an MDFOutermostPackageImpl.
            super((MDFOutermostPackageImpl)pastedArtefact.mdfGetOutermostPackage());

            _source = source;
            _relationName = relationName;
            _pastedArtefact = pastedArtefact;
            _target = target;

            // Generated once per handler, so repeated getXMIID calls on the same proxy return the
            // same id.
            _xmiid = _pastedArtefact.mdfGetOutermostPackage().generateXmiId();

            // Takes the pasted artefact's composed UUID, marks it as non-root and gives it a fresh
            // object UUID, so the proxy has its own UUID built on the artefact's.
            final ComposedUUID composedUUID = ComposedUUIDParserMDF.parseComposedUUID(_pastedArtefact);
            composedUUID.setRoot(false);
            composedUUID.setObjectUUID(UUIDFactory.createUUID());

            _uuid = composedUUID.toString();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Dispatch uses only the method name, so overloads that share a name also share a
            // branch; every call made through the proxy arrives here.
            switch (method.getName()) {
                case "getThis": return this;
                case "getUUID": return _uuid;
                case "mdfGetClass":
                // Each call builds a new MDFClass proxy, and because that proxy's equals is
                // identity, two results of this call never compare equal.
                case "refGetClass": return createClassClassForProxy(_pastedArtefact.mdfGetOutermostPackage(), MOF_CLASS_FOR_PROXY);
                case "getXMIID": return _xmiid;
                case "mdfGetOutermostPackage": return _pastedArtefact.mdfGetOutermostPackage();
                case "refImmediateComposite": return _pastedArtefact;
                case "refMetaObject": return MOF_CLASS_FOR_PROXY;
                case "refIsNewObject": return true;
                case "refIsCheckedoutLocally": return true;
                case "refIsSharedLockedByOtherUser": return false;
                case "refIsRemoved": return false;
                case "refIsLockedByAnyUser": return false;
                case "refIsAllowedToChange": return true;
                case "mdfGetMarkerAttributeValue": return false;
                case "refGetElementName":
                case "mdfGetName":
                case "toString": return "Connector between " + _source + " and " + _target + " via " + _relationName;
                case "equals":
                    // A null or non-proxy argument fails the instanceof test and yields false;
                    // otherwise equality is identity of the handlers.
                    if (args[0] instanceof IMDFDynamicProxy) {
                        return this == ((IMDFDynamicProxy)args[0]).getThis();
                    }
                    return false;
                // Unboxing args[1] throws NullPointerException if the value is null. The event
                // fires before the reference changes, and it fires even when the value does not
                // change, so setting true twice calls refAddToReference twice. Returning
                // void.class is harmless because the proxy discards results for void methods. Any
                // feature name other than isSelected throws IllegalArgumentException.
                case "refSetValue": {
                    final String featureName = (String)args[0];
                    if (IS_SELECTED.equals(featureName)) {
                        final boolean oldValue = _isSelected;
                        _isSelected = (Boolean)args[1];
                        fireEvent(new MDFFeatureEvent(_dynamicMDFObjectProxy, IS_SELECTED, 2, Boolean.valueOf(oldValue), Boolean.valueOf(_isSelected)));
                        if (_isSelected) {
                            _source.refAddToReference(_relationName, _target);
                        } else {
                            _source.refDereferenceRefObject(_relationName, _target);
                        }
                        return void.class;
                    }
                    throw new IllegalArgumentException(featureName);
                }
                // Only isSelected can be read; any other name throws IllegalArgumentException.
                case "refGetValue": {
                    final String featureName = (String)args[0];
                    if (IS_SELECTED.equals(featureName)) {
                        return _isSelected;
                    }
                    throw new IllegalArgumentException(featureName);
                }
                // Behaves exactly like the refSetValue branch: fire the event, then add or remove
                // the target on the source.
                case "mdfSetValue": {
                    final String featureName = (String)args[0];
                    if (IS_SELECTED.equals(featureName)) {
                        final boolean oldValue = _isSelected;
                        _isSelected = (Boolean)args[1];
                        fireEvent(new MDFFeatureEvent(_dynamicMDFObjectProxy, IS_SELECTED, 2, Boolean.valueOf(oldValue), Boolean.valueOf(_isSelected)));
                        if (_isSelected) {
                            _source.refAddToReference(_relationName, _target);
                        } else {
                            _source.refDereferenceRefObject(_relationName, _target);
                        }
                        return void.class;
                    }
                    throw new IllegalArgumentException(featureName);
                }
                case "mdfGetValue": {
                    final String featureName = (String)args[0];
                    if (IS_SELECTED.equals(featureName)) {
                        return _isSelected;
                    }
                    throw new IllegalArgumentException(featureName);
                }
                // Reports Boolean.class, which agrees with the Boolean type in the MOF model and
                // in the MDFClass attribute info.
                case "mdfGetFeatureType": {
                    final String featureName = (String) args[0];
                    if (IS_SELECTED.equals(featureName)) {
                        return Boolean.class;
                    }
                    throw new IllegalArgumentException(featureName);
                }
                case "mdfArtifactIsChangeableBecauseOfOwnership": {
                    final String featureName = (String) args[0];
                    if (IS_SELECTED.equals(featureName)) {
                        return true;
                    }
                    throw new IllegalArgumentException(featureName);
                }
                case "mdfIsInScope": return true;
                case "mdfIsInScopeBoundary": return true;
                // Identity hash of the handler, which stays consistent with equals because equals
                // also compares handler identity.
                case "hashCode": return System.identityHashCode(this);
                case "mdfIsAutoValueFeature": return false;
                case "hasWriteAccess": return true;
                case "mdfGetInterfaceClass": return MOF_CLASS_FOR_PROXY.getClass();
                case "needEvent": return needEvent();
                case "isCheckedout": return true;
                case "mdfGetMDFContainer": return _pastedArtefact.mdfGetMDFContainer();
                case "mdfIsContextFreezingPointAttribute": {
                    final String featureName = (String) args[0];
                    if (IS_SELECTED.equals(featureName)) {
                        return false;
                    }
                    throw new IllegalArgumentException(featureName);
                }
                case "mdfIsCheckedOut": return true;
                case "mdfGetElementContents": return Collections.emptySet();
                // Returns the listeners that MDFFeaturedImpl keeps; addMDFFeatureListener
                // registers into them, and fireEvent in the set branches notifies them.
                // mdfGetFeatureListeners below returns the same set.
                case "mdfGetElementListeners": return mdfGetElementListeners();
                case "mdfGetAttributeKind": return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
                case "addMDFFeatureListener":
                    addMDFFeatureListener((MDFFeatureListener)args[0]);
                    return void.class;
                case "removeMDFFeatureListener":
                    removeMDFFeatureListener((MDFFeatureListener)args[0]);
                    return void.class;
                case "mdfGetFeatureListeners": return mdfGetElementListeners();
                // Any method without a branch is logged and answered with a value that
                // MDFProxyUtils chooses from the declared return type.
                default:
                    Log.errorMessage("MDFObject: unhandled method {0} with arguments {1}", new Object[] {method.getName(), Arrays.toString(args)});
                    return MDFProxyUtils.returnJavaDefaultValuePerClassType(method.getReturnType());
            }
        }

        /**
         * Calls through the proxy never reach these handler overrides, because invoke answers by
         * method name; only code that holds the handler itself, for example through getThis,
         * reaches them.
         */
        @Override
        public Class mdfGetInterfaceClass() {
            return null;
        }

        @Override
        public RefObject refMetaObject() {
            return null;
        }

        @Override
        public RefPackage refImmediatePackage() {
            return null;
        }

        @Override
        public RefPackage refOutermostPackage() {
            return null;
        }

        @Override
        public void refSetValue(String featureName, Object value) {
            // do nothing
        }

        @Override
        public Object refGetValue(String featureName) {
            return null;
        }

        /**
         * Called once, by createProxyInstance, right after the proxy that wraps this handler has
         * been created.
         */
        public synchronized void setDynamicMDFObjectProxy(MDFObject dynamicMDFObjectProxy) {
            _dynamicMDFObjectProxy = dynamicMDFObjectProxy;
        }
    }

    // The single feature name; it is used both in the MOF attribute and in every per-feature
    // branch of invoke.
    private static final String IS_SELECTED = "isSelected";
    private static final String PROXY_CLASS_META_NAME = "ProxyClass";

    // Built once when the class initializes and shared by every proxy; refMetaObject returns it
    // directly.
    private static final MofClass MOF_CLASS_FOR_PROXY = createMofModelForProxy();

    // Returns an MDFClass proxy whose attribute infos describe only isSelected, at index 0, of
    // type Boolean; unknown calls are logged and answered with defaults, as in the object proxy.
    private static MDFClass createClassClassForProxy(final MDFOutermostPackage outermostPackage, final MofClass mofClassForProxy) {
        InvocationHandler invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                switch (method.getName()) {
                    case "mdfGetOutermostPackage": return outermostPackage;
                    case "mdfGetQualifiedType": return PROXY_CLASS_META_NAME;
                    case "refMetaObject": return mofClassForProxy;
                    case "hasWriteAccess": return true;
                    case "mdfGetElementListeners": return Collections.emptyList();
                    // A new array is built on each call, so callers may modify the result without
                    // affecting later calls.
                    case "mdfGetAttributeInfos": return new MDFAttributeInfo[] { new MDFAttributeInfo(0, IS_SELECTED, null, null, Boolean.class) };
                    // Compares by identity of the MDFClass proxy, paired with the identity hash
                    // below.
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default:
                        Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}", new Object[] {method.getName(), Arrays.toString(args)});
                        return MDFProxyUtils.returnJavaDefaultValuePerClassType(method.getReturnType());
                }
            }
        };

        return (MDFClass)Proxy.newProxyInstance(RelationEditorUtil.class.getClassLoader(), new Class[] {MDFClass.class, IMDFDynamicProxy.class}, invocationHandler);
    }

    /**
     * Creates a proxy {@link MDFObject} backed by an instance of the inner class {@link RelationEditorUtil.MDFDynamicMDFObjectProxyImpl}.
     * @param pastedArtefact The object the proxy acts like a copy of: it supplies the outermost package,
     * the container and the base of the proxy's UUID.
     * @param source The source object of the relation
     * @param relationName The name of the relation between the two objects by which they have to be connected by this proxy
     * @param target The target object of the relation
     * @return A proxy whose "isSelected" attribute adds the target to or removes it from the source's relation
     */
    public static MDFObject createProxyInstance(MDFObject pastedArtefact, MDFObject source, String relationName, MDFObject target) {
        // The handler must exist before the proxy can be created, so the two are linked afterwards
        // through setDynamicMDFObjectProxy.
        final MDFDynamicMDFObjectProxyImpl invocationHandler = new MDFDynamicMDFObjectProxyImpl(source, relationName, pastedArtefact, target);

        MDFObject mdfProxy = (MDFObject)Proxy.newProxyInstance(RelationEditorUtil.class.getClassLoader(), new Class[] {MDFObject.class, IMDFDynamicProxy.class}, invocationHandler);
        // Without this link, events fired on isSelected changes would carry a null source.
        invocationHandler.setDynamicMDFObjectProxy(mdfProxy);
        return mdfProxy;
    }

    // Builds a standalone metamodel in a new MOFModelPackageImpl: a class named ProxyClass holding
    // one public, instance-level, changeable, non-derived attribute isSelected. The attribute has
    // multiplicity 1..1 and the primitive type Boolean, which lives in a package named
    // PrimitiveTypes.
    private static MofClass createMofModelForProxy() {
        final MOFModelPackageImpl metamodelOutermostPackage = new MOFModelPackageImpl();

        final MofClass mofClass = createMofArtefact(metamodelOutermostPackage, MofClass.class);
        mofClass.setName(PROXY_CLASS_META_NAME);

        final MofPackage primitiveTypePackage = createMofArtefact(metamodelOutermostPackage, MofPackage.class);
        primitiveTypePackage.setName("PrimitiveTypes");
        primitiveTypePackage.setNsURI("PrimitiveTypes");

        final PrimitiveType type = createMofArtefact(metamodelOutermostPackage, PrimitiveType.class);
        type.setName("Boolean");
        type.setContainer(primitiveTypePackage);

        // Multiplicity 1..1, not ordered, not unique.
        final MultiplicityType multiplicityType = metamodelOutermostPackage.createMultiplicityType(1, 1, false, false);

        final Attribute attribute = createMofArtefact(metamodelOutermostPackage, Attribute.class);
        attribute.setName(IS_SELECTED);
        attribute.setScope(ScopeKindEnum.INSTANCE_LEVEL);
        attribute.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
        attribute.setMultiplicity(multiplicityType);
        attribute.setChangeable(true);
        attribute.setDerived(false);
        attribute.setType(type);
        // Stored as the string "true", which matches the handler's starting value of _isSelected.
        attribute.setInitialValue(Boolean.TRUE.toString());
        mofClass.getContents().add(attribute);

        return mofClass;
    }

    // Creates an element of the requested MOF type in the given package, casts it to that type and
    // assigns it a fresh UUID.
    private static <T_Result extends ModelElement> T_Result createMofArtefact(MOFModelPackageImpl ownerPackage, Class<T_Result> mofTypeToCreate) {
        final T_Result mofModelElement = mofTypeToCreate.cast(ownerPackage.create(mofTypeToCreate));
        mofModelElement.setUUID(UUIDFactory.createUUID());
        mofModelElement.getXMIID();
        return mofModelElement;
    }

    /**
     * Travels up in the tree of parents until it has found a non-hidden parent
     * @param inputObject Any object. May be <code>null</code>
     * @return The nearest non-hidden parent {@link MDFObject}, or the input itself if it is an {@link MDFObject} and non-hidden, otherwise <code>null</code>
     */
    public static MDFObject getNearestNonHiddenParent(final Object inputObject) {
        // A null input or a non-MDFObject input yields null.
        if (inputObject instanceof MDFObject) {
            final MDFOutermostPackage outermsost = ((MDFObject) inputObject).mdfGetOutermostPackage();

            // Walks up refImmediateComposite, checking every level against the input's outermost
            // package, until it finds a non-hidden object. For example, a hidden child under a
            // hidden parent under a visible grandparent yields the grandparent; if every ancestor
            // up to the root is hidden, the result is null.
            if (outermsost.isHiddenArtifact((MDFObject)inputObject, false)) {
                for (MDFObject parent = ((MDFObject) inputObject).refImmediateComposite(); parent != null; parent = parent.refImmediateComposite()) {
                    if (!outermsost.isHiddenArtifact(parent, false)) return parent;
                }
                return null;
            }
            return (MDFObject) inputObject;
        }
        return null;
    }

}
