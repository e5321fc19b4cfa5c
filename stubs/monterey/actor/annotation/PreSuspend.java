/*
 * Stand-in of the actor platform's API: the platform is not available, so this holds only what
 * this library uses.
 */
package monterey.actor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the actor method that the platform calls before the actor is moved; its return value is
 * the state handed to the PostResume method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PreSuspend {
}
