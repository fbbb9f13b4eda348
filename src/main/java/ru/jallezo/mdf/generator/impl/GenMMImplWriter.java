/*
 * Base class for the implementation generators, adding to GenMMInterfaceWriter helpers that query
 * the model through association metaobjects taken from an element's outermost package. The helpers
 * find the typed elements of a classifier, the single reference over an association end, and the
 * attributes or references a class directly contains.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public class GenMMImplWriter extends GenMMInterfaceWriter {
	
	public GenMMImplWriter(GenMM generator,  String pkg, String file, JMIUtil jmi) throws IOException {
		super(generator, pkg, file, jmi);
	}
	
	/**
	 * Looks up the IsOfType association and copies its typed elements into a TreeSet ordered by
	 * ModelElementComparator, giving a fixed iteration order; elements the comparator treats as
	 * equal are kept once.
	 */
	public static Collection elementsByType (Classifier c) {
		IsOfType isOfType = (IsOfType) ((MDFObject)c).mdfGetOutermostPackage().getMetaObject(IsOfType.class);
		Set result = new TreeSet (new ModelElementComparator()); 
		result.addAll(isOfType.getTypedElements(c));
		return result;
	}
	
	/**
	 * Returns null when no reference refers to the end and the reference when exactly one does.
	 * When several do, it throws, listing each as container.name:type.
	 */
	public Reference referenceTo(AssociationEnd oe) {
		RefersTo refersTo = (RefersTo) ((MDFObject)oe).mdfGetOutermostPackage().getMetaObject(RefersTo.class);
		
		Collection c = refersTo.getReferent(oe);
		if (c.size() > 1) {
			StringBuffer sb = new StringBuffer();
			for (Iterator i = c.iterator(); i.hasNext(); ) {
				Reference r = (Reference) i.next();
				sb.append(
					" " + 
					getName(r.getContainer()) + "." + getName(r) 
					+ ":" + getName(r.getType())
				);
			}
			throw new RuntimeException ("Too many references. The program need redesign to handle this model. " + sb);
		}
		else if (c.size() == 1) {
			return (Reference) c.iterator().next();
		}
		
		return null;
	}
	
	/**
	 * Collects only the Attribute instances directly in cl's contents, in content order. Returns
	 * null rather than an empty list when there are none, so callers must null-check.
	 */
	protected List<Attribute> isClassAttributeNotEmpty (MofClass cl){
		List<Attribute> allAttrs = new ArrayList<Attribute>();
		for (Iterator j = cl.getContents().iterator(); j.hasNext(); ) {
			Object o = j.next();
			if (o instanceof Attribute){
				Attribute at = (Attribute) o;
				allAttrs.add(at);
			}		
		}
		if (allAttrs.size() == 0) {
			return null;
		}
		return allAttrs;
	}
	/**
	 * Same as isClassAttributeNotEmpty but for Reference contents, including the null result when
	 * there are none.
	 */
	protected List<Reference> isClassReferenceNotEmpty (MofClass cl){
		List<Reference> allRef = new ArrayList<Reference>();
		for (Iterator j = cl.getContents().iterator(); j.hasNext(); ) {
			Object o = j.next();
			if (o instanceof Reference){
				Reference at = (Reference) o;
				allRef.add(at);
			}		
		}
		if (allRef.size() == 0) {
			return null;
		}
		return allRef;
	}
	
}
