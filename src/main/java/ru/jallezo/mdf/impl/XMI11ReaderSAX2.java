package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.impl.xmi.XMIState;
import ru.jallezo.mdf.impl.xmi.XMIState.Kind;

/**
 * Reads an XMI 1.1 document into a repository through SAX, base class of the generated readers,
 * which answer the class, struct, enumeration and reference lookups of their metamodel.
 * <ul>
 * <li>An element in XMI.content, or in a property element, whose name (without namespace prefix)
 * names a class creates an object ({@link #createMDFObject(String, String)}); its
 * <code>xmi.id</code> and <code>xmi.uuid</code> become the object's ids.</li>
 * <li>Its XML attributes set the data attributes of the same name, converted by the feature type
 * (enumeration literals through {@link #getEnumValue(Class, String)}); references given as
 * attributes are linked through {@link #referenceSetting(MDFObject, Attributes)} after the
 * document.</li>
 * <li>A property element <code>Class.feature</code> holds nested objects (composition: added to the
 * feature), references (<code>xmi.idref</code> or <code>href</code> with the id after '#'),
 * <code>XMI.field</code>/<code>XMI.any</code> values (structures through
 * {@link #getStructObject(Class, List)}, else the values of a multi-valued attribute) or the text of
 * a data value.</li>
 * </ul>
 * XMI.header, XMI.extension and elements of unknown classes are skipped.
 */
public abstract class XMI11ReaderSAX2 extends XMIReader {

	/** Collection kinds of {@link #getCollectionKind(Class, String)}. */
	public static final int REF_KIND = 0;
	public static final int SET_KIND = 1;
	public static final int LIST_KIND = 2;
	public static final int COLLECTION_KIND = 3;

	/**
	 * The repository read into; set by the repository or by the read methods.
	 */
	public MDFOutermostPackageImpl repository;

	private final Map<String, Class<? extends RefObject>> _localName2Class = new HashMap<String, Class<? extends RefObject>>();

	private Map<String, MDFObject> _idToObject;

	private List<DeferredLink> _deferredLinks;

	private List<MDFObject> _topLevelObjects;

	/** The references {@link #referenceSetting(MDFObject, Attributes)} took of the current element. */
	private final Set<String> _referenceNames = new HashSet<String>();

	// ------------------------------------------------------------------
	// hooks of the generated readers
	// ------------------------------------------------------------------

	/**
	 * @return the association interface of a link element, or null
	 */
	public abstract Class getAssociationClass(String uri, String name);

	public abstract boolean processAssociationAttributes(Attributes attrs, Class cl);

	/**
	 * Creates the object for an element of the class named <code>localName</code>.
	 */
	public abstract MDFObject createMDFObject(String uri, String localName);

	/**
	 * Defers the linking of the references of the object given as XML attributes, through
	 * {@link #deferLinkingRef(MDFObject, Attributes, String)} and its siblings.
	 */
	public abstract void referenceSetting(MDFObject e, Attributes attrs);

	public abstract void processElementAttributes(MDFObject e, Attributes attrs);

	public abstract void attributeSetting(MDFObject e, Attributes attrs);

	/**
	 * @return one of REF_KIND, SET_KIND, LIST_KIND, COLLECTION_KIND for an end of an association
	 */
	public abstract int getCollectionKind(Class e, String name);

	public abstract void createStateByName(String uri, String name, Attributes attrs);

	/**
	 * @return the structure of the type built from the field values
	 */
	public abstract MDFStruct getStructObject(Class cl, List fields);

	/**
	 * @return the literal of the enumeration type, or null
	 */
	public abstract Object getEnumValue(Class cl, String enumValue);

	public abstract Class<? extends MDFObject> internalGetClass4LocalName(String className);

	public abstract Class<? extends MDFClass> internalGetClassClass4LocalName(String className);

	public abstract void throwAmbiguousClassNameException(String[] classNameSplit);

	public abstract String internalGetQualifiedName(String nsURI, String shortName);

	public abstract Class<? extends MDFClass> internalGetClassClass(String nsURI, String shortName);

	public abstract Class<? extends MDFObject> internalGetClass(String nsURI, String shortName);

	// ------------------------------------------------------------------
	// class lookups
	// ------------------------------------------------------------------

	@Override
	public Class<? extends RefObject> getClass4LocalName(String localName) {
		if (!_localName2Class.containsKey(localName)) {
			_localName2Class.put(localName, internalGetClass4LocalName(localName));
		}
		return _localName2Class.get(localName);
	}

	@Override
	public Class<? extends MDFClass> getClassClass4LocalName(String localName) {
		return internalGetClassClass4LocalName(localName);
	}

	/**
	 * @return the classes of the local names looked up so far
	 */
	@Override
	public Map getLocalName2Class() {
		return Collections.unmodifiableMap(_localName2Class);
	}

	@Override
	public String getQualifiedName(String namespaceURI, String localName) {
		return internalGetQualifiedName(namespaceURI, localName);
	}

	@Override
	public Class<? extends MDFClass> getClassClass(String namespaceURI, String localName) {
		return internalGetClassClass(namespaceURI, localName);
	}

	@Override
	public Class<? extends MDFObject> getClass(String namespaceURI, String localName) {
		return internalGetClass(namespaceURI, localName);
	}

	// ------------------------------------------------------------------
	// reading
	// ------------------------------------------------------------------

	@Override
	public void read(MDFOutermostPackage outermostPackage, String url) {
		try (InputStream is = openStream(url)) {
			read(outermostPackage, is);
		} catch (IOException e) {
			throw new RuntimeException("can't read XMI from " + url, e);
		}
	}

	@Override
	public void read(MDFOutermostPackage outermostPackage, InputStream is) {
		repository = (MDFOutermostPackageImpl) outermostPackage;
		parse(is);
	}

	/**
	 * Reads into the repository of the extent.
	 *
	 * @return the top level objects of the document
	 */
	@Override
	public Collection read(InputStream input, RefPackage extent) {
		if (extent instanceof MDFOutermostPackageImpl) {
			repository = (MDFOutermostPackageImpl) extent;
		} else {
			repository = (MDFOutermostPackageImpl) ((MDFBaseObject) extent).mdfGetOutermostPackage();
		}
		return parse(input);
	}

	private static InputStream openStream(String url) throws IOException {
		try {
			return new URL(url).openStream();
		} catch (MalformedURLException e) {
			return new FileInputStream(url);
		}
	}

	private List<MDFObject> parse(InputStream is) {
		_idToObject = new HashMap<String, MDFObject>();
		_deferredLinks = new ArrayList<DeferredLink>();
		_topLevelObjects = new ArrayList<MDFObject>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(is, new Handler());
			resolveDeferredLinks();
			return _topLevelObjects;
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new RuntimeException("can't read XMI: " + e.getMessage(), e);
		} finally {
			_idToObject = null;
			_deferredLinks = null;
		}
	}

	/**
	 * Links the object with the objects whose ids the XML attribute <code>referenceName</code>
	 * gives, as a single-valued reference, after the document is read.
	 */
	protected void deferLinkingRef(MDFObject e, Attributes attrs, String referenceName) {
		deferLinking(e, attrs, referenceName, REF_KIND);
	}

	/**
	 * As {@link #deferLinkingRef(MDFObject, Attributes, String)} for an ordered reference: the
	 * targets are added to the list in the order of the ids.
	 */
	protected void deferLinkingList(MDFObject e, Attributes attrs, String referenceName) {
		deferLinking(e, attrs, referenceName, LIST_KIND);
	}

	/**
	 * As {@link #deferLinkingRef(MDFObject, Attributes, String)} for an unordered reference.
	 */
	protected void deferLinkingSet(MDFObject e, Attributes attrs, String referenceName) {
		deferLinking(e, attrs, referenceName, SET_KIND);
	}

	private void deferLinking(MDFObject e, Attributes attrs, String referenceName, int kind) {
		_referenceNames.add(referenceName);
		String ids = attrs.getValue(referenceName);
		if (ids != null && ids.trim().length() > 0) {
			_deferredLinks.add(new DeferredLink(e, referenceName, ids, kind));
		}
	}

	private void resolveDeferredLinks() {
		for (DeferredLink link : _deferredLinks) {
			for (String id : link._ids.trim().split("\\s+")) {
				MDFObject target = resolveId(id);
				if (target == null) {
					Log.warning("XMI: unresolved reference {0} of {1}", id, link._feature);
					continue;
				}
				if (link._kind == REF_KIND) {
					link._source.mdfSetValue(link._feature, target);
				} else {
					addToFeature(link._source, link._feature, target);
				}
			}
		}
	}

	private MDFObject resolveId(String id) {
		int hash = id.indexOf('#');
		if (hash >= 0) {
			id = id.substring(hash + 1);
		}
		MDFObject target = _idToObject.get(id);
		if (target == null) {
			target = repository.getElementByXmiId(id);
		}
		if (target == null) {
			target = repository.getElementByUUID(id);
		}
		return target;
	}

	/**
	 * Adds the value to a multi-valued feature (once), or sets a single-valued one.
	 */
	private static void addToFeature(MDFObject owner, String feature, Object value) {
		Object current = owner.mdfGetValue(feature);
		if (current instanceof Collection) {
			Collection collection = (Collection) current;
			if (!collection.contains(value)) {
				collection.add(value);
			}
		} else {
			owner.mdfSetValue(feature, value);
		}
	}

	/**
	 * Adds a value to a multi-valued data attribute, or sets a single-valued one.
	 */
	private static void addDataValue(MDFObject owner, String feature, Object value) {
		Object current = owner.mdfGetValue(feature);
		if (current instanceof Collection) {
			((Collection) current).add(value);
		} else {
			owner.mdfSetValue(feature, value);
		}
	}

	/**
	 * Creates the object of an element and sets its ids and data attributes.
	 */
	private MDFObject createObject(String uri, String localName, Attributes attrs) {
		MDFObject object = createMDFObject(uri, localName);
		String id = attrs.getValue("xmi.id");
		if (id != null) {
			_idToObject.put(id, object);
		}
		if (object instanceof MDFObjectImpl) {
			MDFObjectImpl impl = (MDFObjectImpl) object;
			String uuid = attrs.getValue("xmi.uuid");
			try {
				if (uuid != null && !uuid.equals(impl.getUUID())) {
					impl.mdfInternalSetUUID(uuid);
				}
				if (id != null && !id.equals(impl.getXMIID())) {
					impl.mdfInternalSetXmiId(id);
				}
			} catch (RuntimeException e) {
				Log.warning("XMI: ids {0}/{1} not taken: {2}", id, uuid, e.getMessage());
			}
		}
		_referenceNames.clear();
		referenceSetting(object, attrs);
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.getQName(i);
			if (name.startsWith("xmi.") || name.startsWith("xmlns") || _referenceNames.contains(name) || isReference(object, name)) {
				continue;
			}
			try {
				setDataValue(object, name, attrs.getValue(i));
			} catch (RuntimeException e) {
				Log.warning("XMI: attribute {0}=\"{1}\" of {2} not set: {3}", name, attrs.getValue(i), localName, e.toString());
			}
		}
		return object;
	}

	private static boolean isReference(MDFObject object, String feature) {
		try {
			MDFFeatureInfo info = object.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(feature);
			if (info != null) {
				return info instanceof MDFRelationInfo;
			}
		} catch (RuntimeException e) {
			// no feature infos: decide by type
		}
		Class<?> type = featureType(object, feature);
		return type != null && RefBaseObject.class.isAssignableFrom(type);
	}

	private static Class<?> featureType(MDFObject object, String feature) {
		try {
			Class<?> type = object.mdfGetFeatureType(feature);
			return Collection.class.isAssignableFrom(type) ? object.mdfGetFeatureElementType(feature) : type;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Sets a data attribute from its XMI text; the text of a multi-valued attribute holds the
	 * values separated by white space.
	 */
	private void setDataValue(MDFObject object, String feature, String text) {
		Class<?> type = featureType(object, feature);
		Object current = object.mdfGetValue(feature);
		if (current instanceof Collection) {
			// MDFXMIWriter writes a list as its toString, "[a, b]"; otherwise the values are separated by blanks
			String trimmed = text.trim();
			boolean listForm = trimmed.startsWith("[") && trimmed.endsWith("]");
			for (String token : listForm ? trimmed.substring(1, trimmed.length() - 1).split(", ") : trimmed.split("\\s+")) {
				if (token.length() > 0) {
					((Collection) current).add(convert(type, token));
				}
			}
		} else {
			object.mdfSetValue(feature, convert(type, text));
		}
	}

	/**
	 * Converts an XMI text to a value of the Java type of a feature.
	 */
	protected Object convert(Class<?> type, String text) {
		if (type == null || type == String.class || type == Object.class || Collection.class.isAssignableFrom(type)) {
			return text;
		}
		String value = text.trim();
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value);
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(value);
		}
		if (type == Short.class || type == short.class) {
			return Short.valueOf(value);
		}
		if (type == Byte.class || type == byte.class) {
			return Byte.valueOf(value);
		}
		if (type == Float.class || type == float.class) {
			return Float.valueOf(value);
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(value);
		}
		if (type == BigInteger.class) {
			return new BigInteger(value);
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(value);
		}
		if (SimpleDate.class.isAssignableFrom(type)) {
			return SimpleDate.create(value);
		}
		if (Date.class.isAssignableFrom(type)) {
			return MDFObjectUtil.convertToDate(value);
		}
		if (MDFRichText.class.isAssignableFrom(type)) {
			// the expression form the writers write; a plain text becomes a new rich text
			return MDFInputOutputUtils.convertExpressionToRichText(text);
		}
		if (RefEnum.class.isAssignableFrom(type) || type.isEnum()) {
			Object literal = getEnumValue(type, value);
			if (literal == null && type.isEnum()) {
				for (Object constant : type.getEnumConstants()) {
					if (constant.toString().equals(value) || ((Enum<?>) constant).name().equals(value)) {
						return constant;
					}
				}
			}
			return literal;
		}
		return text;
	}

	private void finishProperty(XMIState state) {
		if (state.hasElements()) {
			return;
		}
		MDFObject owner = state.getObject();
		String feature = state.getFeature();
		List<String> values = state.getValues();
		Class<?> type = featureType(owner, feature);
		try {
			if (!values.isEmpty()) {
				if (type != null && RefStruct.class.isAssignableFrom(type)) {
					owner.mdfSetValue(feature, getStructObject(type, values));
				} else {
					for (String value : values) {
						addDataValue(owner, feature, convert(type, value));
					}
				}
			} else if (state.getText().trim().length() > 0) {
				// one value of the feature; a multi-valued one may stand in several elements
				addDataValue(owner, feature, convert(type, state.getText().trim()));
			}
		} catch (RuntimeException e) {
			Log.warning("XMI: feature {0} not set: {1}", feature, e.toString());
		}
	}

	private static String localPart(String qName) {
		return qName.substring(qName.indexOf(':') + 1);
	}

	/**
	 * A reference to resolve after the document.
	 */
	private static final class DeferredLink {
		final MDFObject _source;
		final String _feature;
		final String _ids;
		final int _kind;

		DeferredLink(MDFObject source, String feature, String ids, int kind) {
			_source = source;
			_feature = feature;
			_ids = ids;
			_kind = kind;
		}
	}

	/**
	 * The SAX events of the document.
	 */
	private final class Handler extends DefaultHandler {

		private final Deque<XMIState> _states = new ArrayDeque<XMIState>();

		private final Map<String, String> _prefix2uri = new HashMap<String, String>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			for (int i = 0; i < attrs.getLength(); i++) {
				if (attrs.getQName(i).startsWith("xmlns:")) {
					_prefix2uri.put(attrs.getQName(i).substring(6), attrs.getValue(i));
				}
			}
			String name = localPart(qName);
			XMIState top = _states.peek();
			if (top == null) {
				_states.push(new XMIState(Kind.CONTENT, null, null));
				return;
			}
			switch (top.getKind()) {
			case CONTENT:
				if (name.startsWith("XMI")) {
					_states.push(new XMIState("XMI.content".equals(name) ? Kind.CONTENT : Kind.SKIP, null, null));
				} else {
					MDFObject object = startObject(qName, attrs);
					if (object != null) {
						_topLevelObjects.add(object);
					}
				}
				break;
			case OBJECT:
				if (!name.startsWith("XMI") && name.indexOf('.') > 0) {
					_states.push(new XMIState(Kind.PROPERTY, top.getObject(), name.substring(name.lastIndexOf('.') + 1)));
				} else {
					_states.push(new XMIState(Kind.SKIP, null, null));
				}
				break;
			case PROPERTY:
				if ("XMI.field".equals(name) || "XMI.any".equals(name)) {
					_states.push(new XMIState(Kind.VALUE, top.getObject(), top.getFeature()));
				} else if (name.startsWith("XMI")) {
					_states.push(new XMIState(Kind.SKIP, null, null));
				} else {
					top.setHasElements();
					String idref = attrs.getValue("xmi.idref");
					if (idref == null) {
						idref = attrs.getValue("href");
					}
					if (idref != null) {
						Object current = top.getObject().mdfGetValue(top.getFeature());
						_deferredLinks.add(new DeferredLink(top.getObject(), top.getFeature(), idref, current instanceof Collection ? COLLECTION_KIND : REF_KIND));
						_states.push(new XMIState(Kind.REFERENCE, null, null));
					} else {
						MDFObject child = startObject(qName, attrs);
						if (child != null) {
							addToFeature(top.getObject(), top.getFeature(), child);
						}
					}
				}
				break;
			default:
				_states.push(new XMIState(Kind.SKIP, null, null));
			}
		}

		/**
		 * Creates the object of the element and opens its state; an element of an unknown class is
		 * skipped.
		 *
		 * @return the object, or null
		 */
		private MDFObject startObject(String qName, Attributes attrs) {
			String name = localPart(qName);
			int colon = qName.indexOf(':');
			String uri = colon > 0 ? _prefix2uri.get(qName.substring(0, colon)) : null;
			if (getClass4LocalName(name) == null) {
				Log.warning("XMI: element {0} of no known class skipped", qName);
				_states.push(new XMIState(Kind.SKIP, null, null));
				return null;
			}
			MDFObject object = createObject(uri == null ? "" : uri, name, attrs);
			_states.push(new XMIState(Kind.OBJECT, object, null));
			return object;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			XMIState top = _states.peek();
			if (top != null && (top.getKind() == Kind.VALUE || top.getKind() == Kind.PROPERTY)) {
				top.appendText(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			XMIState state = _states.pop();
			if (state.getKind() == Kind.VALUE) {
				_states.peek().addValue(state.getText().trim());
			} else if (state.getKind() == Kind.PROPERTY) {
				finishProperty(state);
			}
		}
	}
}
