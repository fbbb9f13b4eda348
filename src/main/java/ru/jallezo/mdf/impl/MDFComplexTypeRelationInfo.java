/*
 * Describes a relation and, in addition to what MDFRelationInfo holds, keeps the
 * IMDFComplexTypeEvaluator passed at construction. Each constructor forwards its other arguments
 * unchanged to the matching MDFRelationInfo constructor and then stores the evaluator. Only the
 * last constructor, which takes int flags, marker attributes and a feature type, is not
 * deprecated.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.generator.jmi.IMDFComplexTypeEvaluator;

@Deprecated
public class MDFComplexTypeRelationInfo extends MDFRelationInfo {

	/**
	 * Assigned exactly once in every constructor, from whatever evaluator the caller passes.
	 */
	private final IMDFComplexTypeEvaluator _complexTypeEvaluator;

	@Deprecated
	public MDFComplexTypeRelationInfo(short relationInfoFlags, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(relationInfoFlags);
		_complexTypeEvaluator = complexTypeEvaluator;
	}

	@Deprecated
	public MDFComplexTypeRelationInfo(short relationInfoFlags, String oppositeRolename, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(relationInfoFlags, oppositeRolename);
		_complexTypeEvaluator = complexTypeEvaluator;
	}

	@Deprecated
	public MDFComplexTypeRelationInfo(short relationInfoFlags, String oppositeRolename, String roleName, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(relationInfoFlags, oppositeRolename, roleName);
		_complexTypeEvaluator = complexTypeEvaluator;
	}
	@Deprecated
	public MDFComplexTypeRelationInfo(String roleName, String classTypeName, short relationInfoFlags, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(roleName, classTypeName, relationInfoFlags);
		_complexTypeEvaluator = complexTypeEvaluator;
	}

	public MDFComplexTypeRelationInfo(String roleName, String classTypeName, int relationInfoFlags, MDFMarkerAttributeInfo[] markerAttributes, Class<?> featureType,	IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(roleName, classTypeName, relationInfoFlags, markerAttributes, featureType);
		_complexTypeEvaluator = complexTypeEvaluator;
	}

}
