/*
 * Body visitor for generated interfaces. The constructor, members, attribute and relation infos
 * and the element-change hooks all contribute nothing, which leaves method output to
 * InterfaceMethodVisitor. Features are the class's own contents only.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

public class InterfaceBodyVisitor extends AbstractBodyVisitor {

	
	/**
	 * Filled on the first call and returned unchanged afterwards, even if a different class is
	 * passed, so an instance must serve a single class; the constructor ignores its argument.
	 */
	private Set<Feature> _featuresToImplement;
	public InterfaceBodyVisitor(InterfaceDefinitionVisitor definition) {
	}
	
	@Override
	protected String createMembers(MofClass theInterface) {
		return "";
	}

	@Override
	protected String createConstructor(MofClass theInterface) {
		return "";
	}

	@Override
	protected AbstractMethodVisitor getMethodVisitor() {
		return new InterfaceMethodVisitor();
	}

	@Override
	protected Set<Feature> getFeaturesToImplement(MofClass mofClass) {
		if(_featuresToImplement == null) {
			_featuresToImplement = TsGeneratorUtil.getFeaturesToImplement(mofClass, true, false);
		}
		return _featuresToImplement;
	}

	@Override
	protected String createAttributeInfos(MofClass mofClass) {
		return "";
	}

	@Override
	protected String createRelationInfos(MofClass mofClass) {
		return "";
	}

	@Override
	protected void createMdfGetSetValue(MofClass mofClass, CodeBuilder b) {
	}

	@Override
	protected void createElementAdded(MofClass mofClass, CodeBuilder b) {
	}

	@Override
	protected void createElementRemoved(MofClass mofClass, CodeBuilder b) {
	}

}
