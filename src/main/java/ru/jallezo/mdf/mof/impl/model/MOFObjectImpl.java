package ru.jallezo.mdf.mof.impl.model;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.Constraint;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Namespace;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common base of the MOF model object implementations. Every link of the MOF model is held on both
 * of its ends: a single-valued end in a field, a multi-valued end in an {@link EndList}. Changing one
 * end through the public API updates the opposite end as well; the internal link methods change one
 * side only.
 */
public abstract class MOFObjectImpl extends MDFObjectImpl {

	private String _name;
	private String _annotation;
	private Namespace _container;
	private final EndList _constraint = new EndList("constrainedElement");
	private final EndList _tag = new EndList("modelElement");

	protected MOFObjectImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected MOFObjectImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public String getAnnotation() {
		return _annotation;
	}

	public void setAnnotation(String value) {
		_annotation = value;
	}

	public Namespace getContainer() {
		return _container;
	}

	public void setContainer(Namespace value) {
		_container = mofSetSingle(_container, value, "containedElement");
		mofCompositeChanged(value);
	}

	public List getTag() {
		return _tag;
	}

	/**
	 * Returns the end stored for the given association role: the linked object of a single-valued
	 * end, the live list of a multi-valued one. Unknown roles throw IllegalArgumentException.
	 */
	public Object mofGetEnd(String role) {
		switch (role) {
		case "container": return _container;
		case "constraint": return _constraint;
		case "tag": return _tag;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	/**
	 * Adds or removes the link to other on this object's side of the given role only.
	 */
	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "container": _container = mofLinkSingle(_container, other, add, "containedElement"); mofCompositeChanged(_container); break;
		case "constraint": _constraint.link(other, add); break;
		case "tag": _tag.link(other, add); break;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	/**
	 * Sets a single-valued end: unlinks this object from the old value's opposite end and links it
	 * to the new one. Returns the new value for the field.
	 */
	protected final <T> T mofSetSingle(T oldValue, T newValue, String oppositeRole) {
		if (oldValue == newValue) {
			return newValue;
		}
		if (oldValue != null) {
			((MOFObjectImpl) oldValue).mofLinkEnd(oppositeRole, this, false);
		}
		if (newValue != null) {
			((MOFObjectImpl) newValue).mofLinkEnd(oppositeRole, this, true);
		}
		return newValue;
	}

	/**
	 * One-sided update of a single-valued end. When a new value replaces an old one, the old
	 * opposite end drops this object. Returns the new value for the field.
	 */
	protected final <T> T mofLinkSingle(T current, MOFObjectImpl other, boolean add, String oppositeRole) {
		if (add) {
			if (current != null && current != other) {
				((MOFObjectImpl) current).mofLinkEnd(oppositeRole, this, false);
			}
			return (T) other;
		}
		return current == other ? null : current;
	}

	/**
	 * Keeps the element owner and the repository roots in step with a composite end: an object held
	 * by a composite is owned by it and no root, a released one is a root.
	 */
	protected final void mofCompositeChanged(Object composite) {
		_mdfElementOwner = composite;
		if (composite == null) {
			repository.addRoot(this);
		} else {
			repository.removeRoot(this);
		}
	}

	/**
	 * Replaces the content of a multi-valued feature with the given values.
	 */
	protected static void mofSetAll(List list, Object values) {
		List copy = values != null ? new ArrayList((Collection) values) : null;
		list.clear();
		if (copy != null) {
			list.addAll(copy);
		}
	}

	/**
	 * A multi-valued association end. Adding or removing an element links or unlinks the opposite
	 * end on that element.
	 */
	protected final class EndList extends AbstractList<Object> {
		private final ArrayList<Object> _items = new ArrayList<Object>();
		private final String _oppositeRole;

		protected EndList(String oppositeRole) {
			_oppositeRole = oppositeRole;
		}

		@Override
		public Object get(int index) {
			return _items.get(index);
		}

		@Override
		public int size() {
			return _items.size();
		}

		@Override
		public void add(int index, Object element) {
			if (element == null) {
				throw new NullPointerException();
			}
			if (_items.contains(element)) {
				return;
			}
			_items.add(index, element);
			((MOFObjectImpl) element).mofLinkEnd(_oppositeRole, MOFObjectImpl.this, true);
		}

		@Override
		public Object remove(int index) {
			Object element = _items.remove(index);
			((MOFObjectImpl) element).mofLinkEnd(_oppositeRole, MOFObjectImpl.this, false);
			return element;
		}

		@Override
		public Object set(int index, Object element) {
			Object old = remove(index);
			add(index, element);
			return old;
		}

		/**
		 * One-sided add or remove, used by the opposite end.
		 */
		void link(Object element, boolean add) {
			if (!add) {
				_items.remove(element);
			} else if (!_items.contains(element)) {
				_items.add(element);
			}
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "name": return getName();
		case "annotation": return getAnnotation();
		case "qualifiedName": return getQualifiedName();
		case "container": return _container;
		case "constraints": return _constraint;
		case "tag": return _tag;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "name": setName((String) value); break;
		case "annotation": setAnnotation((String) value); break;
		case "container": setContainer((Namespace) value); break;
		case "constraints": mofSetAll(_constraint, value); break;
		case "tag": mofSetAll(_tag, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "name": return String.class;
		case "annotation": return String.class;
		case "qualifiedName": return List.class;
		case "container": return Namespace.class;
		case "constraints": return List.class;
		case "tag": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "constraints": return Constraint.class;
		case "tag": return Tag.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}

	/**
	 * The name attribute of every MOF model element is "name".
	 */
	public String refGetElementName() {
		return getName();
	}

	public String mdfGetFeatureOfNameAttribute() {
		return "name";
	}

	// ****************************
	// * MOF operations
	// ****************************

	/**
	 * The names of the enclosing namespaces, outermost first, followed by this element's name.
	 */
	public List getQualifiedName() {
		List<String> names = new ArrayList<String>();
		for (ModelElement e = (ModelElement) this; e != null; e = e.getContainer()) {
			names.add(0, e.getName());
		}
		return names;
	}

	/**
	 * All direct and indirect supertypes, each once, nearest first.
	 */
	public List allSupertypes() {
		List result = new ArrayList();
		collectSupertypes((GeneralizableElement) this, result);
		return result;
	}

	private static void collectSupertypes(GeneralizableElement e, List result) {
		for (Object s : e.getSupertypes()) {
			if (!result.contains(s)) {
				result.add(s);
				collectSupertypes((GeneralizableElement) s, result);
			}
		}
	}
}
