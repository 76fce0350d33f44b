/*
 * Checks three map rules directly against the model and preference classes, with the program
 * started once only for its static add-on state and FX thread. The colour test installs its own
 * Zigbee quality ranges and passes hand-built connections to MapUtils. The layer test reorders a
 * static map's layers, saves through MapPreferencesManager and reads the list back. The location
 * test writes device locations, then swaps the install directory property and the add-on's private
 * preference store. A fresh store then reads a copied settings file, as after a restart.
 */
package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConnectionQuality;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.app.utils.MapUtils;
import com.pelviza.xbna.host.Platform;
import com.pelviza.xctung.network.core.model.Connection;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the maps: the colour of a connection from the stored quality ranges, the order of
 * the layers of a static map, and the device locations kept in the settings file.
 */
class MapRulesTest {

	/**
	 * Static because the static helpers use it; JUnit fills it once for the class, so layer images
	 * and the copied settings of all tests share it.
	 */
	@TempDir
	static Path folder;

	@BeforeAll
	static void startProgram() throws Exception {
		ProgramTestSupport.start();
	}

	@Test
	void aConnectionTakesTheColourOfTheStoredRangeOfItsWeakestKnownDirection() {
		Color weak = Color.web("#110000"), moderate = Color.web("#002200"), strong = Color.web("#000033"), top = Color.web("#444444");
		// The assertions below read the first number as a range's top and the second as its
		// bottom, so the four ranges touch at 50, 100 and 200.
		MapPreferencesManager.setConnectionQualitiesZB(List.of(new ConnectionQuality("Weak", "LQI", 50, 0, weak),
				new ConnectionQuality("Moderate", "LQI", 100, 50, moderate), new ConnectionQuality("Strong", "LQI", 200, 100, strong),
				new ConnectionQuality("Very strong", "LQI", 255, 200, top)));

		// 180 alone would fall in Strong (100..200), but the other direction, 99, is lower, so
		// Moderate (50..100) is expected.
		assertEquals(moderate, color(XBeeProtocol.ZIGBEE, 180, 99), "the weaker direction decides");
		// The weaker direction is 100, exactly the top of Moderate and the bottom of Strong, and
		// Strong is expected.
		assertEquals(strong, color(XBeeProtocol.ZIGBEE, 100, 150), "a shared limit belongs to the upper range");
		// With the back direction unknown, only 255 counts, which lands in Very strong (200..255).
		assertEquals(top, color(XBeeProtocol.ZIGBEE, 255, Connection.UNKNOWN_QUALITY), "an unknown direction is left out");
		assertEquals(MapUtils.CONNECTION_COLOR_DEFAULT, color(XBeeProtocol.ZIGBEE, Connection.UNKNOWN_QUALITY, Connection.UNKNOWN_QUALITY));
		// 300 is above every stored top, so the default colour comes back, the same as when
		// neither direction is known.
		assertEquals(MapUtils.CONNECTION_COLOR_DEFAULT, color(XBeeProtocol.ZIGBEE, 300, 300), "outside every range");
		// DigiMesh links are measured in dBm against their own ranges (default: weak is -100..-88).
		assertEquals(MapPreferencesManager.getConnectionQualitiesDM().get(0).getColor(), color(XBeeProtocol.DIGI_MESH, -70, -95));
	}

	@Test
	void staticMapsKeepTheOrderOfTheirLayersAndTheShownLayerThroughSaveAndLoad() throws Exception {
		List<MapLayer> layers = List.of(layer("Ground"), layer("First floor"), layer("Roof"));
		// The location's first argument is read back as posY (36.6) and the second as posX
		// (-0.73), and the id as a long 11.
		StaticMap map = new StaticMap("Plant", layers, new Location(36.6, -0.73), 11);
		onFx(() -> XBNAAddon.getStaticMaps().setAll(map));
		// The layers panel moves "Roof" to the top, the user shows "First floor", and the program
		// saves its maps (as it does at close).
		ObservableList<MapLayer> items = map.getLayers();
		// Starting from Ground, First floor, Roof: index 2 takes First floor, then index 1 takes
		// Ground, then index 0 takes Roof from the original list, giving Roof, Ground, First
		// floor; each slot is copied before it is overwritten.
		onFx(() -> {
			items.set(2, items.get(1));
			items.set(1, items.get(0));
			items.set(0, layers.get(2));
			map.setSelectedLayer(layers.get(1));
		});
		// Writes the maps to the preferences; the next line reads them back through the same
		// manager rather than from memory.
		MapPreferencesManager.updateStaticMapsList();

		StaticMap loaded = MapPreferencesManager.getStaticMapsList().get(0);
		assertEquals(List.of("Roof", "Ground", "First floor"), loaded.getLayers().stream().map(MapLayer::getName).collect(Collectors.toList()));
		// The images are compared too, so each name must come back with its own file, not just in
		// the right order.
		assertEquals(List.of(layers.get(2).getImage(), layers.get(0).getImage(), layers.get(1).getImage()),
				loaded.getLayers().stream().map(MapLayer::getImage).collect(Collectors.toList()));
		assertEquals("First floor", loaded.getSelectedLayer().getName());
		assertEquals(List.of("Plant", 11L, 36.6, -0.73), List.of(loaded.getName(), loaded.getStaticMapID(),
				loaded.getLocation().getPosY(), loaded.getLocation().getPosX()));
	}

	@Test
	void locationsAreReadBackFromTheSettingsFileByANewPreferenceStore() throws Exception {
		// A map without a geographic location, saved first so a device location can point at it
		// and its second layer.
		StaticMap map = new StaticMap("Warehouse", List.of(layer("Hall"), layer("Office")), null, 12);
		onFx(() -> XBNAAddon.getStaticMaps().setAll(map));
		MapPreferencesManager.updateStaticMapsList();
		NetworkDevice onMap = device("0013A20041A2B021"), onEarth = device("0013A20041A2B031"), moved = device("0013A20041A2B032");
		// A location on the static map's "Office" layer; the test expects 120.5 back as posY and
		// 310 as posX.
		onMap.setLocation(new Location(120.5, 310, map, map.getLayers().get(1)));
		onEarth.setLocation(new Location(36.61, -0.72));
		// Set and then cleared, so the reload must find no entry for this device.
		moved.setLocation(new Location(1, 2));
		moved.setLocation(null);

		// A restart: a store opened on a copy of the settings file, and the maps read from it.
		Path copy = folder.resolve("restarted");
		Files.createDirectories(copy.resolve("settings"));
		// Kept so the finally block can restore the real install directory.
		String installDir = System.getProperty(Platform.INSTALL_DIR_PROPERTY);
		Files.copy(Path.of(installDir, "settings", "app.settings"), copy.resolve("settings/app.settings"));
		// Reflection reaches the add-on's private static store; setting it to null below relies on
		// the add-on opening a new one from the install directory then in force.
		Field store = XBNAAddon.class.getDeclaredField("preferenceStore");
		store.setAccessible(true);
		Object oldStore = store.get(null);
		try {
			System.setProperty(Platform.INSTALL_DIR_PROPERTY, copy.toString());
			store.set(null, null);
			// The maps are put back into the add-on so the location lookup can match them; the
			// assertSame checks below need these very objects.
			List<StaticMap> maps = MapPreferencesManager.getStaticMapsList();
			onFx(() -> XBNAAddon.getStaticMaps().setAll(maps));

			// device() builds a new NetworkDevice that shares only the MAC, so the location can
			// only come from the settings file.
			Location read = MapPreferencesManager.getDeviceLocation(device(onMap.getMacAddress()));
			assertEquals(List.of(120.5, 310.0), List.of(read.getPosY(), read.getPosX()));
			assertSame(maps.get(0), read.getStaticMap());
			assertSame(maps.get(0).getLayers().get(1), read.getMapLayer());
			read = MapPreferencesManager.getDeviceLocation(device(onEarth.getMacAddress()));
			// A two-argument location is a geographic one, so isStaticLocation must be false.
			assertEquals(List.of(36.61, -0.72, false), List.of(read.getPosY(), read.getPosX(), read.isStaticLocation()));
			assertEquals(null, MapPreferencesManager.getDeviceLocation(device(moved.getMacAddress())), "a removed location stays removed");
		} finally {
			// Restored in finally so later tests get the original directory and store even when an
			// assertion fails.
			System.setProperty(Platform.INSTALL_DIR_PROPERTY, installDir);
			store.set(null, oldStore);
		}
	}

	private static Color color(XBeeProtocol protocol, int sourceToDestination, int destinationToSource) {
		// Fixed MACs and ACTIVE statuses; only the protocol and the two direction qualities vary
		// between calls.
		Connection connection = new Connection("0013A20041A2B010", "0013A20041A2B001", sourceToDestination, destinationToSource,
				RouteStatus.ACTIVE, RouteStatus.ACTIVE);
		connection.setProtocol(protocol);
		return MapUtils.determineConnectionColor(connection);
	}

	private static MapLayer layer(String name) throws Exception {
		File image = Files.createTempFile(folder, "layer", ".png").toFile();
		return new MapLayer(name, image);
	}

	private static NetworkDevice device(String mac) {
		// Only the MAC takes part in the location lookups; the other fields are filler.
		return new NetworkDevice(mac, "FFFE", "NODE", XBeeDeviceType.ROUTER, "4061", "2E43");
	}
}
