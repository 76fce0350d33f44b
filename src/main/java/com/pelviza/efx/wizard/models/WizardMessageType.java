package com.pelviza.efx.wizard.models;

/**
 * Specifies the different message types that a wizard page can have.
 *
 */
public enum WizardMessageType {

	/**
	 * Each constant carries the CSS style class used to render a page message of that type.
	 */
	INFO("description"), WARNING("description-warning"), ERROR("description-error");
	
	private String styleClass;
	
	private WizardMessageType(String styleClass) {
		this.styleClass = styleClass;
	}
	
	/**
	 * Returns this wizard message type's style class.
	 *
	 * @return The wizard message type's style class.
	 */
	public String getStyleClass() {
		return styleClass;
	}
}
