/*
 * Checks the device search patterns through the MAC filter: * and ? are wildcards over the whole
 * value, case is ignored, other characters are literal, and empty text or values never match.
 */
package com.pelviza.xbna.app.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.models.SearchFilter;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The wildcard matching of the device table's search: text becomes a pattern that must match the
 * whole value, as {@link SearchFilter#stringMatches(String, Pattern)} checks it.
 */
class FilterUtilsTest {

	private static boolean matches(String search, String value) {
		// All three flags of createPattern are false in every case here.
		return SearchFilter.MAC.stringMatches(value, FilterUtils.createPattern(search, false, false, false));
	}

	@Test
	void starAndQuestionMarkAreWildcardsOverTheWholeValue() {
		assertTrue(matches("0013A2*B02?", "0013A20041A2B021"));
		// The extra trailing 0 would need ? to cover two characters, so the match fails.
		assertFalse(matches("0013A2*B02?", "0013A20041A2B0210"), "? stands for exactly one character");
		assertTrue(matches("*", "anything"));
		assertFalse(matches("B02", "0013A20041A2B021"), "without wildcards the whole value must match");
		assertTrue(matches("sensor-n?", "SENSOR-N1"), "case is ignored");
	}

	@Test
	void otherCharactersAreLiteral() {
		assertFalse(matches("4.61", "4061"), "a dot is not a wildcard");
		assertTrue(matches("a(b)+[c]|$^", "A(B)+[C]|$^"));
		// At run time the search is backslash-star backslash-question mark, which matches only the
		// literal text *?.
		assertTrue(matches("\\*\\?", "*?"), "a backslash protects a wildcard");
		assertFalse(matches("\\*", "x"));
		assertTrue(matches("a\\b\\", "a\\b\\"), "other backslashes are kept");
	}

	@Test
	void emptyTextGivesNoPatternAndEmptyValuesNeverMatch() {
		assertNull(FilterUtils.createPattern("", false, false, false));
		assertNull(FilterUtils.createPattern(null, false, false, false));
		// Even .*, which matches empty text, gives false here, so empty and null values are
		// rejected whatever the pattern.
		assertFalse(SearchFilter.NODE_ID.stringMatches("", Pattern.compile(".*")));
		assertFalse(SearchFilter.NODE_ID.stringMatches(null, Pattern.compile(".*")));
	}
}
