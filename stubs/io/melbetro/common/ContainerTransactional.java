// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package io.melbetro.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that the platform's container runs in a transaction of its own. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContainerTransactional {
}
