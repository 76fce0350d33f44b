package com.pelviza.xbna.app.utils;

import java.util.regex.Pattern;

/**
 * Utility class to perform operations on text and patterns.
 */
public class FilterUtils {

	/**
	 * <p>Creates a regular expression used to create a pattern according 
	 * to the input text and configured options.</p>
	 * 
	 * <p>If the search text is {@code null} or empty the pattern will be 
	 * {@code null}. If the search text contains special patterns those 
	 * characters will be transformed to be used as a regular expression.</p>
	 * 
	 * <p>If regular expression is enabled, there is no reason to implement 
	 * all this.</p>
	 * 
	 * <p>Also, the pattern is created with the following flags depending 
	 * on the state of the search dialog options:</p>
	 * 
	 * <ul>
	 * 	<li>{@code Pattern.MULTILINE} -> The pattern will always support 
	 * multiple lines.</li>
	 * 	<li>{@code Pattern.CASE_INSENSITIVE} -> If the case of the 
	 * letters will be considered, this flag will not be added to the 
	 * pattern.</li>
	 * 	<li>{@code Pattern.UNICODE_CASE} -> This flag is just added if the 
	 * 'Case insensitive' flag was added.</li>
	 * </ul>
	 * 
	 * @param searchText The search text entered by the user.
	 * @param regExEnabled Whether regular expression is enabled or not.
	 * @param matchCase Whether case of letters will be considered or not.
	 * @param wholeWord Whether only whole words will be matched or not.
	 * 
	 * @return The created pattern.
	 * 
	 * @see Pattern
	 */
	public static Pattern createPattern(String searchText, boolean regExEnabled, boolean matchCase, boolean wholeWord) {
		// A null or empty search gives no pattern, so callers must handle a null return.
		if (searchText == null || searchText.length() == 0)
			return null;
		
		String pat = "";
		if (regExEnabled) {
			// If regular expression is enabled, there is no reason to implement all this.
			if (wholeWord) {
				// In order to look for whole words, we must add a word boundary condition at the text.
				StringBuffer sb = new StringBuffer(searchText.length() + 10);
				// The non-capturing group keeps an alternation such as "a|b" inside both word
				// boundaries.
				sb.append("\\b(?:").append(searchText).append(")\\b");
				pat = sb.toString();
			}
			else
				pat = searchText;
		}
		else {
			// If regular expression is not enabled, we must take care of special
			// characters and create a regular expression that works as normal text.
			final int len = searchText.length();
			StringBuffer sb = new StringBuffer(len + 10);
			// The boundary is only added next to a letter or digit, because a \b before a symbol
			// would fail to match at normal word starts.
			if (wholeWord && len > 0 && Character.isLetterOrDigit(searchText.charAt(0))) {
				// Add boundary to whole word check.
				sb.append("\\b");
			}
			
			// Convert the text to a regular expression.
			appendAsRegEx(searchText, sb);
			
			if (wholeWord && len > 0 && Character.isLetterOrDigit(searchText.charAt(len - 1))) {
				// Add boundary to whole word check.
				sb.append("\\b");	
			}
			
			pat = sb.toString();
		}
		
		// Create the pattern.
		int flags = Pattern.MULTILINE;
		if (!matchCase)
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		// When regex is enabled, invalid user syntax makes this throw PatternSyntaxException.
		return Pattern.compile(pat, flags);
	}
	
	/**
	 * Transforms the input text to regular expression and appends it to 
	 * the given string buffer.
	 * 
	 * @param pattern The input text to transform.
	 * @param sb The string buffer.
	 */
	public static void appendAsRegEx(String pattern, StringBuffer sb) {
		// A backslash escapes the next character so that it is matched literally, for example "\*"
		// matches a real asterisk.
		boolean protectNextChar = false;
		for (int index = 0; index < pattern.length(); ++index) {
			char c = pattern.charAt(index);
			switch (c) {
				// Two backslashes in a row produce one literal backslash in the output.
				case '\\':
					if (protectNextChar) {
						sb.append("\\\\");
						protectNextChar = false;
					} else
						protectNextChar = true;
					break;
				case '(':
				case ')':
				case '.':
				case '[':
				case ']':
				case '^':
				case '$':
				case '+':
				case '{':
				case '|':
				case '}':
					// Metacharacters are always escaped, and a pending backslash is written out as
					// a literal backslash first.
					if (protectNextChar)
						sb.append("\\\\");
					sb.append('\\');
					sb.append(c);
					protectNextChar = false;
					break;
				case '?':
					if (protectNextChar) {
						sb.append('\\');
						sb.append(c);
						protectNextChar = false;
					} else
						sb.append('.');
					break;
				case '*':
					if (protectNextChar) {
						sb.append('\\');
						sb.append(c);
						protectNextChar = false;
					} else
						sb.append(".*"); // The new reg ex
					break;
				default:
					// A backslash before an ordinary character is kept as a literal backslash.
					if (protectNextChar) {
						sb.append("\\\\");
						protectNextChar = false;
					}
					sb.append(c);
					break;
			}
		}
		
		// A trailing lone backslash is kept as a literal backslash.
		if (protectNextChar)
			sb.append("\\\\");  // Add the protection character
	}
}
