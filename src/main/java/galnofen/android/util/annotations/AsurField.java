/*
 * Field annotation holding one alternate name; SOURCE retention drops it from class files, so only
 * source tools see it.
 */
package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) @Retention(RetentionPolicy.SOURCE)
public @interface AsurField {
    String iosName() default "";
}
