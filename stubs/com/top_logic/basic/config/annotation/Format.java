/*
 * Stand-in for the framework's format annotation of configuration properties.
 */
package com.top_logic.basic.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The format of the values of a configuration property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Format {

	/**
	 * The class of the format.
	 */
	Class<?> value();

}
