package com.canelmas.let;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stands in for com.canelmas.let.AskPermission, the runtime-permission library's annotation,
 * which no registry serves. Marks a method that needs the named Android permissions. It is read
 * at run time by LetAspect, on the methods whose call sites are woven by hand.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AskPermission {
    String[] value();
}
