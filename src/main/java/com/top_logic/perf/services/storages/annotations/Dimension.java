package com.top_logic.perf.services.storages.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of a {@link com.top_logic.perf.services.storages.StorageSelector} that gives the
 * set of allowed values of an attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Dimension {

	/**
	 * The name of the attribute.
	 */
	String attribute();

}
