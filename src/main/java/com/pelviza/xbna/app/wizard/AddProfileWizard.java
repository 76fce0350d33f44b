package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizard;
import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.xbna.app.models.ConfigurationProfile;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.utils.FileUtils;

import java.io.File;

import javafx.scene.image.Image;

/**
 * Wizard that adds a configuration profile: page 0 selects the profile file
 * ({@link SelectProfileWizardPage}), page 1 its target devices
 * ({@link SelectTargetDevicesWizardPage}). When it finishes, the new
 * {@link ConfigurationProfile} is available through
 * {@link #getConfigurationProfile()}.
 */
public class AddProfileWizard extends EFXWizard {

	/** Identifier of the wizard in the wizards extension point. */
	public static final String WIZARD_ID = "com.pelviza.xbna.app.wizards.addProfile";

	/**
	 * Stays null unless Finish passes every check. Null means no result, both for callers and for
	 * handleOnClose.
	 */
	private ConfigurationProfile configurationProfile = null;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#getImage()
	 */
	@Override
	protected Image getImage() {
		return ImagesBundle.getImage(ImagesBundle.WIZARD_ADD_PROFILE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#getIcon()
	 */
	@Override
	protected Image getIcon() {
		return ImagesBundle.getImage(ImagesBundle.XBNA_ICON);
	}

	/**
	 * Returns the profile read by the profile page.
	 * 
	 * @return The profile, {@code null} if none was read.
	 */
	public XBeeProfile getXBeeProfile() {
		SelectProfileWizardPage profilePage = getProfilePage();
		// Null also when the wizard has no profile page.
		return profilePage != null ? profilePage.getXBeeProfile() : null;
	}

	/**
	 * Returns the configuration profile built when the wizard finished.
	 * 
	 * @return The configuration profile, {@code null} if the wizard was
	 *         canceled.
	 */
	public ConfigurationProfile getConfigurationProfile() {
		return configurationProfile;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleFinishButtonPressed()
	 */
	@Override
	public void handleFinishButtonPressed() {
		SelectProfileWizardPage profilePage = getProfilePage();
		SelectTargetDevicesWizardPage targetsPage = getTargetsPage();
		// Finish is enabled on the targets page only, once it validated the profile and targets.
		if (profilePage == null || targetsPage == null || profilePage.getXBeeProfile() == null
				|| !targetsPage.validatePage())
			return;
		// Set before close(), so that handleOnClose sees a result and keeps the extracted folder
		// this profile points to.
		configurationProfile = new ConfigurationProfile(profilePage.getXBeeProfile(), profilePage.getDestProfilePath(),
				targetsPage.getSelectedDevices(), targetsPage.getSelectedTargetGroups());
		close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleCancelButtonPressed()
	 */
	@Override
	public void handleCancelButtonPressed() {
		close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleOnClose()
	 */
	@Override
	public void handleOnClose() {
		// Without a result nobody uses the extracted profile, so its folder is removed.
		SelectProfileWizardPage profilePage = getProfilePage();
		// A wizard without a profile page has no folder to remove.
		if (configurationProfile == null && profilePage != null)
			FileUtils.delete(new File(profilePage.getDestProfilePath()));
	}

	private SelectProfileWizardPage getProfilePage() {
		// The first page of that type is used. Null if there is none.
		for (EFXWizardPage page : pages)
			if (page instanceof SelectProfileWizardPage)
				return (SelectProfileWizardPage) page;
		return null;
	}

	private SelectTargetDevicesWizardPage getTargetsPage() {
		for (EFXWizardPage page : pages)
			if (page instanceof SelectTargetDevicesWizardPage)
				return (SelectTargetDevicesWizardPage) page;
		return null;
	}
}
