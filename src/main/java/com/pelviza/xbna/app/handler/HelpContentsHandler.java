package com.pelviza.xbna.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;

import java.awt.Desktop;
import java.net.URI;
import java.text.MessageFormat;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler class responsible for opening the browser to display the XBNA documentation.
 */
public class HelpContentsHandler {
	
	public static final String XBNA_DOC_PAGE = "https://docs.example/documentation/xbna/default.htm";
	
	/**
	 * Displays the XBNA documentation page in the browser configured by default.
	 */
	@Execute
	public void execute() {		
		// Without AWT Desktop support, the user gets an error dialog showing the URL instead.
		if (Desktop.isDesktopSupported()) {
			// Desktop is supported, so open the XBNA documentation page
			try {
				// Any failure, a bad URI or no browser, is logged and reported with the URL.
				Desktop.getDesktop().browse(new URI(XBNA_DOC_PAGE));
			} catch (Exception e) {
				// Error opening doc page. Log error and show popup.
				AppLogger.logError(e.getMessage(), e, XBNAAddon.class);
				XBNAAddon.openError(XBNAAddon.getBundle().getString("error.opening_doc_title"),
						MessageFormat.format(XBNAAddon.getBundle().getString("error.opening_doc_message"), XBNA_DOC_PAGE));
			}
		} else {
			// Desktop not supported, so show error popup.
			AppLogger.logError("Error opening help contents, desktop not supported", XBNAAddon.class);
			XBNAAddon.openError(XBNAAddon.getBundle().getString("error.opening_doc_title"),
					MessageFormat.format(XBNAAddon.getBundle().getString("error.opening_doc_message"), XBNA_DOC_PAGE));
		}
	}
}
