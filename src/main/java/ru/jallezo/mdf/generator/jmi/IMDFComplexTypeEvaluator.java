package ru.jallezo.mdf.generator.jmi;

/**
 * Evaluator a {@link ru.jallezo.mdf.impl.MDFComplexTypeRelationInfo} carries for a relation to a
 * complex type (a class tagged ComplexType). The relation info flags
 * ({@link ru.jallezo.mdf.impl.MDFRelationInfo#SOURCE_IS_COMPLEX_TYPE},
 * {@link ru.jallezo.mdf.impl.MDFRelationInfo#TO_TARGET_IS_COMPLEX_TYPE}) replaced it.
 */
@Deprecated
public interface IMDFComplexTypeEvaluator {
}
