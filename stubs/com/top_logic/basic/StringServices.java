/*
 * Stand-in for the framework's string utilities.
 */
package com.top_logic.basic;

import java.util.Arrays;
import java.util.Random;

/**
 * String utilities.
 */
public class StringServices {

	/**
	 * A string of the given length made of letters and digits drawn from the given random source.
	 * 
	 * <p>
	 * Each draw picks a character from '0' to 'z'; draws that give neither letter nor digit are
	 * repeated.
	 * </p>
	 */
	public static String getRandomString(Random random, int length) {
		StringBuilder result = new StringBuilder(length);
		while (result.length() < length) {
			char c = (char) ('0' + random.nextInt('z' - '0' + 1));
			if (Character.isLetterOrDigit(c)) {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * The given elements as text.
	 */
	public static String toString(Object[] elements) {
		return Arrays.toString(elements);
	}

}
