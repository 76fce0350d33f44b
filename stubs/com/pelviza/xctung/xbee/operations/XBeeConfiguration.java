/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.operations): reads and writes the AT settings
 * of a module over the xbee stand-in. */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.util.ArrayList;

/**
 * Reads and writes the AT settings of a module, local or remote. Values are hexadecimal text (text settings such
 * as NI hold their ASCII bytes).
 */
public class XBeeConfiguration {

	/** Start of the message of {@link #writeSettings} when the module refused some settings. */
	private static final String ERROR_WRITING = "Error writing the following AT parameters:\n";
	private static final String TASK_WRITE = "Writing settings...";
	private static final String TASK_READ = "Reading settings...";
	private static final String SAVE_COMMAND = "WR";

	private XBeeConfiguration() {
	}

	/**
	 * Writes a parameter and applies it at once.
	 * 
	 * @param device The module.
	 * @param atCommand The AT command.
	 * @param value The value, hexadecimal text.
	 * @param listener Progress listener, may be {@code null}.
	 * @return The status the module answers.
	 * @throws XBeeException if the module does not answer.
	 */
	public static ATCommandStatus setParameter(XBeeDevice device, String atCommand, String value,
			IOperationProgressListener listener) throws XBeeException {
		if (listener != null)
			listener.subTask(String.format("Setting %s...", atCommand));
		return device.setParameter(atCommand, value);
	}

	/**
	 * Reads a parameter.
	 * 
	 * @param device The module.
	 * @param atCommand The AT command.
	 * @param listener Progress listener, may be {@code null}.
	 * @return The value, hexadecimal text.
	 * @throws XBeeException if the module does not answer or has no such parameter.
	 */
	public static String readParameter(XBeeDevice device, String atCommand, IOperationProgressListener listener)
			throws XBeeException {
		if (listener != null)
			listener.subTask(String.format("Reading %s...", atCommand));
		return device.readParameter(atCommand);
	}

	/**
	 * Writes settings in list order (an {@code RE} with a blank value restores the defaults), then applies and
	 * saves them all at once, so serial settings such as BD change only at the end.
	 * 
	 * @param device The module.
	 * @param settings The settings, with the values to write.
	 * @param listener Progress listener, may be {@code null}.
	 * @return {@code null} on success; {@code "Error writing the following AT parameters:\n\n- XX: reason..."}
	 *         when the module refused some settings (the others were written and saved); another message if the
	 *         module stopped answering or could not save.
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener) {
		if (listener != null) {
			listener.startProgress(TASK_WRITE, false);
			listener.beginTask(TASK_WRITE, settings.size() + 1);
		}
		StringBuilder refused = new StringBuilder();
		String error = null;
		try {
			for (AbstractXBeeSetting setting : settings) {
				String command = setting.getATCommand();
				if (listener != null)
					listener.subTask(String.format("Writing %s...", command));
				ATCommandStatus status = device.queueParameter(command, setting.getCurrentValue());
				if (status != ATCommandStatus.OK)
					refused.append("\n- ").append(command).append(": ").append(status.getDescription());
				if (listener != null)
					listener.worked(1);
			}
			if (listener != null)
				listener.subTask("Saving settings...");
			ATCommandStatus status = device.setParameter(SAVE_COMMAND, "");
			if (status != ATCommandStatus.OK)
				error = String.format("Error saving the settings: %s", status.getDescription());
			else if (listener != null)
				listener.worked(1);
		} catch (XBeeException e) {
			error = String.format("Error writing the settings: %s", e.getMessage());
		}
		if (listener != null) {
			listener.finishProgress();
			listener.done();
		}
		if (error != null)
			return error;
		return refused.length() == 0 ? null : ERROR_WRITING + refused;
	}

	/**
	 * Reads the current value of each setting into it. Settings the module does not answer, or answers empty
	 * (write-only ones such as KY), keep their value.
	 * 
	 * @param device The module.
	 * @param settings The settings.
	 * @param listener Progress listener, may be {@code null}.
	 * @return The number of settings read.
	 */
	public static int readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings,
			IOperationProgressListener listener) {
		if (listener != null) {
			listener.startProgress(TASK_READ, false);
			listener.beginTask(TASK_READ, settings.size());
		}
		int read = 0;
		for (AbstractXBeeSetting setting : settings) {
			try {
				String value = readParameter(device, setting.getATCommand(), listener);
				if (value != null && !value.isEmpty()) {
					setting.setCurrentValue(value);
					read++;
				}
			} catch (XBeeException e) {
				// The setting keeps its value.
			}
			if (listener != null)
				listener.worked(1);
		}
		if (listener != null) {
			listener.finishProgress();
			listener.done();
		}
		return read;
	}
}
