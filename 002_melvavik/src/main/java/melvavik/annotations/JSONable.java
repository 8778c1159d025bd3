package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Данная аннотация разрешает класс для преобразования в JSON и обратно.
 * Для полей и методов, которые будут обрабатываться при этом, используется {@link JSONField}, 
 * либо {@link JSONCollection}.
 * @see JSONCollection
 * @see JSONField
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONable {
}
