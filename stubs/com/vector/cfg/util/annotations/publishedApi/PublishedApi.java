// Stand-in for the maker's com.vector.cfg.util.annotations.publishedApi library: only the members this project calls.
package com.vector.cfg.util.annotations.publishedApi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as part of the published API, with the policy for its changes.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.PACKAGE })
public @interface PublishedApi {
	/** @return how the type may change */
	ChangePolicy value();
}
