package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.ModelPackage;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.generator.GGenException;

/**
 * Reads a MOF 1.3 metamodel in XMI 1.1 through DOM into a MOF 1.4 model repository
 * (MOFModelPackageImpl). The document is parsed, its header gives the model and metamodel names and
 * versions, and the MOF 1.3 data types are turned into their MOF 1.4 form:
 * <ul>
 * <li>a <code>Model:DataType</code> with an enumeration type code becomes a
 * <code>Model:EnumerationType</code> with its labels,</li>
 * <li>one with a structure type code becomes a <code>Model:StructureType</code> with a
 * <code>Model:StructureField</code> per field,</li>
 * <li>one with a primitive (or alias of a primitive) type code is replaced by the primitive type of
 * the <code>PrimitiveTypes</code> package, which is added to the document, and references to it are
 * redirected.</li>
 * </ul>
 * The converted document is then read by the XMI reader of the repository.
 */
public class XMI11MOF13ReaderDOM implements IXMI11MOF13ReaderDOM {

	private static final String PRIMITIVE_TYPES = "PrimitiveTypes";

	/** CORBA type code elements and the MOF 1.4 primitive type they stand for. */
	private static final Map<String, String> PRIMITIVES = new HashMap<String, String>();

	static {
		PRIMITIVES.put("XMI.CorbaTcString", "String");
		PRIMITIVES.put("XMI.CorbaTcWstring", "String");
		PRIMITIVES.put("XMI.CorbaTcChar", "String");
		PRIMITIVES.put("XMI.CorbaTcWchar", "String");
		PRIMITIVES.put("XMI.CorbaTcBoolean", "Boolean");
		PRIMITIVES.put("XMI.CorbaTcShort", "Integer");
		PRIMITIVES.put("XMI.CorbaTcUshort", "Integer");
		PRIMITIVES.put("XMI.CorbaTcLong", "Integer");
		PRIMITIVES.put("XMI.CorbaTcUlong", "Integer");
		PRIMITIVES.put("XMI.CorbaTcOctet", "Integer");
		PRIMITIVES.put("XMI.CorbaTcLongLong", "Long");
		PRIMITIVES.put("XMI.CorbaTcUlongLong", "Long");
		PRIMITIVES.put("XMI.CorbaTcFloat", "Float");
		PRIMITIVES.put("XMI.CorbaTcDouble", "Double");
	}

	private String _modelName;

	private String _modelVersion;

	private String _metaModelName;

	private String _metaModelVersion;

	/** Ids of replaced data types to the ids of their primitive types. */
	private final Map<String, String> _idMap = new HashMap<String, String>();

	/** Primitive types used, by name, with their ids. */
	private final Map<String, String> _primitiveIds = new LinkedHashMap<String, String>();

	private int _nextId;

	/**
	 * Reads the metamodel file into the repository.
	 */
	public void read(ModelPackage extent, String fileName) throws GGenException, IOException {
		read(extent, new File(fileName).toURI().toURL());
	}

	@Override
	public void read(ModelPackage extent, URL url) throws GGenException, IOException {
		Document document;
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = factory.newDocumentBuilder().parse(in);
		} catch (SAXException | ParserConfigurationException e) {
			throw new GGenException("can't parse the MOF 1.3 model " + url, e);
		}
		Element content = readHeader(document);
		if (content == null) {
			throw new GGenException("no XMI.content in " + url);
		}
		convertDataTypes(document, content);
		addPrimitiveTypes(document, content);
		redirectReferences(document.getDocumentElement());

		ByteArrayOutputStream converted = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(converted));
		} catch (TransformerException e) {
			throw new GGenException("can't convert the MOF 1.3 model " + url, e);
		}
		extent.getXMIReader("1.1").read(extent, new ByteArrayInputStream(converted.toByteArray()));
	}

	/**
	 * Takes the names and versions from XMI.header.
	 *
	 * @return the XMI.content element
	 */
	private Element readHeader(Document document) {
		Element content = null;
		for (Element e : descendants(document.getDocumentElement())) {
			String name = e.getTagName();
			if ("XMI.model".equals(name)) {
				_modelName = attribute(e, "xmi.name");
				_modelVersion = attribute(e, "xmi.version");
			} else if ("XMI.metamodel".equals(name)) {
				_metaModelName = attribute(e, "xmi.name");
				_metaModelVersion = attribute(e, "xmi.version");
			} else if ("XMI.content".equals(name) && content == null) {
				content = e;
			}
		}
		if (_modelName == null && content != null) {
			for (Element e : children(content)) {
				if (localName(e).equals("Package")) {
					_modelName = attribute(e, "name");
					break;
				}
			}
		}
		return content;
	}

	private void convertDataTypes(Document document, Element content) {
		for (Element dataType : descendants(content)) {
			if (!"DataType".equals(localName(dataType))) {
				continue;
			}
			Element typeCode = typeCode(dataType);
			if (typeCode == null) {
				continue;
			}
			String prefix = prefix(dataType);
			String kind = typeCode.getTagName();
			if ("XMI.CorbaTcEnum".equals(kind)) {
				Element enumType = rename(document, dataType, prefix + "EnumerationType");
				for (Element label : children(typeCode)) {
					if ("XMI.CorbaTcEnumLabel".equals(label.getTagName())) {
						Element labels = document.createElement(prefix + "EnumerationType.labels");
						labels.setTextContent(attribute(label, "xmi.tcName"));
						enumType.appendChild(labels);
					}
				}
			} else if ("XMI.CorbaTcStruct".equals(kind)) {
				Element structType = rename(document, dataType, prefix + "StructureType");
				Element contents = document.createElement(prefix + "Namespace.contents");
				for (Element field : children(typeCode)) {
					if ("XMI.CorbaTcField".equals(field.getTagName())) {
						Element structField = document.createElement(prefix + "StructureField");
						structField.setAttribute("xmi.id", "mof13." + (++_nextId));
						structField.setAttribute("name", attribute(field, "xmi.tcName"));
						Element fieldType = children(field).isEmpty() ? null : children(field).get(0);
						structField.setAttribute("type", primitiveId(fieldType == null ? null : primitiveName(fieldType)));
						contents.appendChild(structField);
					}
				}
				structType.appendChild(contents);
			} else {
				_idMap.put(attribute(dataType, "xmi.id"), primitiveId(primitiveName(typeCode)));
				dataType.getParentNode().removeChild(dataType);
			}
		}
	}

	/**
	 * @return the MOF 1.4 primitive type of a CORBA type code, aliases resolved
	 */
	private String primitiveName(Element typeCode) {
		if (("XMI.CorbaTcAlias".equals(typeCode.getTagName()) || "XMI.CorbaTypeCode".equals(typeCode.getTagName()))
				&& !children(typeCode).isEmpty()) {
			return primitiveName(children(typeCode).get(0));
		}
		String primitive = PRIMITIVES.get(typeCode.getTagName());
		if (primitive == null) {
			Log.warning("MOF 1.3: type code {0} read as String", typeCode.getTagName());
			return "String";
		}
		return primitive;
	}

	private String primitiveId(String primitiveName) {
		String name = primitiveName == null ? "String" : primitiveName;
		String id = _primitiveIds.get(name);
		if (id == null) {
			id = PRIMITIVE_TYPES + "." + name;
			_primitiveIds.put(name, id);
		}
		return id;
	}

	/**
	 * Adds the package PrimitiveTypes with the primitive types used.
	 */
	private void addPrimitiveTypes(Document document, Element content) {
		if (_primitiveIds.isEmpty()) {
			return;
		}
		String prefix = "Model:";
		for (Element e : children(content)) {
			prefix = prefix(e);
			break;
		}
		Element pkg = document.createElement(prefix + "Package");
		pkg.setAttribute("xmi.id", PRIMITIVE_TYPES);
		pkg.setAttribute("name", PRIMITIVE_TYPES);
		Element contents = document.createElement(prefix + "Namespace.contents");
		for (Map.Entry<String, String> entry : _primitiveIds.entrySet()) {
			Element type = document.createElement(prefix + "PrimitiveType");
			type.setAttribute("xmi.id", entry.getValue());
			type.setAttribute("name", entry.getKey());
			contents.appendChild(type);
		}
		pkg.appendChild(contents);
		content.insertBefore(pkg, content.getFirstChild());
	}

	/**
	 * Replaces the ids of removed data types in all reference attributes.
	 */
	private void redirectReferences(Element root) {
		if (_idMap.isEmpty()) {
			return;
		}
		List<Element> elements = descendants(root);
		elements.add(root);
		for (Element e : elements) {
			NamedNodeMap attributes = e.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attr = (Attr) attributes.item(i);
				if ("xmi.id".equals(attr.getName()) || "xmi.uuid".equals(attr.getName())) {
					continue;
				}
				StringBuilder value = new StringBuilder();
				boolean changed = false;
				for (String token : attr.getValue().trim().split("\\s+")) {
					String mapped = _idMap.get(token);
					changed |= mapped != null;
					value.append(value.length() > 0 ? " " : "").append(mapped != null ? mapped : token);
				}
				if (changed) {
					attr.setValue(value.toString());
				}
			}
		}
	}

	/**
	 * @return the type code element of a MOF 1.3 data type, or null
	 */
	private static Element typeCode(Element dataType) {
		for (Element property : children(dataType)) {
			if (property.getTagName().endsWith("DataType.typeCode")) {
				for (Element tc : children(property)) {
					List<Element> codes = "XMI.CorbaTypeCode".equals(tc.getTagName()) ? children(tc) : Collections.singletonList(tc);
					return codes.isEmpty() ? null : codes.get(0);
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the element by one of the new name with the same attributes and the children other
	 * than the type code.
	 */
	private static Element rename(Document document, Element element, String newName) {
		Element renamed = document.createElement(newName);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			renamed.setAttribute(attr.getName(), attr.getValue());
		}
		for (Element child : children(element)) {
			if (!child.getTagName().endsWith("DataType.typeCode")) {
				renamed.appendChild(child);
			}
		}
		element.getParentNode().replaceChild(renamed, element);
		return renamed;
	}

	private static String prefix(Element e) {
		int colon = e.getTagName().indexOf(':');
		return colon < 0 ? "" : e.getTagName().substring(0, colon + 1);
	}

	private static String localName(Element e) {
		return e.getTagName().substring(e.getTagName().indexOf(':') + 1);
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/**
	 * @return all elements below the element, in document order
	 */
	private static List<Element> descendants(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	@Override
	public String getModelName() {
		return _modelName;
	}

	@Override
	public String getModelVersion() {
		return _modelVersion;
	}

	@Override
	public String getMetaModelName() {
		return _metaModelName;
	}

	@Override
	public String getMetaModelVersion() {
		return _metaModelVersion;
	}
}
