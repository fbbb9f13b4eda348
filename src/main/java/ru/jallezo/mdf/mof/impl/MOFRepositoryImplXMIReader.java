/*
 * Maps the element names of an XMI 1.1 document of the MOF Model to repository classes, and turns
 * its enumeration literals and multiplicity fields into values. Element names are looked up by
 * their last dot-separated segment, so a qualified name and a bare name give the same class. Both
 * the MOF 1.4 short names and the Mof-prefixed names are accepted. createMDFObject builds objects
 * through the repository, and referenceSetting defers each reference link of a read element
 * instead of setting it at once. The entry points that throw UnsupportedOperationException do so
 * on every call, so reading has to go through the other methods.
 */
package ru.jallezo.mdf.mof.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.*;

import org.xml.sax.Attributes;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.mof.impl.model.MOFMultiplicityTypeImpl;

/**
 * XMI 1.1 reader of the MOF Model package (namespace prefix "Model"). It answers the class, struct,
 * enumeration and reference lookups of {@link ru.jallezo.mdf.impl.XMI11ReaderSAX2}. The MOF 1.4
 * element names Class, Package and Exception map to MofClass, MofPackage and MofException.
 */
public final class MOFRepositoryImplXMIReader extends ru.jallezo.mdf.impl.XMI11ReaderSAX2 {

	/**
	 * Throws on every call, whatever the attributes and class.
	 */
	public boolean processAssociationAttributes(Attributes attrs, Class cl) {
		throw new UnsupportedOperationException("generated XMIReader is no longer supported");
	}

	/**
	 * Every association of the MOF Model is set through a reference, so none is read on its own.
	 */
	public Class getAssociationClass(String uri, String name) {
		return null;
	}

	public void processElementAttributes(MDFObject e, Attributes attrs) {
		throw new UnsupportedOperationException("generated XMIReader is no longer supported");
	}

	public void attributeSetting(MDFObject e, Attributes attrs) {
		throw new UnsupportedOperationException("generated XMIReader is no longer supported");
	}

	/**
	 * Defers the linking of the non-composite references, one reference per association. The
	 * opposite ends follow from the links.
	 */
	public void referenceSetting(MDFObject e, Attributes attrs) {
		// The checks are not exclusive: an element passes through every branch whose type it has.
		// For example, a Reference is also a TypedElement, so both its type and its referencedEnd
		// are deferred.
		if (e instanceof GeneralizableElement) {
			deferLinkingList(e, attrs, "supertypes");
		}
		if (e instanceof TypedElement) {
			// The features holding one object, such as type, referencedEnd and importedNamespace,
			// go through deferLinkingRef; the others go through deferLinkingList.
			deferLinkingRef(e, attrs, "type");
		}
		if (e instanceof MofContainer) {
			deferLinkingRef(e, attrs, "mofContainerRoot");
			deferLinkingList(e, attrs, "mofContainedElement");
			deferLinkingList(e, attrs, "mofExcludedElement");
			deferLinkingList(e, attrs, "containedMofContainers");
		}
		if (e instanceof Reference) {
			deferLinkingRef(e, attrs, "referencedEnd");
		}
		if (e instanceof Operation) {
			deferLinkingList(e, attrs, "exceptions");
		}
		if (e instanceof Import) {
			deferLinkingRef(e, attrs, "importedNamespace");
		}
		if (e instanceof Constraint) {
			// constrainedElements is the one feature passed to deferLinkingSet rather than
			// deferLinkingList.
			deferLinkingSet(e, attrs, "constrainedElements");
		}
		if (e instanceof Tag) {
			deferLinkingList(e, attrs, "elements");
		}
	}

	public void createStateByName(String uri, String name, Attributes attrs) {
		throw new UnsupportedOperationException("generated XMIReader is no longer supported");
	}

	public int getCollectionKind(Class e, String name) {
		throw new RuntimeException("<Error>: <-- Unknown kind -->");
	}

	public MDFObject createMDFObject(String uri, String localName) {
		// A name with no class behind it fails here with NotFoundException, so the caller never
		// gets a null object.
		Class clazz = getClass4LocalName(localName);
		if (clazz == null) {
			throw new javax.jmi.reflect.NotFoundException(localName, null, "element with name:" + localName + " not found");
		}
		return repository.create(clazz);
	}

	public MDFStruct getStructObject(Class cl, List fields) {
		// Only MultiplicityType is known. The fields come in the order lower, upper, isOrdered,
		// isUnique, the order in which processStruct of the writer emits them. Example: fields 0,
		// 1, false, true give lower 0, upper 1, not ordered, unique. A non-numeric bound throws
		// NumberFormatException and fewer than four fields throw IndexOutOfBoundsException. A flag
		// whose text is anything other than true, in any letter case, reads as false.
		if (cl == MultiplicityType.class) {
			return new MOFMultiplicityTypeImpl(Integer.parseInt((String) fields.get(0)), Integer.parseInt((String) fields.get(1)), Boolean.valueOf((String) fields.get(2)).booleanValue(), Boolean.valueOf((String) fields.get(3)).booleanValue());
		}
		throw new RuntimeException("XMIReaderSAX2:getStructObject(); Unknown struct.");
	}

	public final Object getEnumValue(Class cl, String enumValue) {
		// Each MOF enumeration class is resolved by its name through the repository; any other
		// class, null included, gives null.
		if (cl == VisibilityKind.class) {
			return forName("VisibilityKind", enumValue);
		}
		if (cl == ScopeKind.class) {
			return forName("ScopeKind", enumValue);
		}
		if (cl == AggregationKind.class) {
			return forName("AggregationKind", enumValue);
		}
		if (cl == DirectionKind.class) {
			return forName("DirectionKind", enumValue);
		}
		if (cl == AttributeKind.class) {
			return forName("AttributeKind", enumValue);
		}
		return null;
	}

	private final javax.jmi.reflect.RefEnum forName(String enm, String lnm) {
		return repository.forName(enm, lnm);
	}

	public Class<? extends MDFObject> internalGetClass4LocalName(String className) {
		// The dot must be escaped because split takes a regex. An unescaped dot would match every
		// character, leave no segments and fail on index -1. Only the last segment counts, so
		// Model.Class, Foo.Class and Class all give MofClass, while an empty or unknown name gives
		// null.
		String[] classNameSplit = className.split("\\.");
		switch (classNameSplit[classNameSplit.length - 1]) {
		case "ModelElement":
			return ModelElement.class;
		case "FileExtension":
			return FileExtension.class;
		case "Namespace":
			return Namespace.class;
		case "GeneralizableElement":
			return GeneralizableElement.class;
		case "TypedElement":
			return TypedElement.class;
		case "Classifier":
			return Classifier.class;
		case "Class":
		case "MofClass":
			return MofClass.class;
		case "File":
		case "MofFile":
			return MofFile.class;
		case "Container":
		case "MofContainer":
			return MofContainer.class;
		case "DataType":
			return DataType.class;
		case "PrimitiveType":
			return PrimitiveType.class;
		case "EnumerationType":
			return EnumerationType.class;
		case "CollectionType":
			return CollectionType.class;
		case "StructureType":
			return StructureType.class;
		case "StructureField":
			return StructureField.class;
		case "AliasType":
			return AliasType.class;
		case "Feature":
			return Feature.class;
		case "StructuralFeature":
			return StructuralFeature.class;
		case "Attribute":
			return Attribute.class;
		case "Reference":
			return Reference.class;
		case "BehavioralFeature":
			return BehavioralFeature.class;
		case "Operation":
			return Operation.class;
		case "Exception":
		case "MofException":
			return MofException.class;
		case "Association":
			return Association.class;
		case "AssociationEnd":
			return AssociationEnd.class;
		case "Package":
		case "MofPackage":
			return MofPackage.class;
		case "Import":
			return Import.class;
		case "Parameter":
			return Parameter.class;
		case "Constraint":
			return Constraint.class;
		case "Constant":
			return Constant.class;
		case "Tag":
			return Tag.class;
		}
		return null;
	}

	/**
	 * Uses the same keys as internalGetClass4LocalName but answers the class proxy interface. A
	 * name added to one switch needs its twin here, or the two lookups disagree on that name.
	 */
	public Class<? extends MDFClass> internalGetClassClass4LocalName(String className) {
		String[] classNameSplit = className.split("\\.");
		switch (classNameSplit[classNameSplit.length - 1]) {
		case "ModelElement":
			return ModelElementClass.class;
		case "FileExtension":
			return FileExtensionClass.class;
		case "Namespace":
			return NamespaceClass.class;
		case "GeneralizableElement":
			return GeneralizableElementClass.class;
		case "TypedElement":
			return TypedElementClass.class;
		case "Classifier":
			return ClassifierClass.class;
		case "Class":
		case "MofClass":
			return MofClassClass.class;
		case "File":
		case "MofFile":
			return MofFileClass.class;
		case "Container":
		case "MofContainer":
			return MOFContainerClass.class;
		case "DataType":
			return DataTypeClass.class;
		case "PrimitiveType":
			return PrimitiveTypeClass.class;
		case "EnumerationType":
			return EnumerationTypeClass.class;
		case "CollectionType":
			return CollectionTypeClass.class;
		case "StructureType":
			return StructureTypeClass.class;
		case "StructureField":
			return StructureFieldClass.class;
		case "AliasType":
			return AliasTypeClass.class;
		case "Feature":
			return FeatureClass.class;
		case "StructuralFeature":
			return StructuralFeatureClass.class;
		case "Attribute":
			return AttributeClass.class;
		case "Reference":
			return ReferenceClass.class;
		case "BehavioralFeature":
			return BehavioralFeatureClass.class;
		case "Operation":
			return OperationClass.class;
		case "Exception":
		case "MofException":
			return MofExceptionClass.class;
		case "Association":
			return AssociationClass.class;
		case "AssociationEnd":
			return AssociationEndClass.class;
		case "Package":
		case "MofPackage":
			return MofPackageClass.class;
		case "Import":
			return ImportClass.class;
		case "Parameter":
			return ParameterClass.class;
		case "Constraint":
			return ConstraintClass.class;
		case "Constant":
			return ConstantClass.class;
		case "Tag":
			return TagClass.class;
		}
		return null;
	}

	/**
	 * Always throws; the message lists the name segments, for example [Model, Class].
	 */
	public void throwAmbiguousClassNameException(String[] classNameSplit) {
		throw new com.elredor.generalStore.model.MDFAmbiguousClassNameException("The class name is ambiguous. It has to be more qualified. " + Arrays.deepToString(classNameSplit));
	}

	/**
	 * Shared by all reader instances; it stays null until the first internalGetQualifiedName call
	 * builds it.
	 */
	private static Map<String, String> _short2QualifiedName;

	/**
	 * The MOF 1.4 short names Class, File, Container, Exception and Package map to their
	 * Mof-prefixed names. Every other name, and each Mof-prefixed name, maps to itself.
	 */
	private void initShort2QualifiedName() {
		_short2QualifiedName = new HashMap<>();
		_short2QualifiedName.put("ModelElement", "ModelElement");
		_short2QualifiedName.put("FileExtension", "FileExtension");
		_short2QualifiedName.put("Namespace", "Namespace");
		_short2QualifiedName.put("GeneralizableElement", "GeneralizableElement");
		_short2QualifiedName.put("TypedElement", "TypedElement");
		_short2QualifiedName.put("Classifier", "Classifier");
		_short2QualifiedName.put("Class", "MofClass");
		_short2QualifiedName.put("MofClass", "MofClass");
		_short2QualifiedName.put("File", "MofFile");
		_short2QualifiedName.put("MofFile", "MofFile");
		_short2QualifiedName.put("Container", "MofContainer");
		_short2QualifiedName.put("MofContainer", "MofContainer");
		_short2QualifiedName.put("DataType", "DataType");
		_short2QualifiedName.put("PrimitiveType", "PrimitiveType");
		_short2QualifiedName.put("EnumerationType", "EnumerationType");
		_short2QualifiedName.put("CollectionType", "CollectionType");
		_short2QualifiedName.put("StructureType", "StructureType");
		_short2QualifiedName.put("StructureField", "StructureField");
		_short2QualifiedName.put("AliasType", "AliasType");
		_short2QualifiedName.put("Feature", "Feature");
		_short2QualifiedName.put("StructuralFeature", "StructuralFeature");
		_short2QualifiedName.put("Attribute", "Attribute");
		_short2QualifiedName.put("Reference", "Reference");
		_short2QualifiedName.put("BehavioralFeature", "BehavioralFeature");
		_short2QualifiedName.put("Operation", "Operation");
		_short2QualifiedName.put("Exception", "MofException");
		_short2QualifiedName.put("MofException", "MofException");
		_short2QualifiedName.put("Association", "Association");
		_short2QualifiedName.put("AssociationEnd", "AssociationEnd");
		_short2QualifiedName.put("Package", "MofPackage");
		_short2QualifiedName.put("MofPackage", "MofPackage");
		_short2QualifiedName.put("Import", "Import");
		_short2QualifiedName.put("Parameter", "Parameter");
		_short2QualifiedName.put("Constraint", "Constraint");
		_short2QualifiedName.put("Constant", "Constant");
		_short2QualifiedName.put("Tag", "Tag");
	}

	public String internalGetQualifiedName(String nsURI, String shortName) {
		// The namespace URI is not used. Unlike the class lookups, this one does not split the
		// name, so Model.Class gives null while Class gives MofClass; unknown names also give
		// null.
		if (_short2QualifiedName == null) {
			initShort2QualifiedName();
		}
		return _short2QualifiedName.get(shortName);
	}

	public Class<? extends MDFClass> internalGetClassClass(String nsURI, String shortName) {
		// Ignores the namespace URI and goes by the last segment of the name.
		return internalGetClassClass4LocalName(shortName);
	}

	public Class<? extends MDFObject> internalGetClass(String nsURI, String shortName) {
		return internalGetClass4LocalName(shortName);
	}
}
