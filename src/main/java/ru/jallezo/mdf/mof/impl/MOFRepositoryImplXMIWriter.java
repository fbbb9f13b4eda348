/*
 * Supplies the parts of XMI 1.1 writing that belong to the MOF Model: the attribute values of each
 * element keyed by qualified name, the XMI literal of each enumeration value, the four fields of a
 * multiplicity, and the one namespace to declare. The multiplicity fields are written in the order
 * in which the reader reads them back by position. Links with attribute values and rich text
 * attributes are always empty maps. The entry points that throw UnsupportedOperationException do
 * so on every call.
 */
package ru.jallezo.mdf.mof.impl;

import java.util.HashMap;
import java.util.Map;

import javax.jmi.model.*;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * XMI 1.1 writer of the MOF Model package (namespace prefix "Model"). It supplies the attribute
 * values, enumeration literals and the multiplicity structure to
 * {@link ru.jallezo.mdf.impl.XMI11WriterSAX2}.
 */
public final class MOFRepositoryImplXMIWriter extends ru.jallezo.mdf.impl.XMI11WriterSAX2 {

	/**
	 * Prefix and URI are handed out together as the single pair returned by forceNSInfo.
	 */
	public static final String Model_NAMESPACE_PREFIX = "Model";
	public static final String Model_NAMESPACE_URI = "org.omg.xmi.namespace.Model";

	public void processContentAsElements(MDFObject me) throws SAXException {
		throw new UnsupportedOperationException("generated XMIWriter is no longer supported");
	}

	public void processAssociations() throws SAXException {
		throw new UnsupportedOperationException("generated XMIWriter is no longer supported");
	}

	/**
	 * Returns the XMI literal of an enumeration value of the MOF Model.
	 */
	public String getValueForEnum(Object val) {
		// Values are compared by identity with the enumeration constants, so only those very
		// objects are recognised. Any other value, null included, ends in the RuntimeException at
		// the end.
		if (val == VisibilityKindEnum.PUBLIC_VIS) {
			return "public_vis";
		}
		if (val == VisibilityKindEnum.PROTECTED_VIS) {
			return "protected_vis";
		}
		if (val == VisibilityKindEnum.PRIVATE_VIS) {
			return "private_vis";
		}
		if (val == ScopeKindEnum.INSTANCE_LEVEL) {
			return "instance_level";
		}
		if (val == ScopeKindEnum.CLASSIFIER_LEVEL) {
			return "classifier_level";
		}
		if (val == AggregationKindEnum.NONE) {
			return "none";
		}
		if (val == AggregationKindEnum.SHARED) {
			return "shared";
		}
		if (val == AggregationKindEnum.COMPOSITE) {
			return "composite";
		}
		if (val == DirectionKindEnum.IN_DIR) {
			return "in_dir";
		}
		if (val == DirectionKindEnum.OUT_DIR) {
			return "out_dir";
		}
		if (val == DirectionKindEnum.INOUT_DIR) {
			return "inout_dir";
		}
		if (val == DirectionKindEnum.RETURN_DIR) {
			return "return_dir";
		}
		if (val == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
			return "configurationAttribute";
		}
		if (val == AttributeKindEnum.ELEMENT_ATTRIBUTE) {
			return "elementAttribute";
		}
		if (val == AttributeKindEnum.VERSION_ATTRIBUTE) {
			return "versionAttribute";
		}
		if (val == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
			return "nonFinalizableContextAttribute";
		}
		if (val == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE) {
			return "nonFinalizableVersionAttribute";
		}
		throw new RuntimeException("Enumeration constant: " + val);
	}

	public void collectAttributes(MDFObject me, AttributesImpl xe) throws SAXException {
		throw new UnsupportedOperationException("generated XMIWriter is no longer supported");
	}

	/**
	 * The data-typed attribute values of the element, keyed by qualified attribute name.
	 */
	public Map getAttributes(MDFObject me) throws SAXException {
		// Starts from the entries the superclass collects and adds those of each MOF type the
		// element has. The checks are cumulative: an Attribute gets ModelElement.name and
		// annotation, Feature.scope and visibility, StructuralFeature.isChangeable and its own
		// four, nine added entries in all. A key the superclass already set is replaced.
		Map result = super.getAttributes(me);
		if (me instanceof ModelElement) {
			result.put("ModelElement.name", getStringValue(((ModelElement) me).getName()));
			result.put("ModelElement.annotation", getStringValue(((ModelElement) me).getAnnotation()));
		}
		if (me instanceof FileExtension) {
			result.put("FileExtension.extension", getStringValue(((FileExtension) me).getExtension()));
			result.put("FileExtension.mimeType", getStringValue(((FileExtension) me).getMimeType()));
		}
		if (me instanceof GeneralizableElement) {
			result.put("GeneralizableElement.isRoot", getStringValue(((GeneralizableElement) me).isRoot()));
			result.put("GeneralizableElement.isLeaf", getStringValue(((GeneralizableElement) me).isLeaf()));
			result.put("GeneralizableElement.isAbstract", getStringValue(((GeneralizableElement) me).isAbstract()));
			result.put("GeneralizableElement.visibility", getStringValue(((GeneralizableElement) me).getVisibility()));
		}
		if (me instanceof MofClass) {
			result.put("MofClass.isSingleton", getStringValue(((MofClass) me).isSingleton()));
			result.put("MofClass.isAttribute", getStringValue(((MofClass) me).isAttribute()));
		}
		if (me instanceof EnumerationType) {
			result.put("EnumerationType.labels", getStringValue(((EnumerationType) me).getLabels()));
		}
		if (me instanceof Feature) {
			result.put("Feature.scope", getStringValue(((Feature) me).getScope()));
			result.put("Feature.visibility", getStringValue(((Feature) me).getVisibility()));
		}
		if (me instanceof StructuralFeature) {
			result.put("StructuralFeature.isChangeable", getStringValue(((StructuralFeature) me).isChangeable()));
		}
		if (me instanceof Attribute) {
			result.put("Attribute.isDerived", getStringValue(((Attribute) me).isDerived()));
			result.put("Attribute.initialValue", getStringValue(((Attribute) me).getInitialValue()));
			result.put("Attribute.attributeKind", getStringValue(((Attribute) me).getAttributeKind()));
			result.put("Attribute.isVolatile", getStringValue(((Attribute) me).isVolatile()));
		}
		if (me instanceof Operation) {
			result.put("Operation.isQuery", getStringValue(((Operation) me).isQuery()));
		}
		if (me instanceof Association) {
			result.put("Association.isDerived", getStringValue(((Association) me).isDerived()));
		}
		if (me instanceof AssociationEnd) {
			result.put("AssociationEnd.isNavigable", getStringValue(((AssociationEnd) me).isNavigable()));
			result.put("AssociationEnd.aggregation", getStringValue(((AssociationEnd) me).getAggregation()));
			result.put("AssociationEnd.isChangeable", getStringValue(((AssociationEnd) me).isChangeable()));
		}
		if (me instanceof MofPackage) {
			result.put("MofPackage.nsURI", getStringValue(((MofPackage) me).getNsURI()));
		}
		if (me instanceof Import) {
			result.put("Import.visibility", getStringValue(((Import) me).getVisibility()));
			result.put("Import.isClustered", getStringValue(((Import) me).isClustered()));
		}
		if (me instanceof Parameter) {
			result.put("Parameter.direction", getStringValue(((Parameter) me).getDirection()));
		}
		if (me instanceof Constraint) {
			result.put("Constraint.expression", getStringValue(((Constraint) me).getExpression()));
			result.put("Constraint.language", getStringValue(((Constraint) me).getLanguage()));
		}
		if (me instanceof Constant) {
			result.put("Constant.value", getStringValue(((Constant) me).getValue()));
		}
		if (me instanceof Tag) {
			result.put("Tag.tagId", getStringValue(((Tag) me).getTagId()));
			result.put("Tag.values", getStringValue(((Tag) me).getValues()));
		}
		return result;
	}

	public Map<String, MDFObject> getLinkedWithAttributeValues(MDFObject me, boolean includeEmpty) {
		// Returns a new empty map on every call, whatever includeEmpty says.
		return new HashMap<String, MDFObject>();
	}

	public Map<String, ru.jallezo.mdf.impl.MDFRichText> getMDFRichTextAttributes(MDFObject me, boolean includeEmptyAttributes) throws SAXException {
		// Returns a new empty map on every call, whatever includeEmptyAttributes says.
		return new HashMap<String, ru.jallezo.mdf.impl.MDFRichText>();
	}

	public void getElementName(Class cls, String[] vals) {
		throw new UnsupportedOperationException("generated XMIWriter is no longer supported");
	}

	/**
	 * Writes a multiplicity as its four fields.
	 */
	protected void processStruct(String uri, String localName, String qName, MultiplicityType arg) throws SAXException {
		// The field order lower, upper, isOrdered, isUnique must stay as it is, because
		// getStructObject of the reader takes the fields back by position 0 to 3.
		createStartFieldElement(uri, localName, qName);
		processField(arg.getLower());
		processField(arg.getUpper());
		processField(arg.isOrdered());
		processField(arg.isUnique());
		createEndFieldElement(uri, localName, qName);
	}

	public String[][] forceNSInfo() {
		// One row, holding the Model prefix followed by its URI.
		return new String[][] { { Model_NAMESPACE_PREFIX, Model_NAMESPACE_URI } };
	}
}
