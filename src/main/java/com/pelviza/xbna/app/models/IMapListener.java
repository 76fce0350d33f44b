package com.pelviza.xbna.app.models;

/**
 * This interface defines an event listener for map events.
 */
public interface IMapListener {

	/**
	 * Triggers whenever the map initialization process has been completed.
	 */
	public void mapInitialized();
	
}
