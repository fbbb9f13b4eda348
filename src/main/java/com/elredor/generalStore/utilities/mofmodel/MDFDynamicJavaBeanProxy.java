/*
 * Wraps a plain Java bean in a JDK dynamic proxy so it can be handled as an MDF/JMI model object.
 * create pairs the bean with an MDFDynamicJavaBeanProxyImpl, which is the proxy's invocation
 * handler: calls declared by IDynamicMDFObject or its supertypes run on the handler, and all other
 * calls run on the bean. The handler exposes the bean's JavaBean properties as attributes, reads
 * and writes them by reflection, and fires feature events when a value changes. It also builds a
 * small MOF class and a second proxy, the MDFClass, whose handler answers metadata calls by method
 * name. Most other model operations answer with fixed empty or default values or throw
 * UnsupportedOperationException.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.mdf.util.UUIDFactory;
import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;
import vellavex.utilities.ExceptionUtils;
import vellavex.utilities.streams.Streams;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Holds no state of its own; the nested types and the static factory create carry all the
 * behaviour.
 */
@Keep
@KeepPublicProtectedClassMembers
public class MDFDynamicJavaBeanProxy
{

	/**
	 * Base-class for MDF object beans. Subclasses simply add POJO attributes.
	 */
	@Keep
	@KeepPublicProtectedClassMembers
	public static abstract class AbstractMDFBean
	{

		/**
		 * Back link to the handler, package-private so that create can set it; it stays null until
		 * create has run for this bean.
		 */
		MDFDynamicJavaBeanProxyImpl _proxyImpl;

		/**
		 * Subclass setters call this with the old and new value, and the handler turns it into a
		 * feature event whose source is the proxy.
		 */
		protected final void firePropertyChanged(String featureName, Object oldValue, Object newValue)
		{
			if (_proxyImpl != null) // can be normal until bean is attached to an MDF object
			{
				_proxyImpl.firePropertyChanged(featureName, oldValue, newValue);
			}
		}

		/**
		 * Valid only after create has run: before that _proxyImpl is null and this throws a
		 * NullPointerException.
		 */
		protected final MDFObject getMDFObject()
		{
			return this._proxyImpl._proxy;
		}
		
		/**
		 * Every delete path of the proxy (refDelete, mdfDeleteAll, mdfDeleteReusage,
		 * mdfDeleteInContext) ends here, so deleting a proxy throws unless the bean subclass
		 * overrides this.
		 */
		protected void delete()
		{
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Type of the object that create returns: the MDF view of the proxy plus access to the wrapped
	 * bean.
	 */
	@Keep
	@KeepPublicProtectedClassMembers
	public interface IDynamicMDFObject<T> extends MDFObject
	{
		public T getBean();

		/**
		 * Lets the caller announce the new object once it is ready; the handler fires a feature
		 * event with the proxy as its source.
		 */
		public void fireElementCreated();
	}

	/**
	 * Creates a proxy half - uses the MDF-Java Bean 'T' as implementation.
	 */
	public static <T extends AbstractMDFBean> IDynamicMDFObject<T> create(MDFObject parent, T bean)
	{
		// The handler is built first and already creates the MOF model and the class proxy; its
		// _proxy stays null until the end of this method.
		MDFDynamicJavaBeanProxyImpl proxyImpl = new MDFDynamicJavaBeanProxyImpl(parent, bean);
		// From this point on, the bean's setters can fire events through the handler.
		bean._proxyImpl = proxyImpl;
		// getInterfaces returns only the interfaces that the bean class itself declares, not those
		// of its superclasses, so a bean interface must be named on the concrete class to be
		// reachable through the proxy.
		Class<?>[] beanInterfaces = bean.getClass().getInterfaces();
		Class<?>[] interfaces = new Class<?>[beanInterfaces.length + 1];
		// IDynamicMDFObject goes first; for example, a bean that implements one interface X yields
		// the array [IDynamicMDFObject, X].
		interfaces[0] = IDynamicMDFObject.class;
		System.arraycopy(beanInterfaces, 0, interfaces, 1, beanInterfaces.length);
		// The bean's class loader must see IDynamicMDFObject and each bean interface, or
		// newProxyInstance throws IllegalArgumentException.
		@SuppressWarnings("unchecked")
		IDynamicMDFObject<T> mdfProxy = (IDynamicMDFObject<T>) Proxy.newProxyInstance(bean.getClass().getClassLoader(), interfaces, proxyImpl);
		// Set only now, because the proxy cannot exist before its handler; events fired earlier
		// would carry a null source.
		proxyImpl._proxy = mdfProxy;
		return mdfProxy;
	}

	/**
	 * Implementation for the MDFObject-half of a proxy.
	 */
	private static class MDFDynamicJavaBeanProxyImpl extends MDFFeaturedImpl implements InvocationHandler, IDynamicMDFObject<Object>
	{

		/**
		 * Shared by every handler and keyed by bean class, so introspection runs once per class;
		 * the unmodifiable values become each instance's _attributes.
		 */
		private static final Map<Class<?>, Map<String, PropertyDescriptor>> _beanInfoCache = new HashMap<>();

		/**
		 * The object the bean hangs under; container, composite, parent and package lookups are
		 * answered from it.
		 */
		private final MDFObject _parent;
		private final AbstractMDFBean _bean;
		/**
		 * Bean simple name plus "Class", so for example "Customer" gives "CustomerClass"; it names
		 * the MOF class and is what the class proxy reports as its NLS name.
		 */
		private final String _metaClassName;
		/**
		 * Both identifiers are fixed at construction, and setXMIID and setUUID refuse to change
		 * them.
		 */
		private final String _xmiid;
		private final String _uuid;
		/**
		 * Maps property name to descriptor, as found by inspectBean; every attribute lookup in the
		 * handler goes through it.
		 */
		private final Map<String, PropertyDescriptor> _attributes;
		private final MofClass _mofClass;
		private final MDFClass _mdfClass;
		/**
		 * The dynamic proxy that wraps this handler; create sets it after construction, and it is
		 * used as the source of fired events.
		 */
		private MDFObject _proxy;

		public MDFDynamicJavaBeanProxyImpl(MDFObject parent, AbstractMDFBean bean)
		{
			// parent must be non-null; it is already dereferenced here, before the requireNonNull
			// check below runs.
			super((MDFOutermostPackageImpl) parent.mdfGetOutermostPackage());
			_parent = Objects.requireNonNull(parent, "parent");
			_bean = Objects.requireNonNull(bean, "bean");
			_metaClassName = _bean.getClass().getSimpleName() + "Class";
			_xmiid = parent.mdfGetOutermostPackage().generateXmiId();
			// The UUID is derived from the parent's composed UUID, which is marked non-root and
			// given a fresh object UUID; the other parts parsed from the parent stay as they were.
			ComposedUUID composedUUID = ComposedUUIDParserMDF.parseComposedUUID(parent);
			composedUUID.setRoot(false);
			composedUUID.setObjectUUID(UUIDFactory.createUUID());
			_uuid = composedUUID.toString();
			// used to resolve property lists for beans
			_attributes = inspectBean();
			// Order matters: the MOF model reads _attributes and _metaClassName, and the class
			// proxy reads _attributes and the bean name, so both are built after those fields are
			// set.
			_mofClass = createMofModelForProxy();
			_mdfClass = new MDFDynamicJavaBeanProxyClassImpl(this).createProxy();
		}

		/**
		 * Inspect class and cache resulting model.
		 */
		private Map<String, PropertyDescriptor> inspectBean()
		{
			// Two instances of the same bean class get the very same map object from the cache.
			Map<String, PropertyDescriptor> cached = _beanInfoCache.get(_bean.getClass());
			if (cached != null)
			{
				return cached;
			}
			// stop at AbstractMDFBean so that its own members are not reported as properties
			BeanInfo beanInfo;
			try
			{
				// Because AbstractMDFBean is the stop class, Object's getClass does not turn into
				// a "class" attribute. The flags make introspection ignore any explicit BeanInfo
				// classes and rely on reflection alone.
				beanInfo = Introspector.getBeanInfo(_bean.getClass(), AbstractMDFBean.class, Introspector.IGNORE_IMMEDIATE_BEANINFO | Introspector.IGNORE_ALL_BEANINFO);
			}
			catch (IntrospectionException e)
			{
				// An introspection failure surfaces as an unchecked exception from the
				// constructor, so no proxy is created.
				throw new RuntimeException(e);
			}
			PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
			Map<String, PropertyDescriptor> attributes = new HashMap<>();
			// For example, the accessors getName/setName and a boolean isActive give the keys
			// "name" and "active".
			for (PropertyDescriptor property : properties)
			{
				attributes.put(property.getName(), property);
			}
			Map<String, PropertyDescriptor> attributesUnmodifiable = Collections.unmodifiableMap(attributes);
			_beanInfoCache.put(_bean.getClass(), attributesUnmodifiable);
			return attributesUnmodifiable;
		}

		/**
		 * Called by the bean through AbstractMDFBean and by setValue after a real change.
		 */
		void firePropertyChanged(String featureName, Object oldValue, Object newValue)
		{
			fireEvent(new MDFFeatureEvent(_proxy, featureName, 2, oldValue, newValue));
		}

		// == model creation to make JMI work ==========================================================================
		@SuppressWarnings("unchecked")
		private static <T_Result extends ModelElement> T_Result createMofArtefact(ModelPackage pkg, Class<T_Result> mofTypeToCreate)
		{
			// pkg.create builds an element of the requested MOF type inside the given package, and
			// each element then gets a fresh UUID.
			T_Result mofModelElement = mofTypeToCreate.cast(pkg.create(mofTypeToCreate));
			mofModelElement.setUUID(UUIDFactory.createUUID());
			mofModelElement.getXMIID();
			return mofModelElement;
		}

		/**
		 * TODO: just a (cached) bean property? make lazy
		 */
		private MofClass createMofModelForProxy()
		{
			// Every proxy builds its own metamodel package, so MOF classes and types are not
			// shared between proxies, even for the same bean class.
			ModelPackage metamodelOutermostPackage = new MOFModelPackageImpl();// TODO: statically cached instance?
			MofClass mofClass = createMofArtefact(metamodelOutermostPackage, MofClass.class);
			mofClass.setName(_metaClassName);
			// Holds the per-attribute primitive types; the package itself is not added to the MOF
			// class.
			MofPackage primitiveTypePackage = createMofArtefact(metamodelOutermostPackage, MofPackage.class);
			primitiveTypePackage.setName("PrimitiveTypes");
			primitiveTypePackage.setNsURI("PrimitiveTypes");
			// A single multiplicity, 0 to 1 and neither ordered nor unique, is
			// shared by every attribute.
			MultiplicityType multiplicityType = metamodelOutermostPackage.createMultiplicityType(0, 1, false, false);
			// Iteration follows HashMap order, so the attributes of the MOF class do not follow
			// the bean's declaration order.
			for (PropertyDescriptor property : _attributes.values())
			{
				// Each attribute gets its own PrimitiveType, named after the simple name of the
				// property type, such as "int" or "String"; two String properties therefore create
				// two separate types with the same name.
				PrimitiveType type = createMofArtefact(metamodelOutermostPackage, PrimitiveType.class);
				type.setName(property.getPropertyType().getSimpleName());
				type.setContainer(primitiveTypePackage);
				Attribute attribute = createMofArtefact(metamodelOutermostPackage, Attribute.class);
				attribute.setName(property.getName());
				attribute.setScope(ScopeKindEnum.INSTANCE_LEVEL);
				attribute.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
				attribute.setMultiplicity(multiplicityType);
				attribute.setChangeable(true);
				attribute.setDerived(false);
				attribute.setType(type);
				// Boolean attributes get the string "true" as their initial value.
				if (property.getPropertyType() == boolean.class || property.getPropertyType() == Boolean.class)
				{
					attribute.setInitialValue(Boolean.TRUE.toString());
				}
				// Adding the attribute to getContents is what makes it part of the MOF class that
				// refMetaObject returns.
				mofClass.getContents().add(attribute);
			}
			return mofClass;
		}

		// == InvocationHandler ========================================================================================
		/**
		 * Hold on tight - we do not simply use delegate, but try to manually delegate MDFObject to this via invoke, and every other interface to the implementation.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// isAssignableFrom is true when the declaring type is IDynamicMDFObject or one of its
			// supertypes, which includes MDFObject, its superinterfaces and Object. So equals,
			// hashCode and toString on the proxy run on this handler, and methods of the bean's
			// own interfaces run on the bean. For example, proxy.toString() resolves to
			// Object.toString, lands here and returns the bean's toString through mdfGetName.
			if (method.getDeclaringClass().isAssignableFrom(IDynamicMDFObject.class))
			{
				try
				{
					// args is null for methods without parameters, and Method.invoke accepts that
					// as no arguments.
					return method.invoke(this, args);
				}
				catch (InvocationTargetException e)
				{
					// Rethrowing the cause lets callers see the original exception, for instance
					// the UnsupportedOperationException of a stub, rather than a reflection
					// wrapper.
					throw e.getCause();
				}
			}
			else
			{
				try
				{
					return method.invoke(_bean, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			}
		}

		// == Our generic Accessor implementation for the bean features -- TODO: we could cache the methods used here instead of said properties ==========================
		private Object getValue(String featureName)
		{
			// Looks up the descriptor and calls its getter on the bean by reflection; an unknown
			// name fails with IllegalArgumentException before any call is made.
			PropertyDescriptor property = _attributes.get(featureName);
			if (property == null)
			{
				throw new IllegalArgumentException(MessageFormat.format("unknown attribute: {0}.{1}", _bean.getClass().getSimpleName(), featureName));
			}
			try
			{
				return property.getReadMethod().invoke(_bean);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				// Access errors, wrong arguments and exceptions thrown by the getter are all
				// reported as this one IllegalArgumentException.
				throw new IllegalArgumentException(MessageFormat.format("failed to read attribute {0}.{1} from bean - is your bean class and getter public?", _bean.getClass().getSimpleName(), featureName));
			}
		}

		private void setValue(String featureName, Object newValue)
		{
			// Reading first serves two purposes: an unknown name fails here with
			// IllegalArgumentException, and the old value is kept for the change event.
			Object oldValue = getValue(featureName);
			PropertyDescriptor property = _attributes.get(featureName);
			// A property with a getter but no setter is read-only; the bean stays unchanged and no
			// event fires.
			if (property.getWriteMethod() == null)
			{
				throw new UnsupportedOperationException(MessageFormat.format("the attribute {0}.{1} is read-only", _bean.getClass().getSimpleName(), featureName));
			}
			try
			{
				property.getWriteMethod().invoke(_bean, newValue);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				// Any reflection failure, including an exception thrown by the setter, leaves as
				// an unchecked exception, so the event below is skipped.
				ExceptionUtils.rethrowAsUncheckedException(e);
			}
			// Events fire only for real changes: setting "a" over "a" fires nothing, while going
			// from null to "x" fires with old value null and new value "x".
			if (!Objects.equals(oldValue, newValue))
			{
				firePropertyChanged(featureName, oldValue, newValue);
			}
		}

		// == Object ===================================================================================================
		@Override
		public boolean equals(Object other)
		{
			// Equality follows the bean. An impl equals another impl, or any IDynamicMDFObject
			// such as a proxy, when the wrapped beans are equal. Called through proxies,
			// proxyA.equals(proxyB) arrives here and asks proxyB for its bean through proxyB's own
			// handler.
			if (other instanceof MDFDynamicJavaBeanProxyImpl)
			{
				return _bean.equals(((MDFDynamicJavaBeanProxyImpl) other)._bean);
			}
			else if (other instanceof IDynamicMDFObject)
			{
				return _bean.equals(((IDynamicMDFObject<?>) other).getBean());
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// Consistent with equals, which also compares only the beans.
			return _bean.hashCode();
		}

		@Override
		public String toString()
		{
			return mdfGetName();
		}

		// == IDynamicMDFObject ========================================================================================
		@Override
		public Object getBean()
		{
			return _bean;
		}

		@Override
		public void fireElementCreated()
		{
			// The proxy is the event source, so this is meant to be called through the proxy after
			// create has returned.
			fireEvent(new MDFFeatureEvent(_proxy, 1));
		}

		// == RefObject ================================================================================================
		@Override
		public String refGetType()
		{
			// The type name is the bean's simple class name, while the MOF class and the class
			// proxy use that name with "Class" appended.
			return _bean.getClass().getSimpleName();
		}

		@Override
		public String refNLSName()
		{
			return refGetType(); // TODO: refactor refNLSName & getGlobal
		}

		@Override
		public String refNLSName(String theFeatureName)
		{
			// Feature display names are the plain property names.
			return theFeatureName;
		}

		@Override
		public Class<?> mdfGetInterfaceClass()
		{
			// Answers with the runtime class of the MOF class object, not the bean's class;
			// refGetFullType uses its canonical name.
			return _mofClass.getClass();
		}

		@Override
		public RefObject refMetaObject()
		{
			// The MOF class built at construction, whose contents hold one Attribute for each bean
			// property.
			return _mofClass;
		}

		@Override
		public RefPackage refImmediatePackage()
		{
			// This goes through the class proxy, which answers with the parent's package.
			return this.refGetClass().refImmediatePackage();
		}

		@Override
		public RefPackage refOutermostPackage()
		{
			// The outermost package comes from the superclass, which was given the parent's
			// outermost package.
			return this.mdfGetOutermostPackage();
		}

		@Override
		public void mdfSetValue(String feature, Object value)
		{
			// mdfSetValue, refSetValue and refSetAttributeValue all end in setValue, and the
			// matching getters all end in getValue, so they share the same validation and event
			// behaviour.
			setValue(feature, value);
		}

		@Override
		public void refSetValue(String featureName, Object value)
		{
			mdfSetValue(featureName, value);
		}

		@Override
		public Object mdfGetValue(String feature)
		{
			return getValue(feature);
		}

		@Override
		public Object refGetValue(String featureName)
		{
			return mdfGetValue(featureName);
		}

		// == MDFObject ================================================================================================
		@Override
		public String mdfGetImmediateCompositeAttribute()
		{
			// invented!
			return "proxyParent";
		}

		/**
		 * No relation info describes the link to the parent; the parent is reachable only through
		 * refImmediateComposite and refGetParent.
		 */
		@Override
		public MDFRelationInfo mdfGetImmediateCompositeRelationInfo()
		{
			return null;
		}

		/**
		 * The proxy has no children: all content, child, reference and subtree queries answer
		 * empty, and the content size is 0.
		 */
		@Override
		public Set<MDFObject> mdfGetElementContents()
		{
			return Collections.emptySet();
		}

		@Override
		public Class<?> mdfGetFeatureType(String featureName)
		{
			PropertyDescriptor property = _attributes.get(featureName);
			// A bean property answers with its declared type, such as boolean.class for a
			// primitive boolean; any other name falls back to the superclass lookup.
			if (property != null)
			{
				return property.getPropertyType();
			}
			return super.mdfGetFeatureType(featureName);
		}

		@Override
		public boolean mdfContainsInvisbleElementContents()
		{
			return false;
		}

		@Override
		public int mdfGetElementContentSize()
		{
			return 0;
		}

		@Override
		public Set<MDFObject> mdfGetLoadedElementContents()
		{
			return Collections.emptySet();
		}

		@Override
		public boolean mdfIsRemoved()
		{
			return false;
		}

		@Override
		public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> container)
		{
			return false;
		}

		/**
		 * Questions about the container go to the parent's container; the proxy itself can be
		 * neither an element nor a root of one, and setting a container is refused.
		 */
		@Override
		public MContainer<?> mdfGetMDFContainer()
		{
			return _parent.mdfGetMDFContainer();
		}

		@Override
		public MContainer<?> mdfGetMDFContainerOfRoot()
		{
			return null;
		}

		@Override
		public void mdfSetMDFContainer(MContainer<?> container)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean mdfIsPossibleMDFContainerRoot()
		{
			return false;
		}

		@Override
		public boolean mdfIsMDFContainerRoot()
		{
			return false;
		}

		/**
		 * Version, branch, revision, type and reuse identifiers are not tracked for proxies, and
		 * all of them answer null.
		 */
		@Override
		public String mdfGetTypeUUID()
		{
			return null;
		}

		@Override
		public String mdfGetVersionID()
		{
			return null;
		}

		@Override
		public String mdfGetReusageUUID()
		{
			return null;
		}

		@Override
		public String mdfGetRevision()
		{
			return null;
		}

		@Override
		public String mdfGetBranch()
		{
			return null;
		}

		@Override
		public String mdfGetBranchDisplayName()
		{
			return null;
		}

		/**
		 * No attribute has a unit.
		 */
		@Override
		public String mdfGetUnit(String attributeName)
		{
			return null;
		}

		@Override
		public boolean mdfHasUnit(String attributeName)
		{
			return false;
		}

		/**
		 * Morphing to another revision or branch is refused.
		 */
		@Override
		public void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor, String destinationBranch, boolean allReusedInstances, boolean recursive)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor, String destinationBranch, boolean allReusedInstances, boolean recursive, MDFMorphPurposeEnum purpose)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void refDelete()
		{
			// Deletion goes to the bean's delete, which throws UnsupportedOperationException
			// unless the bean class overrides it.
			this.mdfDeleteInContext();
		}

		@Override
		public void mdfDeleteInContext()
		{
			_bean.delete();
		}

		@Override
		public void mdfDeleteAll()
		{
			// Deleting all, or only the reusage, ends the same way as refDelete.
			this.mdfDeleteInContext();
		}

		@Override
		public void mdfDeleteReusage()
		{
			this.mdfDeleteInContext();
		}

		@Override
		public boolean isCheckedout()
		{
			// A proxy counts as checked out everywhere and is never a read-only artifact, so edit
			// checks that ask these methods let changes through.
			return true;
		}

		@Override
		public boolean mdfIsCheckedOut()
		{
			return true;
		}

		@Override
		public boolean mdfIsCheckedOutInDB()
		{
			return true;
		}

		@Override
		public boolean mdfIsReadOnlyArtifact()
		{
			return false;
		}

		@Override
		public void mdfSetReadOnlyArtifact(boolean readOnly)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public IStatus mdfCleanContextInformation(MDFCleanConfiguration configuration)
		{
			// Cleaning does nothing and yields no status.
			return null;
		}

		@Override
		public String mdfGetFeatureOfNameAttribute()
		{
			return null;
		}

		@Override
		public MDFObject refImmediateComposite()
		{
			// Composite navigation stops at the parent; refGetParent and pathToRoot build on this.
			return _parent;
		}

		@Override
		public String mdfGetPersonalWorkingDirectory()
		{
			// Working directories and the name-uniqueness suffix are not stored: the setters
			// ignore their value and the getters answer null.
			return null;
		}

		@Override
		public String getPersonalWorkingDirectory()
		{
			return null;
		}

		@Override
		public void mdfSetPersonalWorkingDirectory(String directory)
		{
			// deliberately empty
		}

		@Override
		public void setPersonalWorkingDirectory(String directory)
		{
			// deliberately empty
		}

		@Override
		public String mdfGetGlobalWorkingDirectory()
		{
			return null;
		}

		@Override
		public String getGlobalWorkingDirectory()
		{
			return null;
		}

		@Override
		public void mdfSetGlobalWorkingDirectory(String directory)
		{
			// deliberately empty
		}

		@Override
		public void setGlobalWorkingDirectory(String directory)
		{
			// deliberately empty
		}

		@Override
		public String getNameUniquenessSuffix()
		{
			return null;
		}

		@Override
		public String mdfGetNameUniquenessSuffix()
		{
			return null;
		}

		@Override
		public void setNameUniquenessSuffix(String nameUniquenessSuffix)
		{
			// deliberately empty
		}

		@Override
		public void mdfSetNameUniquenessSuffix(String nameUniquenessSuffix)
		{
			// deliberately empty
		}

		@Override
		public Set<String> mdfGetTypeOfRelationNames()
		{
			// No relation names of any kind are defined, which matches the absence of references.
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetContextSensitiveRelationNames()
		{
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetOppositeTypeOfRelationNames()
		{
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames()
		{
			return Collections.emptySet();
		}

		@Override
		public boolean mdfIsModelRoot()
		{
			return false;
		}

		@Override
		public AttributeKind mdfGetAttributeKind(String attributeName)
		{
			// Every name, including one that is not a bean property, is reported as a
			// configuration attribute.
			return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
		}

		@Override
		public boolean mdfIsReuseable()
		{
			// Proxies take no part in reuse, so reuse-unit queries answer empty.
			return false;
		}

		@Override
		public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits()
		{
			return Collections.emptySet();
		}

		@Override
		public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits()
		{
			return Collections.emptySet();
		}

		@Override
		public boolean mdfIsUpdateableRevision()
		{
			return false;
		}

		@Override
		public boolean mdfIsInScope()
		{
			// The proxy counts as in scope, but never as a scope boundary or as out-of-scope
			// navigable.
			return true;
		}

		@Override
		public boolean mdfIsInScopeBoundary()
		{
			return false;
		}

		@Override
		public boolean mdfIsOutOfScopeNavigable()
		{
			return false;
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKind)
		{
			// All four reference-iterator variants yield nothing, whatever kinds are asked for.
			return Collections.emptyIterator();
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKind)
		{
			return Collections.emptyIterator();
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKind, boolean includeEmptyRelations)
		{
			return Collections.emptyIterator();
		}

		@Override
		public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKind, boolean includeEmptyRelations)
		{
			return Collections.emptyIterator();
		}

		@Override
		public void checkForReuseInHierarchy(MDFObject newChild)
		{
			// nothing to do
		}

		@Override
		public Set<String> mdfGetSyncContextOnlyRelations()
		{
			return Collections.emptySet();
		}

		@Override
		public Set<String> mdfGetSyncContextOnlyRelationsOtherSide()
		{
			return Collections.emptySet();
		}

		@Override
		public boolean mdfIsAutoValueFeature(String feature)
		{
			return false;
		}

		@Override
		public boolean mdfHasChildren()
		{
			return false;
		}

		@Override
		public boolean mdfHasChildren(String roleName)
		{
			return false;
		}

		@Override
		public Set<String> mdfGetRequiresSharedLockRelations()
		{
			return Collections.emptySet();
		}

		@Override
		public boolean mdfCanBeContextFreezingPoint()
		{
			// A proxy can never be a context freezing point and refuses to become one.
			return false;
		}

		@Override
		public boolean mdfIsContextFreezingPoint()
		{
			return false;
		}

		@Override
		public void mdfSetContextFreezingPoint(boolean contextFreezingPoint)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean mdfIsContextFreezingPointAttribute(String attributeName)
		{
			return false;
		}

		@Override
		public MDFClass mdfGetClass()
		{
			// The MDFClass proxy built in the constructor; refGetClass answers with the same
			// object.
			return _mdfClass;
		}

		// == MDFElement ===============================================================================================
		@Override
		public String mdfGetFeatureOfContextNameAttribute()
		{
			return null;
		}

		@Override
		public String mdfGetContextName()
		{
			return null;
		}

		@Override
		public String mdfGetName()
		{
			// This name, and with it toString and refGetElementName, is the bean's own toString.
			return _bean.toString();
		}

		// == MDFOwnerShipElement ======================================================================================
		@Override
		public boolean mdfArtifactIsChangeableBecauseOfOwnership()
		{
			// Ownership never blocks a change, while the ownership value itself is not known and
			// answers null.
			return true;
		}

		@Override
		public boolean mdfArtifactIsChangeableBecauseOfOwnership(String attributeName)
		{
			return true;
		}

		@Override
		public MDFOwnershipEnum mdfGetArtifactOwnership()
		{
			return null;
		}

		@Override
		public MDFObject getOwnershipDefiningArtifact()
		{
			return null;
		}

		@Override
		public boolean isInOwnershipScope()
		{
			return false;
		}

		@Override
		public MDFOwnershipEnum getOwnershipRecursive()
		{
			return null;
		}

		// == ModelElement =============================================================================================
		@Override
		public void mdfGetAttributes(Map<String, String> attributes)
		{
			// Fills the caller's map with each property's value as text, with null staying null.
			// For example, a bean with count 3 and label null adds "count" mapped to "3" and
			// "label" mapped to null. A failing getter stops the fill partway with
			// IllegalArgumentException.
			for (String attribute : _attributes.keySet())
			{
				Object value = this.mdfGetValue(attribute);
				attributes.put(attribute, value != null ? value.toString() : null);
			}
		}

		// == MDFVersionedElement ======================================================================================
		@Override
		public MDFObject getVersionedArtifact()
		{
			return null;
		}

		@Override
		public boolean mdfIsNewestRevision()
		{
			return true;
		}

		// == GenericMDFClass ==========================================================================================
		@Override
		public boolean mdfIsMarkedAsChanged(String marker)
		{
			return false;
		}

		/**
		 * Marker attributes are not stored: setting and resetting do nothing, and reading them or
		 * asking about changes answers false.
		 */
		@Override
		public void mdfSetMarkerAttributeValue(String marker, String featureName, boolean value)
		{
			// deliberately empty
		}

		@Override
		public boolean mdfGetMarkerAttributeValue(String marker, String featureName)
		{
			return false;
		}

		@Override
		public String mdfGetQualifiedType()
		{
			return null;
		}

		@Override
		public void logArtifactReusedOnReplace()
		{
			// deliberately empty
		}

		@Override
		public MDFObjectProxyKind mdfGetMDFObjectProxyKind()
		{
			return null;
		}

		@Override
		public void mdfResetAllMarkerAttributes(String marker)
		{
			// deliberately empty
		}

		@Override
		public Object mdfGetInitialValue(String attributeName)
		{
			// Answers null for every name; the initial value held by the MOF attribute is not
			// consulted.
			return null;
		}

		// == RefBaseObject ==	
		@Override
		public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes)
		{
			// Instance checks against other model types always fail, as do all of the
			// refIsSubtypeOf variants.
			return false;
		}

		@Override
		public RefClass refGetClass()
		{
			// Goes to the MDFClass proxy, whose handler answers refImmediatePackage, refMetaObject
			// and a few others by method name.
			return mdfGetClass();
		}

		// == RefBuffer ==
		@Override
		public RefObject refOutermostComposite()
		{
			return null;
		}

		// == RefUUIDObject ==
		@Override
		public String getUUID()
		{
			// Built in the constructor from the parent's composed UUID.
			return _uuid;
		}

		@Override
		public void setUUID(String theUUID)
		{
			throw new UnsupportedOperationException();
		}

		// == RefXMIIdObject ==
		@Override
		public String getXMIID()
		{
			// Generated by the parent's outermost package at construction.
			return _xmiid;
		}

		@Override
		public void setXMIID(String theXMIID)
		{
			throw new UnsupportedOperationException();
		}

		// == RefObjectView ==
		@Override
		public Set<MDFObject> refGetElementContents()
		{
			return this.mdfGetElementContents();
		}

		@Override
		public boolean refIsAllowedToChange()
		{
			// Change permission is granted for every attribute, while the lock queries report no
			// lock and no possible lock.
			return true;
		}

		@Override
		public boolean refIsAllowedToChangeConsiderSharedLock()
		{
			return true;
		}

		@Override
		public boolean refIsAllowedToChange(String attribute)
		{
			return true;
		}

		@Override
		public boolean refIsLockedByCurrentUser()
		{
			return false;
		}

		@Override
		public boolean refIsSharedLockedByCurrentUser()
		{
			return false;
		}

		@Override
		public boolean refIsSharedLockedByOtherUser()
		{
			return false;
		}

		@Override
		public boolean refIsSharedLockedByAnyUser()
		{
			return false;
		}

		@Override
		public boolean refIsNewObject()
		{
			return false;
		}

		@Override
		public boolean refIsCheckedoutLocally()
		{
			return false;
		}

		@Override
		public boolean refIsLockedByAnyUser()
		{
			return false;
		}

		@Override
		public boolean refIsRemoved()
		{
			return false;
		}

		@Override
		public boolean refIsPossible2Lock()
		{
			return false;
		}

		@Override
		public void refUnrefFromParent()
		{
			// Structural edits such as unlinking from the parent or adding children and references
			// are refused.
			throw new UnsupportedOperationException();
		}

		@Override
		public void refAddChild(String theRoleName, RefObject theNewChild)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void refAddToReference(String theRoleName, RefObject theModelElement)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void refDereferenceRefObject(String theRoleName, RefObject theReferencedModelElement)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Object refGetAttributeValue(String theAttributeName)
		{
			return this.mdfGetValue(theAttributeName);
		}

		@Override
		public boolean refHasAttribute(String theAttributeName)
		{
			// True only for names found by bean introspection.
			return _attributes.containsKey(theAttributeName);
		}

		@Override
		public boolean refHasRole(String theRoleName)
		{
			return false;
		}

		@Override
		public void refSetAttributeValue(String theAttributeName, Object theValue)
		{
			this.mdfSetValue(theAttributeName, theValue);
		}

		@Override
		public List<?> refGetPossibleEnumerationValues(String theEnumerationName)
		{
			return Collections.emptyList();
		}

		@Override
		public boolean refIsEnumeratedAttribute(String theAttributeName)
		{
			return false;
		}

		@Override
		public List<?> refGetAllAttributesNames()
		{
			// A fresh list, so the caller may change it without touching the cached attribute map;
			// its order follows the HashMap.
			return new ArrayList<>(_attributes.keySet());
		}

		@Override
		public Collection<?> refGetAllAttributeMetaObjects()
		{
			// Answers empty; the Attribute objects can be reached through the MOF class returned
			// by refMetaObject.
			return Collections.emptyList();
		}

		@Override
		public Collection<?> refGetChildren()
		{
			return Collections.emptyList();
		}

		@Override
		public Collection<?> refGetChildren(String theRoleName)
		{
			return Collections.emptyList();
		}

		@Override
		public RefObject refGetParent()
		{
			return this.refImmediateComposite();
		}

		@Override
		public String refGetContainingRolenameFromParent()
		{
			// A fixed role name, a different string from the composite attribute name
			// "proxyParent" reported by mdfGetImmediateCompositeAttribute.
			return "proxies";
		}

		@Override
		public RefObject refGetReference(String theRoleName)
		{
			return null;
		}

		@Override
		public Collection<?> refGetReferences(String theRoleName)
		{
			return Collections.emptyList();
		}

		@Override
		public Collection<?> refGetReferencesOfType(String theRoleName, String theReferenceType)
		{
			return Collections.emptyList();
		}

		@Override
		public MofClass refGetTypeClass()
		{
			// The cast holds because refMetaObject returns _mofClass.
			return (MofClass) this.refMetaObject();
		}

		@Override
		public String refGetFullType()
		{
			// The canonical name of the MOF class's implementation class, as given by
			// mdfGetInterfaceClass.
			return mdfGetInterfaceClass().getCanonicalName();
		}

		@Override
		public List<?> refGetAllChildrenRoleNames()
		{
			return Collections.emptyList();
		}

		@Override
		public AssociationEnd refGetAssociationEnd(String theRoleName)
		{
			return null;
		}

		@Override
		public boolean refIsSubtypeOf(RefObject theModelElementToCheckAgainst)
		{
			return false;
		}

		@Override
		public boolean refIsSubtypeOf(MDFObject theMDFToCheckAgainst)
		{
			return false;
		}

		@Override
		public boolean refIsSubtypeOf(String theSuperType)
		{
			return false;
		}

		@Override
		public boolean refIsChildRole(String theRoleName)
		{
			return false;
		}

		@Override
		public String refGetModelPath()
		{
			return null;
		}

		@Override
		public String refGetElementName()
		{
			return this.mdfGetName();
		}

		// == RightsManagement =========================================================================================
		@Override
		public boolean hasReadAccess()
		{
			return true;
		}

		@Override
		public boolean hasReadAccess(String attribute)
		{
			// Read access is granted for exactly the bean's properties.
			return this.refHasAttribute(attribute);
		}

		@Override
		public boolean hasWriteAccess(String attribute)
		{
			// Write access needs a known property with a setter, so unknown names and getter-only
			// properties answer false; setValue rejects both of these as well.
			if (!this.refHasAttribute(attribute) || _attributes.get(attribute).getWriteMethod() == null)
			{
				return false;
			}
			else
			{
				return true;
			}
		}

		@Override
		public boolean hasWriteAccess()
		{
			// The check without an attribute always allows writing.
			return true;
		}

		@Override
		public void invalidateRightsManagementCache()
		{
			// deliberately empty
		}

		// TopRelationJmiEntity ========================================================================================
		@Override
		public String getObjectClass()
		{
			return this.refGetType();
		}

		// MDFObject ===================================================================================================
		@Override
		public boolean mdfHasValueSet(String attributeName)
		{
			// Every attribute counts as set, so mdfGetValueIfSet is a plain read and no value can
			// ever be unset.
			return true;
		}

		@Override
		public Object mdfGetValueIfSet(String attributeName)
		{
			return this.mdfGetValue(attributeName);
		}

		@Override
		public <T> T mdfGetValueIfSet(String attributeName, Class<? extends T> type)
		{
			// A value of the wrong type fails with ClassCastException from the cast, while null
			// passes through.
			return type.cast(this.mdfGetValue(attributeName));
		}

		@Override
		public boolean mdfIsRecreatedLocally()
		{
			return false;
		}

		@Override
		public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment cloneEnvironmentProvider)
		{
			throw new UnsupportedOperationException("cloning of proxy not supported");
		}

		@Override
		public boolean mdfCanValueBeNotSet(String attributeName)
		{
			return false;
		}

		// == MDFObject - RefObject 'moved' to MDFObject ===============================================================
		@Override
		public Stream<MDFObject> children()
		{
			return Stream.empty();
		}

		@Override
		public Stream<MDFObject> subtree()
		{
			return Stream.empty();
		}

		@Override
		public Stream<MDFObject> pathToRoot()
		{
			// Starts the path at the proxy rather than at this handler and steps through
			// refImmediateComposite, so the next element is the parent.
			return Streams.pathStream(_proxy, object -> object.refImmediateComposite());
		}

		@Override
		public MDFObject mdfGetLinkedValue(String attribute)
		{
			// No attribute is linked, so this throws for every name.
			throw new IllegalArgumentException(new StringBuilder().append("attribute '").append(attribute).append("' is not tagged with LINKED_WITH").toString());
		}

	}

	/**
	 * Invocation handler for the MDFClass half: it answers metadata questions about the bean type
	 * by method name and reads the fields of the object handler it was built for.
	 */
	private static class MDFDynamicJavaBeanProxyClassImpl implements InvocationHandler
	{

		/**
		 * The object handler, whose _mofClass, _metaClassName and _parent are read directly.
		 */
		private final MDFDynamicJavaBeanProxyImpl _proxyImpl;
		/**
		 * One entry per bean property, in the same HashMap order as the MOF attributes;
		 * mdfGetAttributeInfos returns the array as it is.
		 */
		private final MDFAttributeInfo[] _attributeInfo;

		public MDFDynamicJavaBeanProxyClassImpl(MDFDynamicJavaBeanProxyImpl proxyImpl)
		{
			_proxyImpl = proxyImpl;
			// TODO: treffen der unterschiedlichen namensgebungen
			Collection<PropertyDescriptor> attributes = proxyImpl._attributes.values();
			// Sized from the values collection, so the array has no empty slots.
			_attributeInfo = new MDFAttributeInfo[attributes.size()];
			int i = 0;
			for (PropertyDescriptor attribute : attributes)
			{
				int attributeFlags = 0;
				// A property without a setter is flagged IS_READONLY; a property with a setter
				// keeps the flags at 0.
				if (attribute.getWriteMethod() == null)
				{
					attributeFlags = attributeFlags | MDFAttributeInfo.IS_READONLY;
				}
				// Only entries without a setter get the IS_READ_ONLY tag. The third
				// argument is the bean's simple class name and is the same for all entries.
				_attributeInfo[i++] = new MDFAttributeInfo(attributeFlags, attribute.getName(), proxyImpl.refNLSName(), null, attribute.getPropertyType(),
						attribute.getWriteMethod() == null ? EnumSet.of(MDFTag.IS_READ_ONLY) : EnumSet.noneOf(MDFTag.class));
			}
		}

		MDFClass createProxy()
		{
			// Uses this handler's class loader, which must see both interfaces.
			return (MDFClass) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class<?>[]
			{ MDFClass.class, RelationEditorUtil.IMDFDynamicProxy.class }, this);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// Dispatch is by name only, so overloads share a branch: hasWriteAccess answers true
			// with or without an attribute, and both mdfGetAttributeInfo and mdfGetFeatureInfo
			// expect a String as their first argument.
			switch (method.getName())
			{
			case "refMetaObject":
				return _proxyImpl._mofClass;
			// Answers with the meta-class name, for example "CustomerClass", whereas the object's
			// own refNLSName answers "Customer".
			case "refNLSName":
				return _proxyImpl._metaClassName;
			// The same name again, read from the MOF class, which was named with _metaClassName.
			case "mdfGetQualifiedType":
				return _proxyImpl._mofClass.getName();
			case "mdfGetAttributeInfo":
			case "mdfGetFeatureInfo":
				// An unknown name yields null from getAttributeInfo.
				return getAttributeInfo((String) args[0]);
			case "mdfGetAttributeInfos":
				return _attributeInfo;
			case "mdfGetElementListeners":
				return Collections.emptyList();
			case "hasWriteAccess":
				return true;
			case "mdfGetOutermostPackage":
				return _proxyImpl._parent.mdfGetOutermostPackage();
			case "refImmediatePackage":
				// The class proxy answers with the parent's package, and the object's
				// refImmediatePackage reaches this same branch.
				return _proxyImpl._parent.refImmediatePackage();
			case "equals":
				// Identity semantics, so the class proxy equals only itself.
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				// Anything not listed lands here and is logged, never thrown. That includes
				// toString on the class proxy.
				Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}", new Object[]
				{ method.getName(), Arrays.toString(args) });
				// The fallback value comes from MDFProxyUtils and is chosen by the method's return
				// type, rather than throwing here.
				return MDFProxyUtils.returnJavaDefaultValuePerClassType(method.getReturnType());
			}
		}

		private MDFAttributeInfo getAttributeInfo(String featureName)
		{
			// Linear search by exact name: the first match wins, and null means there is no such
			// property.
			for (MDFAttributeInfo attributeInfo : _attributeInfo)
			{
				if (attributeInfo.getName().equals(featureName))
				{
					return attributeInfo;
				}
			}
			return null;
		}

	}

}
