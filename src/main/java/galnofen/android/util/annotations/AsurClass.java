/*
 * Type-level annotation carrying alternate names and platform flags; RUNTIME retention keeps it
 * readable through reflection while the program runs.
 */
package galnofen.android.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE) @Retention(RetentionPolicy.RUNTIME)
public @interface AsurClass {
    String iosName() default "";
    String asurName() default "";
    boolean isAndroidOnly()default false;
    boolean isIOSOnly()default false;
    boolean generateIOSBridge()default true;
}
