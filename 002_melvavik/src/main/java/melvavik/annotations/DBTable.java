package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация, указывающая (в имени таблицы), что класс отображается в неё в общем случае
 * @see DBField
 * @see DBIdField
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBTable {
	String name();
	/**
	 * Only name is required, because lazyWrite and safe default to false.
	 */
	boolean lazyWrite() default false;
	boolean safe() default false;
}
