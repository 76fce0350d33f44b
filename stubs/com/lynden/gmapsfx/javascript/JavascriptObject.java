/* Stand-in for GMapsFX's JavascriptObject: the base of every map object, holding its members in a
 * PlainJSObject instead of a live object of the web page. */
package com.lynden.gmapsfx.javascript;

import netscape.javascript.JSObject;

/**
 * Base class of the map objects: a set of named properties.
 */
public class JavascriptObject {

	protected final JSObject jsObject;

	/**
	 * Creates an object with no properties.
	 */
	protected JavascriptObject() {
		this(new PlainJSObject());
	}

	/**
	 * Creates an object that wraps the given one.
	 * 
	 * @param jsObject The object holding the properties.
	 */
	protected JavascriptObject(JSObject jsObject) {
		this.jsObject = jsObject;
	}

	/**
	 * Returns the underlying object.
	 * 
	 * @return The underlying object.
	 */
	public JSObject getJSObject() {
		return jsObject;
	}

	/**
	 * Sets a property.
	 * 
	 * @param name The property name.
	 * @param value The property value.
	 */
	protected void setProperty(String name, Object value) {
		jsObject.setMember(name, value);
	}

	/**
	 * Returns a property if it holds a value of the given type.
	 * 
	 * @param name The property name.
	 * @param type The expected type.
	 * @return The value, or {@code null} if it is missing or of another type.
	 */
	public <T> T getProperty(String name, Class<T> type) {
		Object value = jsObject.getMember(name);
		// A value of another type gives null here; GMapsFX casts it without a check instead.
		return type.isInstance(value) ? type.cast(value) : null;
	}
}
