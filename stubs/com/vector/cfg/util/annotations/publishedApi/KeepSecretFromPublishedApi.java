// Stand-in for the maker's com.vector.cfg.util.annotations.publishedApi library: only the members this project calls.
package com.vector.cfg.util.annotations.publishedApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an element of a published type as not published.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface KeepSecretFromPublishedApi {
}
