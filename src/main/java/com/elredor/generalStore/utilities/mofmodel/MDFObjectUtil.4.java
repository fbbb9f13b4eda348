package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.exception.MDFUnkownClassException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.tools.m2m.utility.GMetaModelUtilities;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.status.nodsl.base.IResultStatus;

@Keep
public class MDFObjectUtil {

	/**
	 * Liefert das erste Objekt vom erwarteten Element-Typ. Wenn der Typ nicht in der Kernmetamodellinstanz enthalten ist, wird <code>null</code> geliefert
	 * und <b>keine</b> {@link NullPointerException} geworfen.
	 * 
	 * @param outerMost
	 * @param type
	 * @return
	 */
	public static <T_RefObject extends RefObject> T_RefObject getFirstOfTypeSafe(MDFOutermostPackage outerMost, Class<? extends RefClass> type) {
		// Returns the first element in the collection's iteration order. Returns null when the
		// type has no instances or the lookup gives null, so callers must check the result.
		Collection<T_RefObject> collection = getAllOfTypeSafe(outerMost, type);
		if (collection != null && collection.size() > 0) {
			return collection.iterator().next();
		}
		return null;
	}

	/**
	 * Liefert alle <b>geladenen</b> Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist.
	 * 
	 * @param <T_RefObject>
	 * @param type
	 * @param outerMost
	 * @return
	 * @see #getAllLoadedOfType(MDFOutermostPackage, Class)
	 * @see #getAllOfTypeSafe(MDFOutermostPackage, Class)
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfTypeSafe(MDFOutermostPackage outerMost,
	        Class<? extends RefClass> type) {

		// Kontrollieren ob der Typ überhaupt im Metamodell vorkommt.
		if (!isClassInOutermost(outerMost, type)) {
			// An unknown type gives an empty list instead of failing in getAllLoadedOfType.
			return Collections.emptyList();
		}

		return getAllLoadedOfType(outerMost, type);
	}

	/**
	 * Checkt, ob der übergebene Typ im Outermost enthalten ist oder nicht.
	 * 
	 * @param outerMost
	 * @param type
	 * @return
	 */
	public static boolean isClassInOutermost(MDFOutermostPackage outerMost, Class<? extends RefClass> type) {
		// The class is reloaded by name through the type's own class loader. A type that is not
		// known, not found, or that maps to no meta object all give false.
		ClassLoader classLoader = type.getClassLoader();

		try {
			MDFClass mdfClass = (MDFClass) outerMost.getMetaObject(classLoader.loadClass(type.getName()));
			if (mdfClass == null) {
				return false;
			}
			return true;
		} catch (MDFUnkownClassException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Liefert die {@link Class RefObject}, die für das jeweilige Metamodell als kritisch für die Funktion gekennzeichnet wurden.
	 * Wenn keine Metainformationen vorhanden sind, wird eine leere Collection geliefert.
	 * 
	 * @param outermostPackage
	 * @return
	 */
	public static Collection<Class<?>> getMandatoryTypesAsClass(MDFOutermostPackage outermostPackage) {

		// The service reference is released in the finally block even when the lookup throws. Only
		// IMDFMetamodelMetadata provides mandatory classes; any other metadata gives the empty
		// list below.
		BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
		ServiceReference<IMetamodelMetadata> serviceReference = null;
		try {
			serviceReference = MetamodelMetadataServiceHelper.getServiceReference(bundleContext,
			        outermostPackage.getBridge().getMetamodelIdentifier());
			IMetamodelMetadata metamodelMetadata = bundleContext.getService(serviceReference);

			if (metamodelMetadata instanceof IMDFMetamodelMetadata) {
				Collection<String> mandatoryMetaClasses = ((IMDFMetamodelMetadata) metamodelMetadata).getMandatoryMetaClasses();
				Collection<Class<?>> typesToLoad = new ArrayList<Class<?>>();
				for (String type : mandatoryMetaClasses) {
					try {
						// A name that cannot be resolved is logged and skipped. The result can
						// therefore hold fewer classes than the metadata lists.
						Class<?> classForName = outermostPackage.getBridge().getClassForName(type);
						typesToLoad.add(classForName);
					} catch (ClassNotFoundException e) {
						Log.logException("", e);
					}
				}
				return typesToLoad;
			}

		} finally {
			if (serviceReference != null) {
				bundleContext.ungetService(serviceReference);
			}
		}

		return Collections.emptyList();

	}

	/**
	 * Liefert alle RefObjects des Outermost, die einem der {@link RefClass RefObjects} entsprechen.
	 * 
	 * @param outerMost
	 * @param types
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypes(MDFOutermostPackage outerMost, Collection<Class<?>> types) {

		// Loading must come first so that refAllOfType also sees elements that are not yet loaded.
		loadAllOfTypes(outerMost, types);

		// The HashSet keeps an element once even when several of the given types match it, for
		// example a subtype and its supertype. The order is not kept.
		Collection<T_RefObject> result = new HashSet<T_RefObject>();
		for (Class<?> class1 : types) {
			RefClass typeClass = (RefClass) outerMost.getMetaObject(class1);
			result.addAll(typeClass.refAllOfType());
		}

		return result;
	}

	private static void loadAllOfTypes(MDFOutermostPackage outerMost, Collection<Class<?>> types) {
		// Without a dynamic load service nothing is loaded, and the result holds only what is
		// already in memory.
		IDynamicLoadService dynamicLoadService = outerMost.getDB().getDynamicLoadService();
		if (dynamicLoadService != null) {
			dynamicLoadService.loadAllOfType(null, types, new NullProgressMonitor());
		}
	}

	/**
	 * Liefert alle <b>geladenen</b> Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist.
	 * 
	 * @param outerMost
	 * @param type
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type) {

		RefClass typeClass = (RefClass) outerMost.getMetaObject(type);
		return typeClass.refAllLoadedOfType();

	}

	/**
	 * Liefert alle Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist <b>und</b> in der deep-composite Kette zum parent-Objekt sind.
	 * Vorsicht: Es wird immer das parent-Objekt <b>nicht</b> in das Ergebnis mit einbezogen.
	 * 
	 * @param outerMost
	 * @param type
	 * @param parent
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type,
	        RefObject parent) {
		return getAllOfType(outerMost, type, parent, false);
	}

	/**
	 * Liefert alle <b>geladenen</b> Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist <b>und</b> in der deep-composite Kette zum
	 * parent-Objekt sind.
	 * Vorsicht: Es wird immer das parent-Objekt <b>nicht</b> in das Ergebnis mit einbezogen.
	 * 
	 * @param outerMost
	 * @param type
	 * @param parent
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type,
	        RefObject parent) {
		return getAllOfType(outerMost, type, parent, true);
	}

	/**
	 * Liefert alle Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist <b>und</b> in der deep-composite Kette zum parent-Objekt sind.
	 * Vorsicht: Es wird immer das parent-Objekt <b>nicht</b> in das Ergebnis mit einbezogen.
	 * 
	 * @param outerMost
	 * @param type
	 * @param parent
	 * @param onlyLoaded
	 *            - wenn <code>true</code>, werden nur bereits geladene Elemente berücksichtigt
	 * 
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type,
	        RefObject parent, boolean onlyLoaded) {

		// onlyLoaded picks between already loaded elements and the full lookup. Every candidate is
		// then tested by walking up its composite chain, so the cost grows with the number of
		// instances times the nesting depth.
		Collection<T_RefObject> allOfType = null;
		if (onlyLoaded) {
			allOfType = getAllLoadedOfType(outerMost, type);
		} else {
			allOfType = getAllOfType(outerMost, type);
		}

		Collection<T_RefObject> returnList = new ArrayList<T_RefObject>();

		for (T_RefObject refObject : allOfType) {
			// Both objects are cast to MDFObject, so parent and all instances must be MDF objects.
			boolean deepComposite = isDeepComposite((MDFObject) parent, (MDFObject) refObject);
			if (deepComposite) {
				returnList.add(refObject);
			}
		}

		// The result is read-only. Callers that need to change it must copy it first.
		return Collections.unmodifiableCollection(returnList);
	}

	/**
	 * Checkt, ob das Kind innerhalb der composite-Kette des parent enthalten ist.
	 * 
	 * @param parent
	 * @param child
	 * @return
	 */
	public static <T_RefObject extends MDFObject> boolean isDeepComposite(MDFObject parent, MDFObject child) {
		// The walk starts at the child's immediate composite, not at the child. This is why the
		// parent itself is never reported as its own descendant. The walk ends with false at an
		// element that has no composite.
		MDFObject immediateComposite = child.refImmediateComposite();

		if (immediateComposite == null) {
			return false;
		}

		if (immediateComposite.equals(parent)) {
			return true;
		}

		// The recursion depth equals the number of composite levels between the child and the
		// root.
		return isDeepComposite(parent, immediateComposite);
	}

	/**
	 * Liefert alle Instanzen die des übergebenen Typs
	 * 
	 * @param theType
	 * @param theRoot
	 * @param findSubClassesAlso
	 * @return
	 */
	public static List<MDFObject> getAllInstancesOfType(String theType, MDFObject theRoot, boolean findSubClassesAlso) {
		return getAllInstancesOfType(theType, theRoot, findSubClassesAlso, true);
	}

	/**
	 * Liefert alle Instanzen die des übergebenen Typs
	 * 
	 * @param theType
	 * @param theRoot
	 * @param findSubClassesAlso
	 * @param recursive
	 * @return
	 */
	public static List<MDFObject> getAllInstancesOfType(String theType, MDFObject theRoot, boolean findSubClassesAlso, boolean recursive) {
		AllInstancesOfTypeProvider provider = new AllInstancesOfTypeProvider(theType, findSubClassesAlso, recursive);
		return provider.getAllInstancesOfType(theRoot);
	}

	/**
	 * Liefert die erste passende Reference zu dem übergebenen Namen.
	 * 
	 * @param desiredReferenceName
	 * @return
	 */
	public static Reference getReferenceByName(MofClass mofClass, String desiredReferenceName) {

		// Returns the first name match in the set's iteration order, or null if no reference has
		// that name.
		Set<Reference> references = getAllReferences(mofClass);
		for (Iterator iterator = references.iterator(); iterator.hasNext();) {
			Reference reference = (Reference) iterator.next();
			if (reference.getName().equals(desiredReferenceName)) {
				return reference;
			}
		}

		return null;
	}

	/**
	 * Liefert die erste passende Reference zu dem übergebenen Namen.
	 * 
	 * @param desiredReferenceName
	 * @return
	 */
	public static Reference getReferenceByName(MDFObject mdfObject, String desiredReferenceName) {

		if (mdfObject != null) {
			// A null object gives null instead of an exception.
			return MDFObjectUtil.getReferenceByName((MofClass) mdfObject.refMetaObject(), desiredReferenceName);
		}
		return null;
	}

	/**
	 * Liefert den NLS für den übergebenen Attributnamen.
	 * 
	 * @param desiredAttributeName
	 * @return
	 */
	public static String getAttributeNLS(MDFObject mofClass, String desiredAttributeName) {
		// There is no null check here; mofClass must not be null.
		return getAttributeNLS((MofClass) mofClass.refMetaObject(), desiredAttributeName);
	}

	/**
	 * Liefert den NLS für den übergebenen Attributnamen.
	 * 
	 * @param desiredAttributeName
	 * @return
	 */
	public static String getAttributeNLS(MofClass mofClass, String desiredAttributeName) {
		// Returns the NLS name of the first attribute whose name matches exactly, or null if none
		// matches.
		Set<Attribute> attributes = getAllAttributes(mofClass);
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			if (attribute.getName().equals(desiredAttributeName)) {
				return attribute.refNLSName();
			}
		}
		return null;
	}

	/**
	 * Liefert das Attributobjekt aus der übergebenen Klasse mit dem entsprechenden Namen.
	 * 
	 * @param mofClass
	 * @param desiredAttributeName
	 * @return
	 */
	public static Attribute getAttributeByName(MofClass mofClass, String desiredAttributeName) {
		Set<Attribute> attributes = getAllAttributes(mofClass);
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			if (attribute.getName().equals(desiredAttributeName)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Liefert das Attributobjekt aus dem Metaobjekt des übergebenen Objekts mit dem entsprechenden Namen.
	 * 
	 * @param mdfObject
	 * @param desiredAttributeName
	 * @return
	 */
	public static Attribute getAttributeByName(MDFObject mdfObject, String desiredAttributeName) {
		if (mdfObject != null) {
			return MDFObjectUtil.getAttributeByName((MofClass) mdfObject.refMetaObject(), desiredAttributeName);
		}
		return null;
	}

	/**
	 * Liefert den NLS-Namen des Typs, der durch das übergeben MDFObject repräsentiert wird.
	 * 
	 * @param proxyClassInterface
	 * 
	 * @param refObject
	 * @return
	 */
	public static String getNLSNameOfType(Class<? extends RefClass> proxyClassInterface, RefObject refObject) {
		// The outermost package is taken from refObject, so refObject must be an MDFObject inside
		// the package that holds proxyClassInterface.
		MDFOutermostPackage outermost = ((MDFObject) refObject).mdfGetOutermostPackage();
		MDFBaseObject proxyClass = outermost.getMetaObject(proxyClassInterface);
		return proxyClass.refNLSName();
	}

	/**
	 * Liefert alle RefObjects, die nicht abstrakt sind und den interfacesClasses entsprechen.
	 * 
	 * @param interfacesClasses
	 * @param outermostPackage
	 * @return
	 */
	public static Collection<Class<? extends RefObject>> getConcreteSubTypes(Collection<Class<? extends RefObject>> interfacesClasses,
	        MDFOutermostPackage outermostPackage) {
		Collection<Class<? extends RefObject>> set = new HashSet<Class<? extends RefObject>>();

		for (Class<? extends RefObject> sourceClass : interfacesClasses) {

			Class<? extends RefClass> classClassFromInterface;
			try {
				// An interface that has no class proxy is logged and skipped, and the other
				// interfaces are still processed.
				classClassFromInterface = outermostPackage.getModelBridge().getClassClassFromInterface(sourceClass);
			} catch (ClassNotFoundException e1) {
				Log.logException("", e1);
				continue;
			}

			MDFBaseObject proxyClass = outermostPackage.getMetaObject(classClassFromInterface);
			MofClass mofClass = (MofClass) proxyClass.refMetaObject();

			// getAllSubTypes also contains mofClass itself. A concrete input class is therefore
			// returned together with its concrete subtypes.
			List<?> allSubtypes = new ArrayList(getAllSubTypes(mofClass, false));
			for (Object subType : allSubtypes) {

				// Ignorieren von abstrakten Klassen
				if (subType instanceof MofClass && !((MofClass) subType).isAbstract()) {
					// The Java class is looked up by the local name and the namespace URI. Two
					// metaclasses with the same name in different namespaces therefore stay apart.
					Class<?> classFromLocalName = outermostPackage.getBridge().getClassFromLocalName(((MofClass) subType).getName(),
					        MDFObjectUtil.getNsURI((MofClass) subType));

					// Muss ein RefObject sein, sonst ist es nicht relevant an dieser Stelle.
					if (classFromLocalName != null && RefObject.class.isAssignableFrom(classFromLocalName)) {

						Class<? extends RefObject> asSubclass = classFromLocalName.asSubclass(RefObject.class);
						set.add(asSubclass);
					}
				}

			}

		}

		// The set collapses classes that are reached from several inputs or through several paths.
		return set;
	}

	/**
	 * Liefert alle Subtypen des übergebenen <code>MofClass</code>, wobei deren Subtypen wiederum berücksichtigt werden. Kollektionsinhalt kann der
	 * Klassenname als String oder das <code>MofClass</code>-Objekt selbst sein. Duplikate werden dabei nicht in die Kollektion übernommen.<br>
	 * <br>
	 * Wird <code>null</code> als Parameter übergeben, wird nur ein leeres Set zurückgegeben.
	 * 
	 * @param mofClass
	 *            Klasse, die auf Subtypen überprüft werden soll. Kann <code>null</code> sein.
	 * @param onlyName
	 *            <code>true</code>, wenn nur der Klassenname in die Collection geschrieben werden soll. Somit enthält die Collection direkt
	 *            die Namen der Subtypen, ohne dass weitere Transformationsschritte notwending sind.
	 * @return Subtypen von <code>mofClass</code>
	 */
	public static Collection getAllSubTypes(MofClass mofClass, boolean onlyName) {

		// Wenn übergebene Klasse nicht aufgelöst werden konnte, wird ein leeres Set zurückgegeben.
		if (mofClass == null) {
			// null gives an immutable empty set. Callers must not add to the result.
			return Collections.emptySet();
		}

		Set<?> allSubTypes = new HashSet<Object>();
		findAllSubTypes(mofClass, allSubTypes, onlyName);
		return allSubTypes;
	}

	/**
	 * Klasse wird ermittelt und in die Collection übernommen. Sollte Klasse bereits enthalten sein, wird diese nicht übernommen.
	 * 
	 * Mithilfe von Rekursion werden die Subtypen aller Subtypen gefunden und damit die gesamte "Klassenhierachie" erstellt.
	 * 
	 * @param mofClass
	 *            Klasse, die auf Subtypen überprüft werden soll.
	 * @param allSubTypes
	 *            Menge wird gefüllt
	 * @param onlyName
	 *            <code>true</code>, wenn nur der Klassenname in das Set geschrieben werden soll. Somit enthält das Set direkt die Namen
	 *            der Subtypen, ohne dass weitere Transformationsschritte notwending sind.
	 */
	private static void findAllSubTypes(MofClass mofClass, Set<?> allSubTypes, boolean onlyName) {

		// The class itself goes in before its subtypes. In a hierarchy where a class has several
		// supertypes, the same subtype can be visited more than once but is stored only once.
		addWithoutDuplicate(allSubTypes, onlyName, mofClass);

		for (Object element : mofClass.getSubtypes()) {
			MofClass subClass = (MofClass) element;
			findAllSubTypes(subClass, allSubTypes, onlyName);
		}
	}

	/**
	 * Fügt die Klasse der Collection hinzu. Sofern sie noch nicht in der Collection enthalten ist.
	 * 
	 * @param allSubTypes
	 * @param onlyName
	 * @param subClass
	 */
	private static void addWithoutDuplicate(Collection allSubTypes, boolean onlyName, MofClass subClass) {
		// With onlyName, different classes that share a name end up as a single entry.
		if (onlyName) {
			if (!allSubTypes.contains(subClass.getName())) {
				allSubTypes.add(subClass.getName());
			}
		} else {
			if (!allSubTypes.contains(subClass)) {
				allSubTypes.add(subClass);
			}
		}
	}

	/**
	 * Kopiert alle möglichen Attribute von theSourceObject nach theTargetObject.<br>
	 * <br>
	 * 
	 * Volatile Attribute werden nicht kopiert.
	 * 
	 * @param theTargetObject
	 *            - Zielobjekt
	 * @param theSourceObject
	 *            - Quellobjekt
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject, false);
	}

	/**
	 * @param theTargetObject
	 *            - Zielobjekt
	 * @param theSourceObject
	 *            - Quellobjekt
	 * @param overrideAllAttributes
	 *            - Wenn <code>true</code> werden auch bereits besetzte Zielattribute
	 *            überschrieben.
	 * 
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject, boolean overrideAllAttributes) {

		// Attributes come from the target's metaclass and are read from the source by name. An
		// attribute that exists only on the source is never copied.
		IModelBridge<?, ?, ?, ?> bridge = theTargetObject.mdfGetOutermostPackage().getBridge();

		Set<Attribute> allAttributes = getAllAttributes(theTargetObject);
		for (Attribute attribute : allAttributes) {
			// Volatile Attribute, UUID und XMIID ignorieren

			String attributeName = attribute.getName();

			// UUID and XMIID are never copied, so the target keeps its own identity.
			if (bridge.isVolatileAttribute(attributeName) || "UUID".equals(attributeName) || "XMIID".equals(attributeName)) {
				continue;
			}

			// Without overrideAllAttributes an unset source value is skipped. So whenever the
			// branch below runs, attributeValue is not null and toString is safe.
			Object attributeValue = getAttributeValueFromMDFObject(theSourceObject, attributeName);

			// Wenn Quellattribut nicht besetzt ist fortfahren
			if (attributeValue == null && !overrideAllAttributes) {
				continue;
			}

			// A set target value is only replaced when it still looks like a default. That means
			// the initial value, an empty string, or the number zero.
			Object attributeValueTargetObject = getAttributeValueFromMDFObject(theTargetObject, attributeName);
			if (attributeValueTargetObject != null && !overrideAllAttributes) {
				String initialValue = null;

				// Initialwert hinzufügen
				if (theTargetObject.mdfGetOutermostPackage().supportsFeatureInfo()) {
					Object mdfGetInitialValue = theTargetObject.mdfGetInitialValue(attributeName);
					if (mdfGetInitialValue != null) {
						initialValue = mdfGetInitialValue.toString();
					}
				} else {
					initialValue = attribute.getInitialValue();
					if (initialValue != null && attributeValueTargetObject instanceof Double) {
						// This turns the initial value into Double text so it compares equal to
						// toString. Example: "0" becomes "0.0", which matches a target holding
						// 0.0.
						initialValue = Double.valueOf(initialValue).toString();
					}
				}

				// Ziel enthält den Initialwert, Quelle aber nicht
				if (initialValue != null && initialValue.equals(attributeValueTargetObject.toString()) && !initialValue.equals(attributeValue.toString())) {
					setValueIfTypeIsSame(theTargetObject, theSourceObject, attributeName, attributeValue);
				} else if (attributeValueTargetObject instanceof String && attributeValueTargetObject.equals("") && attributeValue instanceof String
				        && !attributeValue.equals("")) {
					// Ziel ist leerer String, Quelle ist ein String, aber kein leerer String
					theTargetObject.mdfSetValue(attributeName, attributeValue);
				} else if (attributeValueTargetObject instanceof Number && attributeValue instanceof Number) { // Numbers
					// Ziel ist frei (0.0) aber Quelle nicht, dann übernehmen
					Number number = (Number) attributeValueTargetObject;
					// Zero counts as unset. Example: target 0, source 5 gives 5; target 3, source
					// 5 keeps 3.
					if (number.doubleValue() == 0.0 && ((Number) attributeValue).doubleValue() != 0.0) {
						setValueIfTypeIsSame(theTargetObject, theSourceObject, attributeName, attributeValue);
					}
				}

			} else { // Ziel nicht besetzt oder alle Attribute überschreiben
				// With overrideAllAttributes a null source value is also written, which clears the
				// target.
				setValueIfTypeIsSame(theTargetObject, theSourceObject, attributeName, attributeValue);
			}
		}
	}

	/**
	 * Vorsicht, benutzt Exceptions als flow control
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param attributeName
	 * @param attributeValue
	 */
	private static void setValueIfTypeIsSame(MDFObject theTargetObject, MDFObject theSourceObject, String attributeName, Object attributeValue) {
		// The feature types must be exactly equal, not just assignable. A feature missing on
		// either side throws IllegalArgumentException and is silently skipped.
		try {
			Class<?> featureElementTypeSource = theSourceObject.mdfGetFeatureType(attributeName);
			Class<?> featureElementTypeTarget = theTargetObject.mdfGetFeatureType(attributeName);

			if (featureElementTypeSource.equals(featureElementTypeTarget)) {
				theTargetObject.mdfSetValue(attributeName, attributeValue);
			}
		} catch (IllegalArgumentException e) {
			// Nicht vorhandenes Feature überspringen
		}
	}

	/**
	 * Liefert das gegenüberliegende Assoziationsende zu der Referenz mit dem übergebenen Rollennamen an der übergebenen Klasse.
	 * 
	 * @param theMetaModelUtility
	 * @param theMofClass
	 * @param theRoleName
	 * @param bridge
	 * @return
	 */
	private static AssociationEnd getOppositeAssocioationEnd(GMetaModelUtilities theMetaModelUtility, MofClass theMofClass, String theRoleName,
	        IModelBridge<?, ?, ?, ?> bridge) {
		// Rolle suchen
		Reference ref = theMetaModelUtility.getReferenceForRoleNameAndClassifier(getNsURI(theMofClass), theMofClass.getName(), theRoleName, bridge);
		// Rückgabewert für das Relationenpaar suchen
		if (ref != null) {
			// Returns null when the class has no reference with that role name.
			AssociationEnd associationEnd = ref.getReferencedEnd();
			return getOppositeAssociationEnd(associationEnd);
		}
		return null;
	}

	/**
	 * Übertrage alle Relationen des übergebenen Quellobjektes auf das Zielobjekt.
	 * 
	 * @param theTargetObject
	 *            Das zu überschreibende Model
	 * @param theSourceObject
	 *            Das mit dem Daten
	 * @param copyAllRelation
	 *            - wenn nicht gesetzt, werden nur Relationen kopiert, die zur Quelle hin mehrwertig sind.
	 * @param overwriteNotMultiRelation
	 *            - nicht mehrwertige Relationen am Ziel werden nur überschrieben, wenn sie noch nicht besetzt sind oder dieses Flag
	 *            <code>true</code> ist.
	 * @param deleteSourceUpperBounds
	 *            - wenn gesetzt, werden Ziele von Relationen mit oberer Schranke zur Quelle hin aus der Quellrelation entfernt.
	 * @return
	 */
	public static IStatus copyAllPossibleRelations(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelation,
	        boolean overwriteNotMultiRelation, boolean deleteSourceUpperBounds) {

		return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, null);
	}

	/**
	 * Übertrage alle Relationen des übergebenen Quellobjektes auf das Zielobjekt.
	 * 
	 * @param theTargetObject
	 *            Das zu überschreibende Model
	 * @param theSourceObject
	 *            Das mit dem Daten
	 * @param copyAllRelation
	 *            - wenn nicht gesetzt, werden nur Relationen kopiert, die zur Quelle hin mehrwertig sind.
	 * @param overwriteNotMultiRelation
	 *            - nicht mehrwertige Relationen am Ziel werden nur überschrieben, wenn sie noch nicht besetzt sind oder dieses Flag
	 *            <code>true</code> ist.
	 * @param deleteSourceUpperBounds
	 *            - wenn gesetzt, werden Ziele von Relationen mit oberer Schranke zur Quelle hin aus der Quellrelation entfernt.
	 * @param featureInfosMapping
	 *            wird verwendet um Feature von <code>theSourceObject</code> auf mit Namen nicht übereindstimmene Feature in
	 *            <code>theTargetObject</code> abzubilden. Key: MDFFeatureInfo von <code>theSourceObject</code>, Value: MDFFeatureInfo von
	 *            <code>theTargetObject</code>
	 * @return
	 */
	public static IStatus copyAllPossibleRelations(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelation,
	        boolean overwriteNotMultiRelation, boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) {

		// Without reference iterators the slow path is used. deleteSourceUpperBounds and
		// featureInfosMapping are not passed to it.
		if (!((MDFOutermostPackageImpl) theSourceObject.mdfGetOutermostPackage()).supportsReferenceIterator()) {
			return copyAllPossibleRelationsSlow(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation);
		}

		Collection<IResultStatus<?>> notCheckedOutElements = new ArrayList<IResultStatus<?>>();
		// All targets are gathered before anything is changed. The add and remove calls below
		// therefore never run while the source references are being iterated.
		MultiValueMap map = new MultiValueMap();

		// Iiteratoren holen und in Map sammeln, so lassen sich Relationinfos unproblematisch auflösen
		Iterator<MDFReference> referenceIterator = ((MDFObjectImpl) theSourceObject)
		        .mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS, MDFReferenceIteratorKind.COMPOSITE_CHILDREN),
		                false);
		while (referenceIterator.hasNext()) {
			MDFReference mdfReference = referenceIterator.next();
			MDFRelationInfo relationInfo = mdfReference.getRelationInfo();

			// Without copyAllRelation, only relations that are multi-valued towards the source are
			// copied.
			if (!copyAllRelation && relationInfo.isToSourceMultiple() == false) {
				continue;
			}

			for (Iterator<MDFObject> targetIterator = mdfReference.iterator(); targetIterator.hasNext();) {
				MDFObject oldRelationTarget = targetIterator.next();
				map.put(relationInfo, oldRelationTarget);

			}
		}

		// relations und targets auflösen und kopieren
		Set<Map.Entry<MDFRelationInfo, List<MDFObject>>> entrySet = map.entrySet();

		for (Map.Entry<MDFRelationInfo, List<MDFObject>> entry : entrySet) {
			MDFRelationInfo relationInfo = entry.getKey();
			List<MDFObject> targets = entry.getValue();

			boolean checkForTargetType = false;
			// By default the target feature has the same name as the source feature. A mapped
			// feature also makes each target pass a type check before it is added.
			MDFRelationInfo targetRelationInfo = relationInfo;
			if (featureInfosMapping != null) {
				MDFFeatureInfo mdfFeatureInfo = featureInfosMapping.get(relationInfo);
				if (mdfFeatureInfo instanceof MDFRelationInfo) {
					targetRelationInfo = (MDFRelationInfo) mdfFeatureInfo;
					checkForTargetType = true;
				}
			}

			// Ziel und Quell Feature holen

			Object targetRelation = null;
			Object sourceRelation = null;

			try {
				// If either side lacks the feature, the whole relation is skipped.
				targetRelation = theTargetObject.mdfGetValue(targetRelationInfo.getName());
				sourceRelation = theSourceObject.mdfGetValue(relationInfo.getName());
			} catch (IllegalArgumentException e) {
				continue;
			}

			for (MDFObject target : targets) {
				try {
					// A to-many target is changed through the list returned by mdfGetValue. A
					// target that is already in it is not added again.
					if (relationInfo.isToTargetMultiple()) {
						// to Many || Map

						if (targetRelation != null) {
							if (!checkForTargetType
							        || targetRelationInfo.getFeatureType().isAssignableFrom(target.mdfGetInterfaceClass())) {
								if (!((List<MDFObject>) targetRelation).contains(target)) {
									if (deleteSourceUpperBounds) {

										// source reference untersuchen. Falls diese Bidirektional ist von der
										// Quelle löschen
										if (relationInfo.isToSourceHasUpperBound()) {
											((List<MDFObject>) sourceRelation).remove(target);
										}
									}
									((List<MDFObject>) targetRelation).add(target);
								}
							}
						}
					} else {
						// to One

						if (overwriteNotMultiRelation || targetRelation == null) {
							// with backlinks
							theTargetObject.mdfSetValue(targetRelationInfo.getName(), target);
						}

					}
				} catch (GIllegalModelAccessException imae) {
					// A locked target element does not stop the copy. It is recorded, and the
					// remaining targets are still processed.
					MDFObject protectedObject = theTargetObject.mdfGetOutermostPackage()
					        .getElementByUUID(imae.getProtectedObjectInfo().getUUID());
					notCheckedOutElements.add(new ResultStatus(2, "vellavex.mdf", protectedObject));
				}
			}
		}
		// Returns a MultiStatus with one child for each locked element, or OK if none were locked.
		if (!notCheckedOutElements.isEmpty()) {
			return new MultiStatus("vellavex.mdf", 2, notCheckedOutElements.toArray(new IStatus[] {}),
			        Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

}
