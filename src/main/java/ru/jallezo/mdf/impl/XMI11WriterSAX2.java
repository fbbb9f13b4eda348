package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefStruct;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.xmi.writers.XMLWriter;

/**
 * Writes a repository as an XMI 1.1 document, base class of the generated writers. Every root of
 * the repository becomes an element named by the MOF name of its class, in the first namespace of
 * {@link #forceNSInfo()}, with the attributes:
 * <ul>
 * <li><code>xmi.id</code> (the XMI id of the object) and <code>xmi.uuid</code>,</li>
 * <li>the single-valued data attributes of {@link #getAttributes(MDFObject)}, by short name,</li>
 * <li>the non-composite relations as space separated <code>xmi.id</code>s of the targets.</li>
 * </ul>
 * Multi-valued data attributes become a property element <code>Class.feature</code> with one
 * <code>XMI.field</code> per value, structures a property element with their fields (through the
 * <code>processStruct</code> of the subclass for the structure type), and the children of composite
 * relations are written nested in a property element. {@link XMI11ReaderSAX2} reads the document.
 */
public abstract class XMI11WriterSAX2 extends XMIWriter {

	private static final String XMI_FIELD = "XMI.field";

	/**
	 * The repository written; set by the repository or by {@link #write(MDFOutermostPackage, OutputStream)}.
	 */
	public MDFOutermostPackageImpl repository;

	/**
	 * The output while writing.
	 */
	protected XMLWriter _writer;

	private final Map<Object, String> _ids = new IdentityHashMap<Object, String>();

	private String _prefix;

	private String _uri;

	private int _nextId;

	/** Classes already reported for giving no feature infos. */
	private final Set<String> _classesWithoutInfos = new HashSet<String>();

	// ------------------------------------------------------------------
	// hooks of the generated writers
	// ------------------------------------------------------------------

	/**
	 * @return the XMI literal of an enumeration value of the metamodel
	 */
	public abstract String getValueForEnum(Object val);

	public abstract void collectAttributes(MDFObject me, AttributesImpl xe) throws SAXException;

	public abstract void processContentAsElements(MDFObject me) throws SAXException;

	public abstract void processAssociations() throws SAXException;

	public abstract void getElementName(Class cls, String[] vals);

	/**
	 * @return the objects the linked-with attributes of the object refer to, by attribute name
	 */
	public abstract Map<String, MDFObject> getLinkedWithAttributeValues(MDFObject me, boolean includeEmpty);

	/**
	 * @return the rich text attribute values of the object, by attribute name
	 */
	public abstract Map<String, MDFRichText> getMDFRichTextAttributes(MDFObject me, boolean includeEmptyAttributes) throws SAXException;

	/**
	 * @return the prefix/URI pairs of the namespaces of the metamodel
	 */
	public abstract String[][] forceNSInfo();

	/**
	 * The data-typed attribute values of the object as strings, keyed by the qualified attribute
	 * name (<code>Class.attribute</code>). The generated writers add the attributes of their
	 * metamodel to the map of this method.
	 */
	public Map getAttributes(MDFObject me) throws SAXException {
		return new HashMap();
	}

	// ------------------------------------------------------------------
	// writing
	// ------------------------------------------------------------------

	@Override
	public void write(MDFOutermostPackage outermostPackage, OutputStream os) throws IOException {
		repository = (MDFOutermostPackageImpl) outermostPackage;
		_writer = new XMLWriter(os);
		_ids.clear();
		_nextId = 0;
		String[][] namespaces = forceNSInfo();
		_prefix = namespaces.length > 0 ? namespaces[0][0] : null;
		_uri = namespaces.length > 0 ? namespaces[0][1] : "";
		try {
			_writer.startDocument();
			AttributesImpl xmi = new AttributesImpl();
			xmi.addAttribute("", "", "xmi.version", "CDATA", "1.1");
			for (String[] ns : namespaces) {
				xmi.addAttribute("", "", "xmlns:" + ns[0], "CDATA", ns[1]);
			}
			_writer.startElement("XMI", xmi);
			_writer.startElement("XMI.header", null);
			_writer.startElement("XMI.documentation", null);
			_writer.startElement("XMI.exporter", null);
			_writer.characters("MDF");
			_writer.endElement("XMI.exporter");
			_writer.endElement("XMI.documentation");
			_writer.endElement("XMI.header");
			_writer.startElement("XMI.content", null);
			for (MDFObject root : outermostPackage.getRoots()) {
				writeObject(root);
			}
			_writer.endElement("XMI.content");
			_writer.endElement("XMI");
			_writer.endDocument();
		} catch (SAXException e) {
			throw new IOException("can't write XMI", e);
		} finally {
			_ids.clear();
		}
	}

	/**
	 * Writes the element of one object with its attributes, references, structures and children.
	 */
	protected void writeObject(MDFObject me) throws SAXException {
		MDFClass cls = me.mdfGetClass();
		String className = cls.mdfGetMofName();
		AttributesImpl attrs = new AttributesImpl();
		addAttribute(attrs, "xmi.id", getXmiId(me));
		addAttribute(attrs, "xmi.uuid", me.getUUID());

		Map<String, Collection<?>> multiValued = new HashMap<String, Collection<?>>();
		for (Object o : getAttributes(me).entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			String name = shortName((String) entry.getKey());
			Object value = getValue(me, name);
			if (value instanceof Collection) {
				multiValued.put(name, (Collection<?>) value);
			} else {
				addAttribute(attrs, name, (String) entry.getValue());
			}
		}

		Map<String, Object> structs = new HashMap<String, Object>();
		for (MDFAttributeInfo attributeInfo : attributeInfos(cls)) {
			Object value = getValue(me, attributeInfo.getName());
			if (value instanceof RefStruct) {
				structs.put(attributeInfo.getName(), value);
			}
		}

		Map<String, Object> children = new HashMap<String, Object>();
		for (MDFRelationInfo relationInfo : relationInfos(cls)) {
			if (relationInfo.isToTargetIsComposite()) {
				continue; // the owner: given by the nesting
			}
			Object value = getValue(me, relationInfo.getName());
			if (relationInfo.isToSourceIsComposite()) {
				children.put(relationInfo.getName(), value);
			} else {
				StringBuilder idrefs = new StringBuilder();
				for (Object target : asCollection(value)) {
					if (target instanceof MDFObject) {
						idrefs.append(idrefs.length() > 0 ? " " : "").append(getXmiId(target));
					}
				}
				if (idrefs.length() > 0) {
					addAttribute(attrs, relationInfo.getName(), idrefs.toString());
				}
			}
		}

		String qName = qualify(className);
		_writer.startElement(qName, attrs);
		for (Map.Entry<String, Collection<?>> entry : multiValued.entrySet()) {
			String property = qualify(className + "." + entry.getKey());
			_writer.startElement(property, null);
			for (Object value : entry.getValue()) {
				processField(value);
			}
			_writer.endElement(property);
		}
		for (Map.Entry<String, Object> entry : structs.entrySet()) {
			processStructValue(className + "." + entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, Object> entry : children.entrySet()) {
			Collection<?> values = asCollection(entry.getValue());
			if (values.isEmpty()) {
				continue;
			}
			String property = qualify(className + "." + entry.getKey());
			_writer.startElement(property, null);
			for (Object child : values) {
				if (child instanceof MDFObject) {
					writeObject((MDFObject) child);
				}
			}
			_writer.endElement(property);
		}
		_writer.endElement(qName);
	}

	/**
	 * Writes a structure through the <code>processStruct(String, String, String, T)</code> of the
	 * subclass whose T takes the value; a structure without such method is not written.
	 */
	private void processStructValue(String localName, Object value) throws SAXException {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				Class<?>[] types = method.getParameterTypes();
				if ("processStruct".equals(method.getName()) && types.length == 4 && types[3].isInstance(value)) {
					try {
						method.setAccessible(true);
						method.invoke(this, _uri, localName, qualify(localName), value);
						return;
					} catch (InvocationTargetException e) {
						if (e.getCause() instanceof SAXException) {
							throw (SAXException) e.getCause();
						}
						throw new SAXException(e);
					} catch (IllegalAccessException e) {
						throw new SAXException(e);
					}
				}
			}
		}
		Log.warning("XMI: no processStruct for {0}, {1} not written", value.getClass().getName(), localName);
	}

	/**
	 * Starts the property element of a structure.
	 */
	protected void createStartFieldElement(String uri, String localName, String qName) throws SAXException {
		_writer.startElement(qName, null);
	}

	/**
	 * Writes one field of a structure (or one value of a multi-valued attribute).
	 */
	protected void processField(Object value) throws SAXException {
		_writer.startElement(XMI_FIELD, null);
		String text = getStringValue(value);
		if (text != null) {
			_writer.characters(text);
		}
		_writer.endElement(XMI_FIELD);
	}

	/**
	 * Ends the property element of a structure.
	 */
	protected void createEndFieldElement(String uri, String localName, String qName) throws SAXException {
		_writer.endElement(qName);
	}

	/**
	 * The XMI text of a value: the literal of {@link #getValueForEnum(Object)} for enumeration
	 * values, the plain text of rich texts, dates as {@link MDFObjectUtil#convertToString(Date)},
	 * collections as their space separated values; null for null.
	 */
	public String getStringValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof RefEnum) {
			try {
				return getValueForEnum(value);
			} catch (RuntimeException e) {
				return value.toString();
			}
		}
		if (value instanceof MDFRichText) {
			// the expression form (identity and plain text), as MDFXMIWriter writes it
			return value.toString();
		}
		if (value instanceof Date) {
			return MDFObjectUtil.convertToString((Date) value);
		}
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder();
			for (Object item : (Collection<?>) value) {
				String text = getStringValue(item);
				if (text != null) {
					sb.append(sb.length() > 0 ? " " : "").append(text);
				}
			}
			return sb.toString();
		}
		return value.toString();
	}

	/**
	 * @return the id of the object in the document: its XMI id, else its UUID, else a new one
	 */
	protected String getXmiId(Object object) {
		String id = _ids.get(object);
		if (id == null) {
			MDFObject mdfObject = (MDFObject) object;
			id = mdfObject.getXMIID();
			if (id == null || id.isEmpty()) {
				id = mdfObject.getUUID();
			}
			if (id == null || id.isEmpty()) {
				id = "a" + (++_nextId);
			}
			_ids.put(object, id);
		}
		return id;
	}

	/**
	 * @return the attribute infos of the class; none when the class gives no infos
	 */
	private MDFAttributeInfo[] attributeInfos(MDFClass cls) {
		try {
			return cls.mdfGetAttributeInfos();
		} catch (UnsupportedOperationException e) {
			if (_classesWithoutInfos.add(cls.mdfGetMofName() + ".attributes")) {
				Log.warning("XMI: {0} gives no attribute infos, its structures are not written", cls.mdfGetMofName());
			}
			return new MDFAttributeInfo[0];
		}
	}

	/**
	 * @return the relation infos of the class; none when the class gives no infos
	 */
	private MDFRelationInfo[] relationInfos(MDFClass cls) {
		try {
			return cls.mdfGetRelationInfos();
		} catch (UnsupportedOperationException e) {
			if (_classesWithoutInfos.add(cls.mdfGetMofName() + ".relations")) {
				Log.warning("XMI: {0} gives no relation infos, its references and children are not written", cls.mdfGetMofName());
			}
			return new MDFRelationInfo[0];
		}
	}

	private String qualify(String localName) {
		return _prefix == null ? localName : _prefix + ":" + localName;
	}

	private static String shortName(String qualifiedName) {
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	private static void addAttribute(AttributesImpl attrs, String name, String value) {
		if (value != null) {
			attrs.addAttribute("", name, name, "CDATA", value);
		}
	}

	/**
	 * @return the value of the feature, or null when the object can't give it
	 */
	private static Object getValue(MDFObject me, String feature) {
		try {
			return me.mdfGetValue(feature);
		} catch (RuntimeException e) {
			Log.logException("XMI: can't read " + feature, e);
			return null;
		}
	}

	private static Collection<?> asCollection(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		}
		return Collections.singletonList(value);
	}
}
