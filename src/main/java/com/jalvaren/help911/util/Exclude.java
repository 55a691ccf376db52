package com.jalvaren.help911.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Set the <code>@Exclude</code> annotation on fields during serialization
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD }) 
public @interface Exclude {
}
