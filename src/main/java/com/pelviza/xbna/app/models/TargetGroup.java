package com.pelviza.xbna.app.models;

import java.util.HashMap;

/**
 * Different device options when selecting targets for an execution.
 */
public enum TargetGroup {

	/**
	 * All devices.
	 */
	ALL				(0, "All"),
	/**
	 * Coordinator device.
	 */
	COORDINATOR		(1, "Coordinator"),
	/**
	 * Only routers devices.
	 */
	ROUTERS			(2, "Routers"),
	/**
	 * Only End devices.
	 */
	END_DEVICES		(3, "End devices"),
	/**
	 * Devices by node identifier.
	 */
	SPECIFIC_DEVICES(4, "Specific devices");
	/**
	 * Stray empty declaration after the last constant's semicolon; it has no effect.
	 */
	;

	private int id;
	private String description;

	/**
	 * Maps each ID to its group; filled by the static block once all constants exist.
	 */
	private static HashMap<Integer, TargetGroup> lookupTable = new HashMap<>();

	private TargetGroup(int id, String description){
		this.id = id;
		this.description = description;
	}

	public int getID() {
		return this.id;
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public String toString() {
		return getDescription();
	}

	static {
		for (TargetGroup group : TargetGroup.values()){
			lookupTable.put(group.getID(), group);
		}
	}
}
