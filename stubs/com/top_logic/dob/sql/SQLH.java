/*
 * Stand-in for the framework's SQL name helpers.
 */
package com.top_logic.dob.sql;

/**
 * SQL name helpers.
 */
public class SQLH {

	/**
	 * The database name of the given name: camel case becomes upper case words joined by '_', so
	 * "projectIdentifier" becomes "PROJECT_IDENTIFIER".
	 */
	public static String mangleDBName(String name) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
				result.append('_');
			}
			result.append(Character.toUpperCase(c));
		}
		return result.toString();
	}

}
