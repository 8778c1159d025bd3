/*
 * Declares a runtime-retained field annotation with three optional strings, propertyName, nodeName
 * and set, each empty by default.
 */
package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlField {
	String propertyName() default "";
	String nodeName() default "";
	String set() default "";
}
