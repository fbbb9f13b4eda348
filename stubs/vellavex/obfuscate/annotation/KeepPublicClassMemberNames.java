// Stand-in for the maker's vellavex.obfuscate.annotation library: only the members this project calls.
package vellavex.obfuscate.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the type: the obfuscator keeps the names of its public members.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface KeepPublicClassMemberNames {
}
