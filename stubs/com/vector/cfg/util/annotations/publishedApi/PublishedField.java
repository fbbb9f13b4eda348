// Stand-in for the maker's com.vector.cfg.util.annotations.publishedApi library: only the members this project calls.
package com.vector.cfg.util.annotations.publishedApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as part of the published API of its type.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.FIELD })
public @interface PublishedField {
}
