/*
 * Declares a runtime-retained class annotation whose single required element, fileName, is a
 * string.
 */
package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlFile {
	String fileName();
}
