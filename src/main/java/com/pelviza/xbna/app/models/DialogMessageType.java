package com.pelviza.xbna.app.models;

/**
 * Enumerative that contains the different supported and known dialog message types.
 * <p>
 * Contains also methods to retrieve the style class.
 */
public enum DialogMessageType {
	/**
	 * Each value names the style class used for the dialog's description text.
	 */
	INFO("description"),
	WARNING("description-warning"),
	ERROR("description-error");
	
	private String styleClass;
	
    /**
     * Creates a new {@link DialogMessageType} element with the given parameters.
     * 
     * @param styleClass The style class for this type of message.
     */
	DialogMessageType(String styleClass){
		this.styleClass = styleClass;
	}
	
    /**
     * Returns the style class of the dialog message type.
     * 
     * @return The style class of the dialog message type.
     */
	public String getStyleClass(){
		return styleClass;
	}
	
}
