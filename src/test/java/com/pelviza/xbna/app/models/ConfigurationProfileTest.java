/*
 * Builds a profile targeting routers and the coordinator, then checks that the shown text joins
 * the groups with " - " in list order and becomes empty once an empty list is set.
 */
package com.pelviza.xbna.app.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The target groups a configuration profile shows in the profile list.
 */
class ConfigurationProfileTest {

	@Test
	void theShownGroupsFollowTheGroupsSet() {
		ConfigurationProfile profile = new ConfigurationProfile(new XBeeProfile("routers.xpro", FlashFirmwareAction.DONT_FLASH,
				false, "fw.xml", new ArrayList<>()), "tmp", new ArrayList<>(), Arrays.asList(TargetGroup.ROUTERS, TargetGroup.COORDINATOR));
		assertEquals("Routers - Coordinator", profile.targetGroupsProperty().get());
		// Setting the groups after construction must update the shown text too.
		profile.setTargetGroups(new ArrayList<>());
		assertEquals("", profile.targetGroupsProperty().get());
	}
}
