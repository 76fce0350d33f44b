/*
 * String keys for the XBNA event broker: topic names that handlers publish or subscribe to, and
 * property names used as keys in the data map sent with an event. For example, handlers send
 * TOPIC_STOP_DISCOVERY with TOPIC_PROPERTY_OWNER_STAGE mapped to the main stage, then open their
 * dialog once TOPIC_DISCOVERY_FINISHED arrives.
 */
package com.pelviza.xbna.app;

/**
 * Class that contains constants to identify XBNA events.
 */
public class EventConstants {
	
	// Topics
	public static final String TOPIC_START_DISCOVERY 				= "START_DISCOVERY";
	public static final String TOPIC_RESUME_DISCOVERY 				= "RESUME_DISCOVERY";
	/**
	 * The discovery handlers send this with an owner-stage map and subscribe to DISCOVERY_FINISHED
	 * beforehand, so their dialog opens only after discovery stops.
	 */
	public static final String TOPIC_STOP_DISCOVERY 				= "STOP_DISCOVERY";
	/**
	 * Handlers subscribed to this topic open their dialog or wizard when it arrives, then
	 * unsubscribe.
	 */
	public static final String TOPIC_DISCOVERY_FINISHED 			= "DISCOVERY_FINISHED";
	public static final String TOPIC_SCAN_COUNTER_UPDATED 			= "SCAN_COUNTER_UPDATED";
	public static final String TOPIC_START_PROGRAMMING 				= "START_PROGRAMMING";
	public static final String TOPIC_RESUME_PROGRAMMING 			= "RESUME_PROGRAMMING";
	public static final String TOPIC_STOP_PROGRAMMING 				= "STOP_PROGRAMMING";
	public static final String TOPIC_PROGRAMMING_PAUSED 			= "PROGRAMMING_PAUSED";
	public static final String TOPIC_PROGRAMMING_FINISHED 			= "PROGRAMMING_FINISHED";
	public static final String TOPIC_NETWORK_DEVICE_ADDED 			= "NETWORK_DEVICE_ADDED";
	public static final String TOPIC_NETWORK_DEVICE_REMOVED 		= "NETWORK_DEVICE_REMOVED";
	public static final String TOPIC_NETWORK_CHANGED 				= "NETWORK_CHANGED";
	public static final String TOPIC_APP_UPDATE_SHOW 				= "APP_UPDATE_SHOW";
	public static final String TOPIC_APP_UPDATE_HIDE 				= "APP_UPDATE_HIDE";
	public static final String TOPIC_APP_UPDATE_PROGRESS 			= "APP_UPDATE_PROGRESS";
	public static final String TOPIC_SHOW_NOTIFICATION 				= "SHOW_NOTIFICATION";
	public static final String TOPIC_HIDE_NOTIFICATION 				= "HIDE_NOTIFICATION";
	public static final String TOPIC_NETWORK_CLEARED				= "NETWORK_CLEARED";
	public static final String TOPIC_NETWORK_LOADED					= "NETWORK_LOADED";
	/**
	 * The string value is shorter than the constant name, so publishers and subscribers must both
	 * use the constant rather than a literal.
	 */
	public static final String TOPIC_NETWORK_LOADED_FOR_DISCOVERY	= "NETWORK_LOADED_DISCOVERY";
	/**
	 * ExitHandler sends this with null data after the network restore step, just before it closes
	 * the workbench.
	 */
	public static final String TOPIC_CLOSE_APP						= "CLOSE_APP";
	/**
	 * The value is "MAP_LABELS_CHANGED", not a string derived from the constant's name, so match
	 * on the constant.
	 */
	public static final String TOPIC_MAP_SETTINGS_CHANGED			= "MAP_LABELS_CHANGED";
	public static final String TOPIC_STATIC_MAPS_LOADED				= "STATIC_MAPS_LOADED";
	public static final String TOPIC_DYNAMIC_MAP_LOADED				= "DYNAMIC_MAP_LOADED";
	public static final String TOPIC_REMOVE_STATIC_MAP				= "REMOVE_STATIC_MAP";
	public static final String TOPIC_ENABLE_ACTION_BUTTON			= "ENABLE_ACTION_BUTTON";
	
	// Properties	
	public static final String TOPIC_PROPERTY_MSG					= "MSG";
	public static final String TOPIC_PROPERTY_NOTIFICATION_DATA 	= "NOTIFICATION_DATA";
	public static final String TOPIC_PROPERTY_NETWORK_DEVICE 		= "NETWORK_DEVICE";
	public static final String TOPIC_PROPERTY_PERCENTAGE 			= "PERCENTAGE";
	public static final String TOPIC_PROPERTY_ERROR_MSG 			= "ERROR_MSG";
	/**
	 * Key for the Stage that a stop-discovery request passes along with the event.
	 */
	public static final String TOPIC_PROPERTY_OWNER_STAGE			= "OWNER_STAGE";
	public static final String TOPIC_PROPERTY_CLEAR_DEVICES 		= "CLEAR_DEVICES";
	public static final String TOPIC_PROPERTY_MAP 					= "MAP";
	public static final String TOPIC_PROPERTY_SCAN_COUNTER			= "SCAN_COUNTER";
	public static final String TOPIC_PROPERTY_ENABLED				= "ENABLED";
	
}
