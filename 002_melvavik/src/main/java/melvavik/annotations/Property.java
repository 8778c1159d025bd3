/*
 * Declares a runtime-retained field annotation with a required key, optional defaultValue and set
 * strings, and an optional flag that is false by default.
 */
package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	String key();
	String defaultValue() default "";
	String set() default "";
	boolean optional() default false;
}
