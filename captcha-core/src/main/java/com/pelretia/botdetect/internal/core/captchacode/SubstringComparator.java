/*
 * Compares strings only by their length, shortest first; two strings of the same length compare as
 * equal, whatever their characters.
 */
package com.pelretia.botdetect.internal.core.captchacode;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders substrings by length, shortest first.
 */
public class SubstringComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(String first, String second) {
		return Integer.compare(first.length(), second.length());
	}
}
