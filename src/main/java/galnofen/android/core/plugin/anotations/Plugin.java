/*
 * Runtime annotation that marks a Galnofen plugin class, with preload off by default and an empty
 * version by default.
 */
package galnofen.android.core.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Galnofen plugin class.
 */
@Target(ElementType.TYPE) @Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {
    boolean preload() default false;
    String version() default "";
}
