/*
 * Supplies class-specific import data to the shared import visitor: fixed imports of the MDF
 * runtime and rxjs, the names of the class and its supertypes, and the types of its references.
 * Names are collected as map keys, so repeats collapse into one entry; in the inherited map the
 * boolean is true only for the extended supertype's Impl name.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Classifier;
import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;

public class ClassImportVisitor extends AbstractImportVisitor {
	
	/**
	 * Build the default imports used by all classes
	 * 
	 * @param mofClass
	 *            the {@link MofClass} being generated
	 * @return the default import statements
	 */
	@Override
	protected String getDefaultImports(MofClass mofClass) {
		// Every class gets these imports regardless of its features, each line ending in the
		// platform line separator.
		StringBuilder builder = new StringBuilder();
		builder.append("import { MDFObject } from 'mdf/mdf-object'").append(CR);
		builder.append("import { MDFObjectProxy } from 'mdf/mdf-object-proxy'").append(CR);
		builder.append("import { MDFObjectImpl } from 'mdf/impl/mdf-object-impl'").append(CR);
		builder.append("import { MDFElement } from 'mdf/mdf-element'").append(CR);
		builder.append("import { MDFList } from 'mdf/mdf-list'").append(CR);
		builder.append("import { MDFAttributeInfo } from 'mdf/feature/mdf-attribute-info'").append(CR);
		builder.append("import { MDFRelationInfo } from 'mdf/feature/mdf-relation-info'").append(CR);
		builder.append("import { OutermostPackage } from 'mdf/outermost-package'").append(CR);
		builder.append("import { Observable } from 'rxjs/Rx'").append(CR);
		return builder.toString();
	}

	@Override
	protected Map<String, Boolean> collectInheritedTypes(MofClass mofClass) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		// The class's own interface is included with false. For C with supertypes A and B the map
		// is C=false, AImpl=true, B=false, matching the clause from ClassExtendsVisitor.
		result.put(mofClass.getName(), false);

		List<MofClass> supertypes = mofClass.getSupertypes();
		boolean isFirstType = true;
		for (MofClass superMofClass : supertypes) {
			if (isFirstType) {
				result.put(superMofClass.getName() + "Impl", true);
				isFirstType = false;
			} else {
				result.put(superMofClass.getName(), false);
			}
		}

		return result;
	}
	
	/**
	 * Import the types required by the references of this {@link MofClass}
	 * 
	 * @param mofClass
	 *            the {@link MofClass} being generated
	 */
	@Override
	protected Map<String, Boolean> importRequiredReferenceTypes(MofClass mofClass) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		Set<Feature> featuresToImplement = getFeatures(mofClass);
		for (Feature feature : featuresToImplement) {
			if (feature instanceof MOFReferenceImpl) {
				// Each reference's type is cast to MofClass, so a reference typed by another
				// classifier kind throws ClassCastException; a self-reference adds the class's own
				// name too.
				Classifier type = ((MOFReferenceImpl)feature).getType();
				result.put(((MofClass) type).getName(), false);
				if (!mofClass.getName().equals(((MofClass) type).getName())) {
				}
			}
		}
		return result;
	}

	@Override
	protected String getImportPathPrefix(boolean isImplementation) {
		// Implementation imports get no prefix, and all others get "../".
		return isImplementation
			? ""
			: "../";
	}

	/**
	 * Returns the relative path to the root folder
	 */
	@Override
	protected String getRootPath() {
		return "./../../../";
	}

	@Override
	protected Set<Feature> getFeatures(MofClass mofClass) {
		return TsGeneratorUtil.getFeaturesToImplement(mofClass, false, true);
	}	

}
