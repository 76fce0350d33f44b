/* Stand-in for the JavaScript objects GMapsFX hands around (a netscape.javascript.JSObject that lives in a web
 * page): the stand-in map runs no script, so its objects are plain tables of members. */
package com.lynden.gmapsfx.javascript;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * A {@code JSObject} whose members are kept in a table instead of a script engine.
 */
public class PlainJSObject extends JSObject {

	private final Map<String, Object> members = new LinkedHashMap<>();

	/**
	 * Calling a member without arguments answers its value, as the accessors of the map objects do
	 * (for example {@code lat()} of a position). Anything else is not a function here.
	 */
	@Override
	public Object call(String methodName, Object... args) {
		if ((args == null || args.length == 0) && members.containsKey(methodName))
			return members.get(methodName);
		throw new JSException(String.format("%s is not a function of this object.", methodName));
	}

	@Override
	public Object eval(String s) {
		throw new JSException("The stand-in map runs no script.");
	}

	@Override
	public Object getMember(String name) {
		return members.get(name);
	}

	@Override
	public void setMember(String name, Object value) {
		members.put(name, value);
	}

	@Override
	public void removeMember(String name) {
		members.remove(name);
	}

	@Override
	public Object getSlot(int index) {
		return members.get(String.valueOf(index));
	}

	@Override
	public void setSlot(int index, Object value) {
		members.put(String.valueOf(index), value);
	}

	/**
	 * Returns the members of this object, in the order they were first set.
	 * 
	 * @return An unmodifiable view of the members.
	 */
	public Map<String, Object> getMembers() {
		return Collections.unmodifiableMap(members);
	}
}
