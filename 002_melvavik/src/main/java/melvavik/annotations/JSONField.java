/*
 * Declares a runtime-retained annotation for fields or methods, with a required name and optional
 * get and set strings that default to empty.
 */
package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONField {
	
	String name();
	String get() default "";
	String set() default "";
}
