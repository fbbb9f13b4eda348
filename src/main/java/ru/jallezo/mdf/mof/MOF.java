package ru.jallezo.mdf.mof;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;

/**
 * Navigation helpers over a metamodel held in the MOF model repository.
 */
public final class MOF {

	private MOF() {
	}

	/**
	 * The attributes the class declares in its contents, in content order; with inherited, those of
	 * all its supertypes first.
	 */
	public static Collection getAttributes(MofClass cls, boolean inherited) {
		List result = new ArrayList();
		for (Classifier c : classifiers(cls, inherited)) {
			for (Object o : c.getContents()) {
				if (o instanceof Attribute) {
					result.add(o);
				}
			}
		}
		return result;
	}

	/**
	 * The association ends whose type is the class; with inherited, also those typed by one of its
	 * supertypes.
	 */
	public static Collection getAttachedEnds(MofClass cls, boolean inherited) {
		List result = new ArrayList();
		for (Classifier c : classifiers(cls, inherited)) {
			for (Object o : c.getTypedElements()) {
				if (o instanceof AssociationEnd) {
					result.add(o);
				}
			}
		}
		return result;
	}

	/**
	 * The two ends of the association, in content order.
	 */
	public static AssociationEnd[] getAssociationEnds(Association a) {
		AssociationEnd[] ends = new AssociationEnd[2];
		int i = 0;
		for (Object o : a.getContents()) {
			if (o instanceof AssociationEnd && i < 2) {
				ends[i++] = (AssociationEnd) o;
			}
		}
		return ends;
	}

	public static boolean isOrdered(AssociationEnd end) {
		return end.getMultiplicity().isOrdered();
	}

	private static List<Classifier> classifiers(MofClass cls, boolean inherited) {
		List<Classifier> result = new ArrayList<Classifier>();
		if (inherited) {
			for (Object s : ((GeneralizableElement) cls).allSupertypes()) {
				result.add(0, (Classifier) s);
			}
		}
		result.add(cls);
		return result;
	}
}
