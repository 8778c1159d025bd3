package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация, используемая для указания поля в таблице, в которое будет записано значение свойства
 * <br/><br/>
 * <b>name</b> - имя поля в БД (обязательное)<br/>
 * <b>get</b> - указание метода для возвращения значения пропертей<br/>
 * <b>set</b> - указание метода установки значения из БД<br/>
 * <br/>
 * <b>readOnly</b> - если поле нужно только для чтения данных из таблицы
 * <br/>
 * <b>writeOnly</b> - если поле нужно только для записи в таблицу
 *  
 * @see DBIdField
 * @see DBTable
 * @see DBLocalObject 
 * @see DBLinkedObject 
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBField {
	String name();
	/**
	 * get and set default to the empty string when no accessor method is named.
	 */
	String get() default "";
	String set() default "";
	/**
	 * Nothing here prevents readOnly and writeOnly from both being true.
	 */
	boolean readOnly() default false;
	boolean writeOnly() default false;
	int order() default 0;
}
