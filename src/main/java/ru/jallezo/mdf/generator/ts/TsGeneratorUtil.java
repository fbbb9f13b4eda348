/*
 * Computes the set of features a generated type must declare. A class's own contents that are
 * features are collected, except names ending in DefaultMarker or ChangedMarker and those the
 * optional filter returns true for. For classes, as opposed to interfaces, the walk continues
 * recursively through supertypes, optionally subtracting the first supertype's tree. HashSet
 * results hold each feature once.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

public class TsGeneratorUtil {

	public static Set<Feature> getFeaturesToImplement(MofClass mofClass, boolean isInterface, boolean skipAlreadyImplemented) {
		Set<Feature> result = new HashSet<>();
		getFeaturesToImplementInternal(mofClass, result, isInterface, skipAlreadyImplemented, null);
		return result;
	}
	
	public static Set<Feature> getFeaturesToImplement(MofClass mofClass, boolean isInterface, boolean skipAlreadyImplemented, IFeatureFilter filter) {
		Set<Feature> result = new HashSet<>();
		getFeaturesToImplementInternal(mofClass, result, isInterface, skipAlreadyImplemented, filter);
		return result;
	}
	
	@SuppressWarnings("rawtypes")
	private static void getFeaturesToImplementInternal(MofClass mofClass, Set<Feature> result, boolean isInterface, boolean skipAlreadyImplemented, IFeatureFilter filter) {
		List<?> ownFeatures = mofClass.getContents();
      for (Iterator iterator = ownFeatures.iterator(); iterator.hasNext();) {
			Object feature = iterator.next();
			if(feature instanceof Feature && !((Feature)feature).getName().endsWith("DefaultMarker") && !((Feature)feature).getName().endsWith("ChangedMarker")) {
				if(filter == null || !filter.filter((Feature)feature)){
					result.add((Feature) feature);	
				}
			}
		}
      // Interfaces stop at their own contents, so inherited features are not repeated in them.
      if(isInterface) {
    	  return;
      }
		List<MofClass> supertypes = mofClass.getSupertypes();
		boolean first = true;
		Set<Feature> alreadyImplemented = new HashSet<>();
		for (MofClass supertype : supertypes) {
			// Recursive calls pass skipAlreadyImplemented false, so every deeper level is gathered
			// whole. For example, C extends A, B gives C's own features plus B's tree, minus A's
			// tree. If A and B share a supertype D, D's features are removed too, because
			// removeAll runs after everything is merged.
			if(first && skipAlreadyImplemented) {
				getFeaturesToImplementInternal(supertype, alreadyImplemented, false, false, filter);
				first = false;
			} else {
				getFeaturesToImplementInternal(supertype, result, false, false, filter);
			}
		}
		result.removeAll(alreadyImplemented);
	}
}
