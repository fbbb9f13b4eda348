/*
 * Renders a MOF class, or one part of it, as generated text.
 */
package ru.jallezo.mdf.generator.ts;

import javax.jmi.model.MofClass;

public interface MofClassVisitor {
	String accept(MofClass mofClass);
}
