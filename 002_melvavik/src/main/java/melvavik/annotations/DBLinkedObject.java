/*
 * Declares a field annotation, kept at run time, with required keyFields and joinFields strings
 * plus optional query, readonly and order elements.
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
public @interface DBLinkedObject {
	String keyFields();
	String joinFields();
	String query() default "";
	boolean readonly() default false;
	int order() default 0;
}
