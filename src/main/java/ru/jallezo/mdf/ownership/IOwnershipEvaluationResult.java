package ru.jallezo.mdf.ownership;

/**
 * The answer of the ownership evaluator on whether an attribute may be changed.
 */
public interface IOwnershipEvaluationResult {

	boolean isAttributeChangeable();
}
