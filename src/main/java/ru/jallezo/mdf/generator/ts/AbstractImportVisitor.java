/*
 * Writes the import lines for a generated TypeScript file. The subclass's default imports come
 * first, then one named import for each referenced class and each inherited type.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.model.Classifier;
import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;

public abstract class AbstractImportVisitor extends BaseVisitor implements MofClassVisitor {
	@Override
	public String accept(MofClass mofClass) {
		StringBuilder b = new StringBuilder();
		b.append(getDefaultImports(mofClass));
		Map<String, Boolean> typesToImport = importRequiredReferenceTypes(mofClass);
		// Inherited entries are merged last, so their implementation flag wins when a type appears
		// in both maps. A duplicate type yields a single import, and HashMap iteration leaves the
		// line order unspecified.
		typesToImport.putAll(collectInheritedTypes(mofClass));

		for (Entry<String, Boolean> entry : typesToImport.entrySet()) {
			String typeToImport = entry.getKey();
			Boolean isImplementation = entry.getValue();
			// Example: type Person with an empty prefix becomes import { Person } from './Person'.
			// The implementation flag chooses the prefix.
			b.append("import { ").append(typeToImport).append(" } from '")
					.append("./").append(getImportPathPrefix(isImplementation)).append(typeToImport).append("'")
					.append(CR);
		}

		b.append(CR);
		return b.toString();
	}

	protected abstract String getDefaultImports(MofClass mofClass);

	protected Map<String, Boolean> importRequiredReferenceTypes(MofClass mofClass) {
		Map<String, Boolean> result = new HashMap<>();
		Set<Feature> featuresToImplement = getFeatures(mofClass);
		for (Feature feature : featuresToImplement) {
			if (feature instanceof MOFReferenceImpl) {
				Classifier type = ((MOFReferenceImpl) feature).getType();
				// Reference targets are marked as non-implementations. The cast requires every
				// reference type to be a MofClass.
				result.put(((MofClass)type).getName(), false);
			}
		}

		return result;
	}

	protected abstract Set<Feature> getFeatures(MofClass mofClass);

	protected abstract Map<String, Boolean> collectInheritedTypes(MofClass mofClass);

	protected abstract String getImportPathPrefix(boolean isImplementation);

	protected abstract String getRootPath();

}
