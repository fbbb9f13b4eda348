/*
 * Renders one reference as text, given the definition visitor of the enclosing type.
 */
package ru.jallezo.mdf.generator.ts;

import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;

public interface MofReferenceVisitor {
	String accept(MOFReferenceImpl reference, AbstractDefinitionVisitor creator);

}
