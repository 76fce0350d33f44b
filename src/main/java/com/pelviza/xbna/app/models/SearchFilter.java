package com.pelviza.xbna.app.models;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * All filters for network elements used by the search field.
 */
public enum SearchFilter {

	/**
	 * Elements will not be filtered.
	 */
	UNKNOWN	(-1, ""),

	// Filters for XBee Devices.

	/**
	 * Filter by device role.
	 */
	ROLE	( 0, "ROLE:"),
	/**
	 * Filter by Node Identifier.
	 */
	NODE_ID	( 1, "ID:"),
	/**
	 * Filter by MAC Address.
	 */
	MAC		( 2, "MAC:"),
	/**
	 * Filter by Network Address.
	 */
	NET		( 3, "NET:"),
	/**
	 * Filter by Firmware Version.
	 */
	FW_VERSION	( 4, "FW:"),
	/**
	 * Filter by Hardware Version.
	 */
	HW_VERSION	( 5, "HW:"),
	
	/**
	 * Filter by Status.
	 */
	STATUS  (6, "STATUS:"),
	/**
	 * The empty constant list ends in a separate semicolon so new filters can be added above it
	 * with a trailing comma.
	 */
	;

	private int id;
	private String prefix;
	private boolean isCaseSensitive;
	/**
	 * Keyed by ID; filled by the static block after all constants exist, since enum constants are
	 * built before static fields run.
	 */
	private static HashMap<Integer, SearchFilter> lookupTable = new HashMap<Integer, SearchFilter>();

	/**
	 * Class constructor. Instantiates a new {@code SearchFilter} with the given
	 * parameters.
	 *
	 * @param id Search filter ID.
	 * @param prefix Prefix.
	 * @param isCaseSensitive {@code True} if the filter is case sensitive,
	 *                        {@code false} otherwise.
	 */
	SearchFilter(int id, String prefix, boolean isCaseSensitive){
		this.id = id;
		this.prefix = prefix;
		this.isCaseSensitive = isCaseSensitive;
	}

	/**
	 * Class constructor. Instantiates a new {@code SearchFilter} with the given
	 * parameters.
	 *
	 * @param id Search filter ID.
	 * @param prefix Prefix.
	 */
	SearchFilter(int id, String prefix){
		this(id, prefix, false); //If not provided by 3th parameter, default value for case sensitive is false.
	}

	/**
	 * Returns the ID of the search filter.
	 * 
	 * @return The ID of the search filter.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the prefix of the search filter.
	 * 
	 * @return The prefix of the search filter.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Returns whether the search filter is case sensitive.
	 * 
	 * @return {@code True} if the search filter is case sensitive, {@code false} otherwise.
	 */
	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	/**
	 * Returns the pattern string for the search filter.
	 * 
	 * @return The pattern string for the search filter.
	 */
	public static String getSearchPrefixPatternString(){
		StringBuilder builder = new StringBuilder();
		builder.append("(?:");
		for (SearchFilter filter :lookupTable.values()){
			// UNKNOWN has ID -1 and an empty prefix; including it would add an empty alternative
			// that matches anything.
			if (filter.getId() >= 0)
				builder.append(filter.getPrefix() + "|");
		}
		// Drops the trailing "|"; with the entries here, for example, "(?:ROLE:|ID:|...|STATUS:)".
		// HashMap order makes the alternative order unspecified.
		builder.deleteCharAt(builder.length()-1);
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Returns the pattern for the search filter.
	 * 
	 * @return The pattern for the search filter.
	 */
	public static Pattern getSearchPrefixPattern(){
		// Prefixes are matched regardless of case, so "mac:" selects the MAC filter too.
		return Pattern.compile(getSearchPrefixPatternString(),
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	//Initialize the lookup table
	static{
		for (SearchFilter filter : SearchFilter.values()){
			lookupTable.put(filter.getId(), filter);
		}
	}

	/**
	 * Indicates whether the given string matches with the search filter
	 * patter or not.
	 *
	 * @param string Value to check.
	 * @param filter Search filter to match.
	 *
	 * @return {@code True} if the string matches with the search filter,
	 *         {@code false} otherwise.
	 *
	 * @see Pattern
	 * @see SearchFilter#getSearchPrefixPattern()
	 */
	public boolean stringMatches(String string, Pattern filter){
		// Null or empty input never matches; matches() needs the whole string to fit the pattern,
		// not just a part.
		if (string == null || string.length() == 0)
			return false;

		return filter.matcher(string).matches();
	}
}
