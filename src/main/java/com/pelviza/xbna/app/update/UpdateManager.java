package com.pelviza.xbna.app.update;

import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NotificationData;
import com.pelviza.xbna.app.utils.ImagesBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.ProgressDialog;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class is a custom implementation of the {@code AbstractUpdateManager} 
 * that handles the current application update process.
 * 
 * <p>It manages the update dialogs and the corresponding messages to the user.</p>
 * 
 * @see com.pelviza.efx.update.AbstractUpdateManager
 */
public class UpdateManager extends AbstractUpdateManager{
	
	/**
	 * This field is shared with the UI thread, which writes the user's answer before notifying the
	 * lock.
	 */
	private boolean result = false;
	private Object lock = new Object();
	private IEventBroker eventBroker;
	private String statusMessage;
	
	/**
	 * The dialog is static, so every instance shares it and it is created only once, on the FX
	 * thread.
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * Constructor. Obtains the application event broker.
	 */
	public UpdateManager() {
		super();
		// The event broker is fetched once from the application context, which must already exist
		// when this class is built.
		eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#start(boolean)
	 */
	@Override
	public void start(boolean silent) {
		super.start(silent);
		
		// A silent start opens no dialog, so the later questions go through notifications instead.
		if (!silent)
			openProgressDialog();
		
		// Show the update status.
		eventBroker.send("APP_UPDATE_SHOW", null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#checkUpdatesStarted()
	 */
	public void checkUpdatesStarted() {
		statusMessage = XBNAAddon.getBundle().getString("update.checking_updates");
		HashMap<String, Object> data = new HashMap<>();
		data.put("MSG", statusMessage);
		eventBroker.send("APP_UPDATE_PROGRESS", data);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updatesAvailable(boolean, java.lang.String)
	 */
	public void updatesAvailable(boolean available, String jsonResponse) {
		if (!available) {
			try {
				// The short pause gives the progress dialog, opened with runLater, a chance to
				// appear before its showing state is checked.
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			Platform.runLater(() -> {
				if (progressDialog != null && progressDialog.isShowing()) {
					XBNAAddon.openInformation(XBNAAddon.getBundle().getString("update.no_updates_title"), XBNAAddon.getBundle().getString("update.no_updates_message"));
				}
			});
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#shouldUpdate(java.lang.String, java.lang.String)
	 */
	public boolean shouldUpdate(String title, String message) {
		eventBroker.send("APP_UPDATE_HIDE", null);
		
		// With a visible dialog the user is asked with a modal question; otherwise a notification
		// with yes and no actions is shown.
		if (progressDialog != null && progressDialog.isShowing()) {
			result = openQuestion(title, message);
		} else {
			// We must use the lock and result objects because the 
			// openNotification method will run asynchronously!
			result = openNotification(message);
		}
		// The caller's thread stays blocked inside the helper until the user answers.
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateStarted()
	 */
	public void updateStarted() {
		statusMessage = XBNAAddon.getBundle().getString("update.downloading_installing");
		HashMap<String, Object> data = new HashMap<>();
		data.put("MSG", statusMessage);
		eventBroker.send("APP_UPDATE_PROGRESS", data);
		eventBroker.send("APP_UPDATE_SHOW", null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateProgress(int)
	 */
	public void updateProgress(int progress) {
		HashMap<String, Object> data = new HashMap<>();
		// The progress is appended to the last status message, for example "Downloading 42%".
		data.put("MSG", String.format("%s %d%%", statusMessage, progress));
		eventBroker.send("APP_UPDATE_PROGRESS", data);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#shouldRestart(java.lang.String, java.lang.String)
	 */
	public boolean shouldRestart(String title, String message) {
		eventBroker.send("APP_UPDATE_HIDE", null);
		
		if (progressDialog != null && progressDialog.isShowing()) {
			result = openQuestion(title, message);
		} else {
			result = openNotification(message);
		}
		
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateFinished()
	 */
	public void updateFinished() {
		eventBroker.send("APP_UPDATE_HIDE", null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.update.AbstractUpdateManager#updateError(java.lang.String, java.lang.String)
	 */
	public void updateError(String title, String message) {
		Platform.runLater(() -> {
			XBNAAddon.openError(title, message);
		});
	}
	
	/**
	 * Opens the update progress dialog.
	 */
	public static void openProgressDialog() {
		// Everything runs on the FX thread, so the first call only creates the dialog, and later
		// calls show it again if it is hidden.
		Platform.runLater(() -> {
			if (progressDialog == null) {
				progressDialog = XBNAAddon.createProgressDialog(getService(), getStage(),
						XBNAAddon.getBundle().getString("update.update_dialog_title"),
						XBNAAddon.getBundle().getString("update.update_dialog_message"));
				// The single button is relabelled so that closing the dialog lets the update keep
				// running in the background.
				progressDialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
				((Button)progressDialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setText(XBNAAddon.getBundle().getString("general.run_background"));
			} else {
				if (!progressDialog.isShowing())
					progressDialog.showAndWait();
			}
		});
	}
	
	/**
	 * Opens a question dialog with the given title and message.
	 * 
	 * <p>This method will wait until the dialog is closed.</p>
	 * 
	 * @param title The question title.
	 * @param message The question message.
	 * 
	 * @return {@code true} if user clicks on YES button, {@code false} otherwise.
	 */
	private boolean openQuestion(String title, String message) {
		// The result is reset first, so a wake-up with no answer reads false.
		result = false;
		
		Platform.runLater(() -> {
			result = XBNAAddon.openQuestion(title, message);
			// The notify call comes after the result is written, so the waiting thread reads the
			// answer.
			synchronized (lock) { lock.notify(); }
		});
		synchronized (lock) {
			try {
				// This must not run on the FX thread, or the runLater task could never run and the
				// wait would never end.
				lock.wait();
			} catch (InterruptedException e) {}
		}
		
		return result;
	}
	
	/**
	 * Opens a notification dialog with the given message.
	 * 
	 * <p>This method will wait until the dialog is closed.</p>
	 * 
	 * @param message The notification message.
	 * 
	 * @return {@code true} if user clicks on YES button, {@code false} otherwise.
	 */
	private boolean openNotification(String message) {
		result = false;
		
		ArrayList<Action> actions = new ArrayList<>();
		// Each action writes the result, wakes the waiting thread and hides the notification.
		Action yesAction = new Action(XBNAAddon.getBundle().getString("general.yes"), new Consumer<ActionEvent>() {
			@Override
			public void accept(ActionEvent t) {
				result = true;
				synchronized (lock) { lock.notify(); }
				eventBroker.send("HIDE_NOTIFICATION", null);
			}
		});
		Action noAction = new Action(XBNAAddon.getBundle().getString("general.no"), new Consumer<ActionEvent>() {
			@Override
			public void accept(ActionEvent t) {
				result = false;
				synchronized (lock) { lock.notify(); }
				eventBroker.send("HIDE_NOTIFICATION", null);
			}
		});
		actions.add(yesAction);
		actions.add(noAction);
		
		HashMap<String, Object> data = new HashMap<>();
		NotificationData notificationData = new NotificationData(message, ImagesBundle.getImage(ImagesBundle.APP_UPDATE), false, false, actions);
		data.put("NOTIFICATION_DATA", notificationData);
		eventBroker.send("SHOW_NOTIFICATION", data);
		
		synchronized (lock) {
			try {
				// This blocks until one of the actions is clicked, and there is no timeout.
				lock.wait();
			} catch (InterruptedException e) {}
		}
		
		return result;
	}
}
