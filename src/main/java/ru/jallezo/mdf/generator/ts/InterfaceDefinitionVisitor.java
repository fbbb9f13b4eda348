/*
 * Configures the shared definition logic for TypeScript interfaces: the keyword interface, no name
 * suffix, and the interface-specific import, extends, body and method visitors. Features are
 * limited to the class's own contents, because isInterface true stops the supertype walk.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

public class InterfaceDefinitionVisitor extends AbstractDefinitionVisitor {

	public InterfaceDefinitionVisitor() {
	}
	
	@Override
	protected MethodVisitor getMethodVisitor() {
		return new InterfaceMethodVisitor();
	}

	@Override
	protected String getType() {
		return "interface";
	}

	@Override
	protected String getNameSuffix() {
		return "";
	}

	@Override
	protected MofClassVisitor getImportVisitor() {
		return new InterfaceImportVisitor();
	}

	@Override
	protected MofClassVisitor getExtendsVisitor() {
		return new InterfaceExtendsVisitor();
	}

	@Override
	protected MofClassVisitor getBodyVisitor() {
		return new InterfaceBodyVisitor(this);
	}

	@Override
	protected Set<Feature> getFeatures(MofClass mofClass) {
		return TsGeneratorUtil.getFeaturesToImplement(mofClass, true, false);
	}

}
