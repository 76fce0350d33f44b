package com.pelviza.xbna.app.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class to perform several operations with the different array type 
 * objects. This class will convert the different type arrays to each other.
 */
public class ArrayUtils {
	
	/**
	 * Converts an array of {@code int} to an {@code ArrayList} of {@code Integer}.
	 *
	 * @param array {@code int} array to be converted to {@code ArrayList}.
	 * 
	 * @return The converted {@code ArrayList} of {@code Integer}.
	 * @see #arrayListToIntArray(ArrayList)
	 */
	public static List<Integer> intArrayToArrayList(int[] array) {
		// An empty array gives an empty list.
		return Arrays.stream(array).boxed().collect(Collectors.toList());
	}
	
	/**
	 * Converts an {@code ArrayList} of {@code Integer} to an array of {@code int}.
	 *
	 * @param list {@code ArrayList} to be converted to {@code int} array.
	 * 
	 * @return The converted {@code int} array.
	 * @see #intArrayToArrayList(int[])
	 */
	public static int[] arrayListToIntArray(ArrayList<Integer> list) {
		// Unboxing a null element throws NullPointerException, and an empty list gives an empty
		// array.
		return list.stream().mapToInt(i -> i).toArray();
	}
}
