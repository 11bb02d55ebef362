/*
 * Builds a set of forbidden substrings for codes from a list or a CSV string, and appends the
 * default entries to it. Each entry is upper-cased, stripped of non-word characters and checked,
 * then grouped by its length. An entry is dropped when it is a duplicate, or when a shorter entry
 * that is already stored is its prefix, so the order that SubstringComparator gives decides what
 * survives. The public getters turn stored entries into integers built from their UTF-32 bytes.
 */
package com.pelretia.botdetect.internal.core.captchacode;

import com.pelretia.botdetect.internal.infrastructure.text.StringHelper;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisallowedCodeSubstrings implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Keys are Integer lengths and values are HashSets of normalized strings. maxLength tracks the
	 * largest key that has been added.
	 */
	private Map substringsByLength = new HashMap();
	private int maxLength = 0;
	/**
	 * Java's \W matches anything outside [a-zA-Z0-9_], so accented letters are stripped and
	 * underscores are kept. validWordPattern then rejects underscores, so "a_b" becomes "A_B" and
	 * is refused, while "ab-c" becomes "ABC".
	 */
	private static Pattern nonWordPattern = Pattern.compile("\\W");
	private static Pattern validWordPattern = Pattern
			.compile("^(\\p{N}|\\p{L})+$");
	private static String[] defaultSubstrings = { "vv" };

	/**
	 * A null or empty list leaves the map empty. Otherwise each entry is sorted, normalized and
	 * filtered the same way as in addNormalized.
	 */
	private DisallowedCodeSubstrings(List rawSubstrings) {
		if (rawSubstrings != null && !rawSubstrings.isEmpty()) {
			String[] rawSubstringArray = new String[rawSubstrings.size()];
			rawSubstrings.toArray(rawSubstringArray);

			Arrays.sort(rawSubstringArray, new SubstringComparator());
			for (String rawSubstring : rawSubstringArray) {
				String item = normalize(rawSubstring);
				// value had to be normalizable
				if (isValidSubstring(item)) {
					// item cannot be duplicate
					if (!containsSubstring(item)) {
						// item cannot start with another item
						if (!startsWithSubstring(item)) {
							// write item
							addSubstring(item);
						}
					}
				}
			}
		}
	}

	public static DisallowedCodeSubstrings fromList(List rawSubstrings) {
		DisallowedCodeSubstrings result = null;

		if (rawSubstrings != null && !rawSubstrings.isEmpty()) {
			// The caller's list is extended in place, so it must be modifiable; a list from
			// Arrays.asList would throw UnsupportedOperationException here. Null or empty input
			// returns null, and no defaults are added.
			rawSubstrings.addAll(new LinkedList<String>(Arrays
					.asList(DisallowedCodeSubstrings.defaultSubstrings)));
			result = new DisallowedCodeSubstrings(rawSubstrings);
		}

		return result;
	}

	public static DisallowedCodeSubstrings fromCsv(String csv) {
		DisallowedCodeSubstrings result = null;

		// input csv must contain something
		if (StringHelper.hasValue(csv)) {
			// The result is null when the CSV is blank or parses to an empty list.
			result = DisallowedCodeSubstrings.fromList(StringHelper.parseCsv(csv));
		}

		return result;
	}

	/**
	 * Normalizes the value and adds it unless it is invalid, already present or
	 * starts with a shorter stored substring.
	 */
	private void addNormalized(String rawValue) {
		String normalizedValue = normalize(rawValue);

		if (!isValidSubstring(normalizedValue)) {
			return;
		}

		if (containsSubstring(normalizedValue)) {
			return;
		}

		if (startsWithSubstring(normalizedValue)) {
			return;
		}

		addSubstring(normalizedValue);
	}

	private static String normalize(String value) {
		// upper-case and strip all non-word characters
		Matcher matcher = nonWordPattern.matcher(value.toUpperCase(Locale.US));
		return matcher.replaceAll("");
	}

	private static boolean isValidSubstring(String value) {
		if (!StringHelper.hasValue(value))
			return false;
		// Entries longer than 15 characters after normalization are discarded.
		if (value.length() > 15)
			return false;
		if (!validWordPattern.matcher(value).matches())
			return false;
		return true;
	}

	private boolean containsSubstring(String value) {
		boolean result = false;

		int length = value.length();

		// The int length is autoboxed to Integer so that it matches the map's keys.
		if (this.substringsByLength.containsKey(length)) {
			result = ((Set) this.substringsByLength.get(length))
					.contains(value);
		}

		return result;
	}

	private boolean startsWithSubstring(String value) {
		boolean result = false;

		int length = value.length();

		// Only lengths shorter than the value are checked; same-length duplicates are left to
		// containsSubstring. For example, with "VV" stored, "VVX" is rejected, but "XVV" is not.
		for (int i = 1; i < length; i++) {
			if (this.substringsByLength.containsKey(i)) {
				Set disallowedSubstrings = (Set) this.substringsByLength
						.get(i);
				for (Iterator it = disallowedSubstrings.iterator(); it
						.hasNext();) {
					String disallowedSubstring = (String) it.next();
					if (value.startsWith(disallowedSubstring)) {
						result = true;
						break;
					}
				}
				if (result) {
					break;
				}
			}
		}

		return result;
	}

	private void addSubstring(String value) {
		int length = value.length();

		if (!this.substringsByLength.containsKey(length)) {
			// The set for a length is created on its first entry.
			this.substringsByLength.put(length, new HashSet());
		}
		((Set) this.substringsByLength.get(length)).add(value);

		if (length > this.maxLength) {
			this.maxLength = length;
		}
	}

	/**
	 * Returns the single-character substrings as integers built from their
	 * UTF-32 bytes.
	 */
	public final ArrayList getDisallowedCharacters() {
		ArrayList retval = new ArrayList();

		if (this.substringsByLength != null) {
			if (this.substringsByLength.containsKey(1)) {
				Set disallowedSubstrings = (Set) this.substringsByLength
						.get(1);
				for (Iterator iterator = disallowedSubstrings.iterator(); iterator
						.hasNext();) {
					String disallowedSubstring = (String) iterator.next();

					byte[] valueBytes = null;

					try {
						// Java's UTF-32 encoder writes 4 big-endian bytes per character with no
						// byte-order mark, so "V" gives 00 00 00 56, and BigInteger turns that
						// into 86, its code point. An encoding failure is printed and that entry
						// is skipped.
						valueBytes = disallowedSubstring.getBytes("UTF-32");
						retval.add(
								(new BigInteger(valueBytes)).intValue()
							);
					} catch (Exception e) {
						System.err
								.println("DisallowedCodeSubstrings.getDisallowedCharacters:"
										+ e);
					}
				}
			}
		}

		return retval;
	}

	/**
	 * Returns the substrings of the given length that start with the given
	 * prefix, as integers built from their UTF-32 bytes.
	 */
	public final ArrayList getDisallowedCharactersStartingWith(int length,
			String prefix) {
		ArrayList retval = new ArrayList();

		if (length <= 1) {
			// Single-character entries are served by getDisallowedCharacters instead.
			throw new UnknownError(
					"This overload should only be called for lengths of 2 or more.");
		}

		if (this.substringsByLength != null) {
			if (this.substringsByLength.containsKey(length)) {
				Set disallowedSubstrings = (Set) this.substringsByLength
						.get(length);
				for (Iterator iterator = disallowedSubstrings.iterator(); iterator
						.hasNext();) {
					String disallowedSubstring = (String) iterator.next();

					// Stored entries are upper-case, so the prefix must be normalized the same way to
					// match.
					if (disallowedSubstring.startsWith(prefix)) {
						byte[] valueBytes = null;

						try {
							valueBytes = disallowedSubstring
									.getBytes("UTF-32");
							// A length-2 entry yields 8 bytes. intValue keeps only the low 32
							// bits, which here are the last character's code point, so "VV" gives
							// 86.
							retval.add(
									(new BigInteger(valueBytes))
											.intValue()
								);
						} catch (Exception e) {
							System.err
									.println("DisallowedCodeSubstrings.getDisallowedCharacters(length, startingWith:"
											+ e);
						}
					}
				}
			}
		}

		return retval;
	}
}
