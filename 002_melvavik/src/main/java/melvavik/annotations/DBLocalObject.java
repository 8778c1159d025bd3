/*
 * Declares a runtime-retained field annotation whose only element, order, is an int that defaults
 * to zero.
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
public @interface DBLocalObject {
	int order() default 0;
}
