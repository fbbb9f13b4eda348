/*
 * Configures the definition visitor for implementation classes: a "class" named with the "Impl"
 * suffix, built from the class-specific import, extends, body and method visitors.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

public class ClassDefinitionVisitor extends AbstractDefinitionVisitor {
	
	@Override
	protected String getType() {
		return "class";
	}

	@Override
	protected String getNameSuffix() {
		return "Impl";
	}

	@Override
	protected MofClassVisitor getImportVisitor() {
		return new ClassImportVisitor();
	}

	@Override
	protected MofClassVisitor getExtendsVisitor() {
		return new ClassExtendsVisitor();
	}

	@Override
	protected MofClassVisitor getBodyVisitor() {
		// Each call returns a fresh body visitor whose feature cache starts empty.
		return new ClassBodyVisitor(this);
	}

	@Override
	protected MethodVisitor getMethodVisitor() {
		return new ClassMethodVisitor();
	}

	@Override
	protected Set<Feature> getFeatures(MofClass mofClass) {
		return TsGeneratorUtil.getFeaturesToImplement(mofClass, false, true);
	}	

}
