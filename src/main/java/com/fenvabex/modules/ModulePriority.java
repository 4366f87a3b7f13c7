package com.fenvabex.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Order of a module among the others: higher first; modules without it come after all that have
 * it, in the order they were created.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModulePriority {
    /**
     * Negated as a long when sorting, so even Integer.MIN_VALUE orders correctly.
     */
    int value();
}
