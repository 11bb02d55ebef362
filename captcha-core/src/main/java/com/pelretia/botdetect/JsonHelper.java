/*
 * Renders a boolean as its JSON literal, true or false.
 */
package com.pelretia.botdetect;

public class JsonHelper {

	public String toJson(boolean value) {
		return value ? "true" : "false";
	}
}
