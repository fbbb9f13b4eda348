/*
 * Keeps the features for which the filter answers false, so true means exclude. Results go into a
 * HashSet, losing input order and duplicates.
 */
package ru.jallezo.mdf.generator.ts;

import java.util.Collection;
import java.util.HashSet;

import javax.jmi.model.Feature;

public class FeatureFilterUtil {

    public static Collection<Feature> filter(IFeatureFilter filter, Collection<Feature> features) {
        Collection<Feature> result = new HashSet<Feature>();
        for (Feature feature : features) {
            if (!filter.filter(feature)) {
                result.add(feature);
            }
        }
        return result;
    }

}
