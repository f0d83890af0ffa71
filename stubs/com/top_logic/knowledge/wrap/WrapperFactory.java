/*
 * Stand-in for the framework's wrapper factory: here knowledge objects are their own wrappers.
 */
package com.top_logic.knowledge.wrap;

import com.top_logic.knowledge.objects.KnowledgeObject;

/**
 * Gives the model object of a knowledge object.
 */
public class WrapperFactory {

	/**
	 * The model object of the given knowledge object: the object itself, whose class is the model
	 * class.
	 */
	public static Object getWrapper(KnowledgeObject object) {
		return object;
	}

}
