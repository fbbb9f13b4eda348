/*
 * Supplies the interface-specific inputs to the shared import logic. These are fixed imports of
 * MDFObject, MDFList and Observable, the supertype names to import, an empty path prefix, a root
 * path two levels up, and only the class's own features.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

public class InterfaceImportVisitor extends AbstractImportVisitor implements MofClassVisitor {
	
	public InterfaceImportVisitor() {

	}

	@Override
	protected String getDefaultImports(MofClass theInterface) {
		StringBuilder b = new StringBuilder();
		b.append("import { MDFObject } from 'mdf/mdf-object'")
		.append(CR);
		b.append("import { MDFList } from 'mdf/mdf-list'")
		.append(CR);
		b.append("import { Observable } from 'rxjs/Rx'");
		b.append(CR);
		return b.toString();
	}

	@Override
	protected Map<String, Boolean> collectInheritedTypes(MofClass theInterface) {
		List<MofClass> supertypes = theInterface.getSupertypes();
		Map<String, Boolean> result = new HashMap<>();
		for (MofClass superType : supertypes) {
			result.put(superType.getName(), false);
		}
		return result;
	}

	@Override
	protected String getImportPathPrefix(boolean b) {
		return "";
	}
	
	@Override
	protected String getRootPath() {
		return "./../../";
	}

	@Override
	protected Set<Feature> getFeatures(MofClass mofClass) {
		return TsGeneratorUtil.getFeaturesToImplement(mofClass, true, false);
	}
}
