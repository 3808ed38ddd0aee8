/*
 * Method and constructor annotation giving alternate names, a return type and parameter types as
 * strings, plus platform and static flags; SOURCE retention removes it after compiling.
 */
package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR}) @Retention(RetentionPolicy.SOURCE)
public @interface AsurMethod {
    String iosName() default "";
    String asurName() default "";
    String iosReturnType() default "";
    String[] iosParams() default {};
    boolean isAndroidOnly()default false;
    boolean isIOSOnly()default false;
    boolean isStaticOnIOS()default false;
}
