/*
 * Holds the XML element and attribute names as string constants in one interface, so every class
 * that reads or builds this XML can share the same tag text. Each value is the literal name as it
 * appears in the XML.
 */
package com.pelviza.xbna.app.utils;

/**
 * Fields in an interface are implicitly public, static and final, so the explicit modifiers change
 * nothing, and a class that implements this interface can use the names without qualification.
 */
public interface XMLTags {

	// Elements.
	public static final String ITEM_NETWORK = "network"; //$NON-NLS-1$
	/**
	 * Element names are lowercase with underscores between words, as in nwk_address; changing a
	 * value changes the tag text the XML must carry.
	 */
	public static final String ITEM_DEVICES = "devices"; //$NON-NLS-1$
	public static final String ITEM_DEVICE = "device"; //$NON-NLS-1$
	public static final String ITEM_ROLE = "role"; //$NON-NLS-1$
	public static final String ITEM_NWK_ADDRESS = "nwk_address"; //$NON-NLS-1$
	public static final String ITEM_PARENT_ADDRESS = "parent_address"; //$NON-NLS-1$
	public static final String ITEM_NODE_ID = "node_id"; //$NON-NLS-1$
	public static final String ITEM_FW_VERSION = "fw_version"; //$NON-NLS-1$
	public static final String ITEM_HW_VERSION = "hw_version"; //$NON-NLS-1$
	public static final String ITEM_CONNECTIONS = "connections"; //$NON-NLS-1$
	public static final String ITEM_CONNECTION = "connection"; //$NON-NLS-1$
	public static final String ITEM_STRENGTH = "strength"; //$NON-NLS-1$
	public static final String ITEM_STATUS = "status"; //$NON-NLS-1$
	public static final String ITEM_LOCATION = "location"; //$NON-NLS-1$
	public static final String ITEM_POS_Y = "pos_y"; //$NON-NLS-1$
	public static final String ITEM_POS_X = "pos_x"; //$NON-NLS-1$
	public static final String ITEM_MAP_TYPE = "map_type"; //$NON-NLS-1$
	public static final String ITEM_MAP_PATH = "map_path"; //$NON-NLS-1$
	public static final String ITEM_DYNAMIC_MAP = "dynamic_map"; //$NON-NLS-1$
	public static final String ITEM_ZOOM = "zoom"; //$NON-NLS-1$
	public static final String ITEM_STATIC_MAPS = "static_maps"; //$NON-NLS-1$
	/**
	 * The same text "static_map" is also ATTRIBUTE_STATIC_MAP, so only the element or attribute
	 * lookup in use tells the two apart.
	 */
	public static final String ITEM_STATIC_MAP = "static_map"; //$NON-NLS-1$
	public static final String ITEM_LAYERS = "layers"; //$NON-NLS-1$
	/**
	 * "layer" is likewise shared with ATTRIBUTE_LAYER.
	 */
	public static final String ITEM_LAYER = "layer"; //$NON-NLS-1$
	public static final String ITEM_IMAGE = "image"; //$NON-NLS-1$
	
	public static final String ITEM_DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String ITEM_DATE = "date"; //$NON-NLS-1$
	
	public static final String ITEM_SERIAL_CONFIG = "serial_config"; //$NON-NLS-1$
	public static final String ITEM_PORT = "port"; //$NON-NLS-1$
	public static final String ITEM_BAUD_RATE = "baud_rate"; //$NON-NLS-1$
	public static final String ITEM_DATA_BITS = "data_bits"; //$NON-NLS-1$
	public static final String ITEM_STOP_BITS = "stop_bits"; //$NON-NLS-1$
	public static final String ITEM_PARITY = "parity"; //$NON-NLS-1$
	public static final String ITEM_FLOW_CONTROL = "flow_control"; //$NON-NLS-1$
	public static final String ITEM_PROTOCOL = "protocol"; //$NON-NLS-1$
	public static final String ITEM_MAP_ID = "map_id"; //$NON-NLS-1$
	
	// Attributes.
	public static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
	public static final String ATTRIBUTE_ADDRESS = "address"; //$NON-NLS-1$
	public static final String ATTRIBUTE_TYPE = "type"; //$NON-NLS-1$
	public static final String ATTRIBUTE_STATIC_MAP = "static_map"; //$NON-NLS-1$
	public static final String ATTRIBUTE_LAYER = "layer"; //$NON-NLS-1$
}
