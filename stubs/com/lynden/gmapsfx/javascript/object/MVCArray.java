/* Stand-in for GMapsFX's MVCArray: an array the map reads each time it draws. */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A mutable array of map values (positions of a path).
 */
public class MVCArray extends JavascriptObject {

	private final List<Object> elements = new ArrayList<>();

	/**
	 * Creates an array holding the given elements.
	 * 
	 * @param elements The initial elements.
	 */
	public MVCArray(Object[] elements) {
		this.elements.addAll(Arrays.asList(elements));
	}

	/**
	 * Sets the element at the given index, growing the array if needed.
	 * 
	 * @param index The index.
	 * @param element The element.
	 */
	public void setAt(int index, Object element) {
		while (elements.size() <= index)
			elements.add(null);
		elements.set(index, element);
	}

	public Object getAt(int index) {
		return elements.get(index);
	}

	public int getLength() {
		return elements.size();
	}
}
