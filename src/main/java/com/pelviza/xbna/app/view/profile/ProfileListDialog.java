package com.pelviza.xbna.app.view.profile;

import com.pelviza.efx.uicomponents.view.AbstractDialogController;
import com.pelviza.efx.wizard.EFXWizard;
import com.pelviza.efx.wizard.EFXWizardConfiguration;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.EventConstants;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConfigurationProfile;
import com.pelviza.xbna.app.preferences.GeneralPreferencesManager;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.wizard.AddProfileWizard;
import com.pelviza.xctung.firmware.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Configuration dialog: the list of configuration profiles to program. Profiles
 * are added with the {@link AddProfileWizard} and removed from the list; Start
 * stores them with {@link XBNAAddon#updateConfigurationProfiles(ObservableList)}
 * and starts the programming.
 */
public class ProfileListDialog extends AbstractDialogController {

	// Constants.
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/profile/ProfileListLayout.fxml"; //$NON-NLS-1$

	// Variables.
	private static int WIDTH = 640;
	private static int HEIGHT = 460;

	// FXML controls.
	@FXML
	private TableView<ConfigurationProfile> profilesTableView;
	@FXML
	private TableColumn<ConfigurationProfile, String> profilePathTableColumn;
	@FXML
	private TableColumn<ConfigurationProfile, String> targetGroupsTableColumn;
	@FXML
	private Button addProfileButton;
	@FXML
	private Button removeProfileButton;

	private final ObservableList<ConfigurationProfile> profiles = FXCollections.observableArrayList();

	/**
	 * Class constructor. Instantiates a new {@code ProfileListDialog} object.
	 */
	public ProfileListDialog() {
		super(XBNAAddon.getBundle().getString("profile.dialog.title"), XBNAAddon.getBundle().getString("profile.dialog.description"), FXML_LAYOUT, XBNAAddon.getBundle()); //$NON-NLS-1$ //$NON-NLS-2$
		// Minimum and preferred sizes are equal, so the dialog opens at its minimum size and can
		// only grow.
		minWidth = WIDTH;
		minHeight = HEIGHT;
		prefWidth = WIDTH;
		prefHeight = HEIGHT;
		setResizable(true);
	}

	/**
	 * Shows the dialog, after the guidance about profiles unless the user
	 * asked not to see it again.
	 * 
	 * @param owner The owner window.
	 */
	@Override
	public void show(Stage owner) {
		if (GeneralPreferencesManager.profileShowInfoDialog()) {
			// The callback stores the negation: ticking "don't show again" stores false.
			XBNAAddon.openDontShowAgainInfo(
					XBNAAddon.getBundle().getString("profile.tutorial.title"), //$NON-NLS-1$
					XBNAAddon.getBundle().getString("profile.tutorial.description"), //$NON-NLS-1$
					dontShowAgain -> GeneralPreferencesManager.setProfileShowInfoDialog(!dontShowAgain));
		}
		super.show(owner);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#initializeControls()
	 */
	@Override
	protected void initializeControls() {
		profilePathTableColumn.setCellValueFactory(features -> features.getValue().profilePathProperty());
		targetGroupsTableColumn.setCellValueFactory(features -> features.getValue().targetGroupsProperty());
		profilesTableView.setItems(profiles);

		addProfileButton.setGraphic(new ImageView(ImagesBundle.getImage(ImagesBundle.ADD_PROFILE)));
		// Disabled while nothing is selected. handleRemoveProfile still checks for null.
		removeProfileButton.disableProperty().bind(profilesTableView.getSelectionModel().selectedItemProperty().isNull());

		okButton.setText(XBNAAddon.getBundle().getString("profile.dialog.button.start")); //$NON-NLS-1$
		// Each add or remove re-runs validation, so Start is enabled only while at least one
		// profile is listed.
		profiles.addListener((ListChangeListener<ConfigurationProfile>) change -> validateDialog());
		// The listener fires only on changes, so the empty starting list is validated here to
		// disable Start.
		validateDialog();
	}

	/**
	 * Called when the add button is pressed: opens the wizard to add a
	 * profile and adds the profile it builds.
	 */
	@FXML
	private void handleAddProfile() {
		// The configuration builds a fresh set of wizards on every call.
		HashMap<String, EFXWizard> wizards = ContextInjectionFactory.make(EFXWizardConfiguration.class,
				XBNAAddon.getEclipseContext()).getWizards();
		EFXWizard wizard = wizards.get(AddProfileWizard.WIZARD_ID);
		// The configuration builds every registered wizard; the ones not shown here are closed at
		// once so they release what their constructors took (the scan wizard subscribes to events).
		for (EFXWizard other : wizards.values())
			if (other != wizard)
				other.handleOnClose();
		// The other wizards are already closed here, even when this one is missing.
		if (!(wizard instanceof AddProfileWizard)) {
			AppLogger.logError(String.format("Wizard '%s' not found.", AddProfileWizard.WIZARD_ID), getClass());
			return;
		}
		AddProfileWizard addProfileWizard = (AddProfileWizard) wizard;
		addProfileWizard.show(stage);
		ConfigurationProfile profile = addProfileWizard.getConfigurationProfile();
		// A null profile means the wizard finished without a result, so nothing is added.
		if (profile != null) {
			profiles.add(profile);
			// Selecting the new profile also enables the remove button.
			profilesTableView.getSelectionModel().select(profile);
		}
	}

	/**
	 * Called when the remove button is pressed: removes the selected profile
	 * and its extracted files.
	 */
	@FXML
	private void handleRemoveProfile() {
		ConfigurationProfile profile = profilesTableView.getSelectionModel().getSelectedItem();
		if (profile == null)
			return;
		profiles.remove(profile);
		// The profile owns its extracted files, so they go with it.
		FileUtils.delete(new File(profile.getProfileTempPath()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#okPressed()
	 */
	@Override
	protected void okPressed() {
		if (!validateDialog())
			return;
		// A new list is passed, so later changes to this dialog's list do not alter the stored
		// one.
		XBNAAddon.updateConfigurationProfiles(FXCollections.observableArrayList(profiles));
		close();
		// The list is not cleared on Start, so the count is still correct and the extracted files
		// stay for programming.
		AppLogger.logInfo(String.format("Start programming %d configuration profile(s).", profiles.size()), getClass());
		XBNAAddon.getEclipseContext().get(IEventBroker.class).send(EventConstants.TOPIC_START_PROGRAMMING, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#cancelPressed()
	 */
	@Override
	protected void cancelPressed() {
		// The profiles are not used, so their extracted files are removed.
		for (ConfigurationProfile profile : profiles)
			FileUtils.delete(new File(profile.getProfileTempPath()));
		// Cleared so that validation and any later Start see no profiles.
		profiles.clear();
		close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		// Can run before the FXML fields are injected.
		boolean valid = !profiles.isEmpty();
		// okButton is null until the layout has been loaded.
		if (okButton != null)
			okButton.setDisable(!valid);
		return valid;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#getImage()
	 */
	@Override
	protected Image getImage() {
		return ImagesBundle.getImage(ImagesBundle.WIZARD_UPDATE_NETWORK);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#getIcon()
	 */
	@Override
	protected Image getIcon() {
		return ImagesBundle.getImage(ImagesBundle.XBNA_ICON);
	}
}
