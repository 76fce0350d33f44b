/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.listeners): how the library asks the user
 * (implemented by the application). */
package com.pelviza.xctung.xbee.listeners;

/**
 * Shows the library's questions and messages to the user.
 */
public interface IDialogListener {

	/**
	 * Asks a yes or no question.
	 * 
	 * @param title The title.
	 * @param message The question.
	 * @return {@code true} for yes.
	 */
	boolean showQuestion(String title, String message);

	/**
	 * Shows information.
	 * 
	 * @param title The title.
	 * @param message The information.
	 */
	void showInformation(String title, String message);

	/**
	 * Shows an error.
	 * 
	 * @param title The title.
	 * @param message The error.
	 */
	void showError(String title, String message);

	/**
	 * Asks a yes or no question with a "do not show again" choice.
	 * 
	 * @param title The title.
	 * @param message The question.
	 * @return The answer and the "do not show again" choice, {@code null} if the user was not asked.
	 */
	boolean[] showDontShowAgainQuestion(String title, String message);
}
