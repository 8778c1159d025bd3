/*
 * Declares a runtime-retained field annotation naming a required element class, with an optional
 * mapKeyField string and tryLoadExists flag, defaulting to empty and false.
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
public @interface JSONCollection {
	Class<?> elementClass(); 
	String mapKeyField() default ""; 
	boolean tryLoadExists() default false;
}
