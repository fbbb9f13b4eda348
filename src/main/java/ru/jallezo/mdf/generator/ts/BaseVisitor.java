/*
 * Shared helpers for the TypeScript generators: line and keyword constants, plus mappings from MOF
 * features to TypeScript type annotations. Each annotation is returned with its leading ": " so a
 * caller can append it directly after a name.
 */
package ru.jallezo.mdf.generator.ts;

import javax.jmi.model.Feature;

import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;

public class BaseVisitor {

	protected static final String COL = ";";

	protected static final String CR = System.getProperty("line.separator");

	protected static final String TAB = "\t";

	protected static final String EMPTY = "";

	protected static final String SPACE = " ";

	protected static final String PRIVATE = "private";

	protected static final String PUBLIC = "public";

	protected static final String PROTECTED = "protected";

	/**
	 * Capitalizes only the first character, so "name" becomes "Name"; an empty string makes charAt
	 * throw.
	 */
	protected static String toUpperCase(String str) {
		StringBuilder builder = new StringBuilder();
		builder.append(Character.toUpperCase(str.charAt(0)));
		builder.append(str.substring(1));
		return builder.toString();
	}

	/**
	 * Dispatches on the runtime class; a feature that is neither an attribute nor a reference gets
	 * null.
	 */
	protected static String getType(Feature feature) {
		if (feature instanceof MOFAttributeImpl) {
			return getType((MOFAttributeImpl)feature);
		} else if (feature instanceof MOFReferenceImpl) {
			return getType((MOFReferenceImpl)feature);
		}
		return null;
	}

	protected static String getType(MOFAttributeImpl attribute) {
		String type = attribute.getType().getName();
		// Maps by type name: "Boolean" gives ": boolean", "String" gives ": string", and any other
		// name, such as "Integer", falls through to ": any".
		switch (type) {
		case "Boolean":
			return ": boolean";
		case "String":
			return ": string";
		}
		return ": any";
	}

	protected static String getType(MOFReferenceImpl reference) {
		// An upper bound of exactly 1 gives the plain referenced type; any other bound wraps it in
		// MDFList.
		if (reference.getMultiplicity().getUpper() == 1) {
			return ": " + reference.getType();
		} else {
			return ": MDFList<" + reference.getType() + ">";
		}
	}

	protected String getSingleType(MOFReferenceImpl reference) {
		return ": " + reference.getType();
	}

}
