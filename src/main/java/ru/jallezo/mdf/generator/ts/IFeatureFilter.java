/*
 * A predicate on features; in TsGeneratorUtil, a true result excludes the feature.
 */
package ru.jallezo.mdf.generator.ts;

import javax.jmi.model.Feature;

public interface IFeatureFilter {
	boolean filter(Feature feature);
}
