/*
 * Checks how DisallowedCodeSubstrings turns comma-separated or list input into uppercase entries.
 * Single characters are reported by getDisallowedCharacters, and longer entries are found by
 * prefix lookup alongside the built-in defaults. getDisallowedCharactersStartingWith takes the
 * full entry length and the prefix before the entry's last character. For example, (3, "AB") asks
 * which characters end a three-character entry that starts with "AB".
 */
package com.pelretia.botdetect.internal.core.captchacode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DisallowedCodeSubstringsTest {

	/**
	 * Expected sets hold each character as its Integer char code, the form the lookups are
	 * compared against; with no arguments it gives the empty set.
	 */
	private static Set<Object> chars(char... values) {
		Set<Object> result = new HashSet<Object>();
		for (char c : values) {
			result.add((int) c);
		}
		return result;
	}

	@Test
	void csvIsNormalizedAndGetsTheDefaults() {
		DisallowedCodeSubstrings substrings = DisallowedCodeSubstrings
				.fromCsv(" x , ab-c, é, a_b, 1234567890123456, 9z");

		// "é" normalizes to nothing, "a_b" keeps its underscore and the 16-character entry is too long
		assertEquals(chars('X'), new HashSet<Object>(substrings.getDisallowedCharacters()));
		// The entry " ab-c" loses its spaces and hyphen and becomes "ABC", so 'C' follows "AB".
		assertEquals(chars('C'), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(3, "AB")));
		assertEquals(chars('Z'), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(2, "9")));
		assertEquals(chars(), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(3, "A_")));
		// the default "vv"
		assertEquals(chars('V'), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(2, "V")));
	}

	@Test
	void emptyInputGivesNull() {
		// Null, blank or empty input gives null rather than an object holding only the defaults.
		assertNull(DisallowedCodeSubstrings.fromCsv(null));
		assertNull(DisallowedCodeSubstrings.fromCsv("  "));
		assertNull(DisallowedCodeSubstrings.fromList(new ArrayList<String>()));
	}

	@Test
	void entryStartingWithAShorterEntryIsDropped() {
		List<String> raw = new ArrayList<String>(Arrays.asList("abcd", "abc", "ab", "v"));
		DisallowedCodeSubstrings substrings = DisallowedCodeSubstrings.fromList(raw);

		assertEquals(chars('B'), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(2, "A")));
		// "ab" already covers "abc" and "abcd", so only the two-character entry is kept and the
		// longer lookups come back empty.
		assertEquals(chars(), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(3, "AB")));
		assertEquals(chars(), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(4, "ABC")));
		// the default "vv" starts with "v"
		assertEquals(chars('V'), new HashSet<Object>(substrings.getDisallowedCharacters()));
		assertEquals(chars(), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(2, "V")));
	}

	@Test
	void prefixLookupReportsTheFollowingCharacters() {
		DisallowedCodeSubstrings substrings = DisallowedCodeSubstrings.fromCsv("abc, abd, xbe");

		assertEquals(chars('C', 'D'), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(3, "AB")));
		// The prefix is matched as given, without uppercasing, so a lowercase prefix finds
		// nothing.
		assertEquals(chars(), new HashSet<Object>(substrings.getDisallowedCharactersStartingWith(3, "ab")));
		// A length of 1 has no prefix lookup and fails with UnknownError; single characters come
		// only from getDisallowedCharacters.
		assertThrows(UnknownError.class, () -> substrings.getDisallowedCharactersStartingWith(1, "A"));
	}
}
