/*
 * Stand-in for the framework's tuple factory.
 */
package com.top_logic.basic.col;

import java.util.Arrays;

/**
 * Creates tuples that are equal when their elements are.
 */
public class TupleFactory {

	/**
	 * Fixed-size sequence of elements.
	 */
	public interface Tuple {

		/**
		 * The number of elements.
		 */
		int size();

		/**
		 * The element at the given index.
		 */
		Object get(int index);

	}

	/**
	 * A tuple of the given elements.
	 */
	public static Tuple newTuple(Object... elements) {
		return new ArrayTuple(elements.clone());
	}

	private static final class ArrayTuple implements Tuple {

		private final Object[] _elements;

		ArrayTuple(Object[] elements) {
			_elements = elements;
		}

		@Override
		public int size() {
			return _elements.length;
		}

		@Override
		public Object get(int index) {
			return _elements[index];
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ArrayTuple && Arrays.equals(_elements, ((ArrayTuple) other)._elements);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(_elements);
		}

		@Override
		public String toString() {
			return Arrays.toString(_elements);
		}

	}

}
