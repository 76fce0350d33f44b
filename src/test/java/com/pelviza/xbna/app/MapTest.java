/*
 * Drives the map views of the running program with synthetic devices and hand-built events on the
 * FX thread. Setup starts the program once and installs seven prepared router devices as the
 * network; each test then adds static maps or locations, fires drag, drop, mouse and key events
 * directly at nodes, feeds connections through XBNAAddon.updateConnections, and reads back
 * markers, lines, pop-over labels and saved locations. The root, the device list and the add-on's
 * static maps are shared and accumulate across tests; each test works on its own devices by index
 * (0, 1 to 3, 4 to 6) and its own map id. Helpers find controls by style class and bundle text.
 */
package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.button;
import static com.pelviza.xbna.app.ProgramTestSupport.find;
import static com.pelviza.xbna.app.ProgramTestSupport.findLabeled;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lynden.gmapsfx.GoogleMapView;
import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConnectionLine;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.models.ZoomableScrollPane;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.host.HostWorkbench;
import com.pelviza.xctung.network.core.model.Connection;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maps as the user works them: the static map dialog, devices dropped from the map's device
 * list onto a static map, connection lines and their details, and the dynamic map.
 */
class MapTest {

	/**
	 * Shared by every test; set once in the class setup.
	 */
	private static HostWorkbench workbench;
	private static Parent root;
	/**
	 * The seven devices in creation order; tests take them by index, and drop() locates each by
	 * its index in the add-on's device list.
	 */
	private static List<NetworkDevice> devices;

	@TempDir
	static Path folder;

	@BeforeAll
	static void startProgram() throws Exception {
		workbench = ProgramTestSupport.start();
		// Read on the FX thread once and reused by all helpers as the search root.
		root = onFx(() -> workbench.getMainStage().getScene().getRoot());
		// The devices of a discovery, all prepared, and the connections shown.
		devices = new ArrayList<>();
		for (String mac : List.of("0013A20041A2B010", "0013A20041A2B001", "0013A20041A2B021", "0013A20041A2B022",
				"0013A20041A2B031", "0013A20041A2B032", "0013A20041A2B033")) {
			// The MAC's last four hex digits serve as the short address and, after "N-", as node
			// id: 0013A20041A2B010 gives B010 and N-B010.
			NetworkDevice device = new NetworkDevice(mac, mac.substring(12), "N-" + mac.substring(12), XBeeDeviceType.ROUTER, "4061", "2E43");
			device.setPrepared(true);
			devices.add(device);
		}
		// The add-on's device list is replaced with these devices; drop() depends on the map's
		// list view showing that very list.
		onFx(() -> XBNAAddon.updateNetworkDevices(FXCollections.observableArrayList(devices)));
	}

	@Test
	void theStaticMapDialogRefusesAnEmptyOrADuplicateName() throws Exception {
		// A map named "Ground floor" exists first, so the dialog has a name to reject as a
		// duplicate.
		onFx(() -> XBNAAddon.getStaticMaps().add(new StaticMap("Ground floor", List.of(layer("g")), null, 21)));
		// A copy taken now for the final check that Cancel added nothing.
		List<StaticMap> maps = onFx(() -> new ArrayList<>(XBNAAddon.getStaticMaps()));
		MenuItem add = onFx(() -> {
			// The last item of the static maps selector is taken as the add action.
			List<MenuItem> items = selector("map.layout.static_maps").getItems();
			return items.get(items.size() - 1);
		});
		// Fired later on the FX thread without waiting on it; the dialog is then awaited by its
		// bundle title.
		Platform.runLater(add::fire);
		Stage dialog = awaitWindow(workbench, XBNAAddon.getBundle().getString("map.dialog.static_map.add.title"));
		TextField name = onFx(() -> find(dialog.getScene().getRoot(), TextField.class));
		// With one layer in the table, the name is what the loop below varies; the valid name at
		// the end must enable Add.
		onFx(() -> ((TableView<MapLayer>) find(dialog.getScene().getRoot(), TableView.class)).getItems().add(layer("h")));

		// The empty text must show the name_empty message and "Ground floor" the name_duplicated
		// one, and in both cases Add stays disabled.
		for (String text : List.of("", "Ground floor")) {
			onFx(() -> name.setText(text));
			String message = XBNAAddon.getBundle().getString(text.isEmpty() ? "map.dialog.static_map.error.name_empty"
					: "map.dialog.static_map.error.name_duplicated");
			assertNotNull(onFx(() -> findLabeled(dialog.getScene().getRoot(), Label.class, message)), message);
			assertTrue(button(dialog, "Add").isDisabled());
		}
		onFx(() -> name.setText("Warehouse"));
		assertFalse(button(dialog, "Add").isDisabled());
		press(dialog, "Cancel");
		waitUntil("the dialog closes", 10000, () -> !dialog.isShowing());
		assertEquals(maps, onFx(() -> new ArrayList<>(XBNAAddon.getStaticMaps())), "no map was added");
	}

	@Test
	void aDeviceDroppedOnAStaticMapGetsAMarkerAndItsLocationIsSaved() throws Exception {
		// Id 31 differs from the ids of the other tests' maps (21, 41).
		StaticMap map = showStaticMap("Drop hall", 31);
		NetworkDevice device = devices.get(0);
		Pane pane = mapPane();
		// Counted before the drop, so the marker shows as exactly one more child.
		int children = onFx(() -> pane.getChildren().size());

		drop(device, pane, 120, 90);

		Location location = device.getLocation();
		// The drop at x 120, y 90 comes back as posX 120 and posY 90; the list puts posY first.
		assertEquals(List.of(90.0, 120.0), List.of(location.getPosY(), location.getPosX()));
		assertSame(map, location.getStaticMap());
		// The location refers to the layer selected when the device was dropped.
		assertSame(map.getSelectedLayer(), location.getMapLayer());
		assertEquals(children + 1, onFx(() -> pane.getChildren().size()), "the marker is shown");
		// A new lookup of the device reads the location back from the preferences.
		Location saved = MapPreferencesManager.getDeviceLocation(new NetworkDevice(device.getMacAddress(), "FFFE", "", XBeeDeviceType.ROUTER, "", ""));
		// The fresh device shares only the MAC with the dropped one, and the map and layer are
		// matched by name: "Drop hall" and the helper's "layer".
		assertEquals(List.of(90.0, 120.0, "Drop hall", "layer"), List.of(saved.getPosY(), saved.getPosX(),
				saved.getStaticMap().getName(), saved.getMapLayer().getName()));
	}

	@Test
	void aStaticLineShowsBothDirectionsOfTheConnectionItStandsForNow() throws Exception {
		// Also switches the connections on, so lines are drawn once both ends are placed.
		showStaticMap("Line hall", 41);
		NetworkDevice a = devices.get(1), b = devices.get(2);
		// First report of the link: 70 from a to b, 75 back.
		XBNAAddon.updateConnections(new ArrayList<>(List.of(connection(a, b, 70, 75))));
		Pane pane = mapPane();
		drop(a, pane, 50, 50);
		drop(b, pane, 250, 150);
		// The next scan reports the link anew (another object, other qualities); placing one more
		// device refreshes the lines.
		XBNAAddon.updateConnections(new ArrayList<>(List.of(connection(a, b, 208, 215))));
		drop(devices.get(3), pane, 300, 40);

		// Only the pair a and b has a connection, so the first line found in the pane is theirs.
		ConnectionLine line = onFx(() -> find(pane, ConnectionLine.class));
		click(line);

		// 215 exists only in the second report, so this waits for the refreshed details.
		waitUntil("the connection details show", 10000, () -> popoverTexts().contains("215"));
		List<String> texts = onFx(MapTest::popoverTexts);
		String direction = XBNAAddon.getBundle().getString("map.connection.source_dest");
		// Each direction is the bundle pattern filled with source then destination MAC, followed
		// by its quality: a to b with 208, b to a with 215.
		assertTrue(texts.containsAll(List.of(MessageFormat.format(direction, a.getMacAddress(), b.getMacAddress()), "208",
				MessageFormat.format(direction, b.getMacAddress(), a.getMacAddress()), "215")), texts.toString());
		assertFalse(texts.contains("70"), "details of the replaced connection");
	}

	@Test
	void theDynamicMapDrawsPlacedDevicesAndCentresOnSearchedCoordinates() throws Exception {
		// Devices 4 to 6 are touched by no other test.
		NetworkDevice a = devices.get(4), b = devices.get(5), c = devices.get(6);
		// The two-argument form gives a geographic location, read as posY 40 and posX -10.
		a.setLocation(new Location(40.0, -10.0));
		b.setLocation(new Location(30.0, 12.0));
		XBNAAddon.updateConnections(new ArrayList<>(List.of(connection(a, b, 40, 45))));
		// The map loads slower than the five seconds after which another view is tried.
		onFx(() -> {
			selector("map.layout.dynamic_maps").fire();
			// The sleep runs on the FX thread, so nothing the selector queued runs until it ends;
			// returning null gives onFx its value.
			Thread.sleep(5500);
			return null;
		});
		waitUntil("the dynamic map is drawn", 20000, () -> find(root, GoogleMapView.class) != null && markerLayer() != null);
		// The parent must hold exactly one map view, so the late load did not add a second.
		assertEquals(1, onFx(() -> find(root, GoogleMapView.class).getParent().getChildrenUnmodifiable().stream()
				.filter(GoogleMapView.class::isInstance).count()), "one map view");
		showConnections();
		// The line needs both placed devices, the connection and the toggle switched on.
		waitUntil("the dynamic map shows the line", 20000, () -> selectionLine() != null);
		onFx(() -> findLabeled(root, javafx.scene.control.Button.class, XBNAAddon.getBundle().getString("map.button.center")).fire());

		// A device found later in the scan refreshes the lines with the link reported anew.
		XBNAAddon.updateConnections(new ArrayList<>(List.of(connection(a, b, 182, 176))));
		onFx(() -> {
			c.setLocation(new Location(35.0, 0.0));
			// The location is set before the event is sent, so the handler finds c already placed.
			XBNAAddon.getEclipseContext().get(IEventBroker.class).send("NETWORK_DEVICE_ADDED", Map.of("NETWORK_DEVICE", c));
		});
		// One marker each for a, b and c.
		waitUntil("three markers", 10000, () -> markerLayer().getChildren().size() == 3);
		onFx(() -> {
			Node line = selectionLine();
			javafx.scene.shape.Polyline stroke = find(line, javafx.scene.shape.Polyline.class);
			List<Double> p = stroke.getPoints();
			WebView surface = find(root, WebView.class);
			// The midpoint of the polyline's first segment, from its first four coordinates,
			// converted to scene coordinates.
			Point2D at = stroke.localToScene((p.get(0) + p.get(2)) / 2, (p.get(1) + p.get(3)) / 2);
			// Press, release and click go to the web view surface at that point; the primary
			// button is flagged down only on press, and every event is marked as still since the
			// press.
			for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
				Event.fireEvent(surface, new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false,
						false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null));
		});
		// Both qualities of the third report, 182 and 176, must show.
		waitUntil("the connection details show", 10000, () -> popoverTexts().containsAll(List.of("182", "176")));

		// Parsed as latitude then longitude: posY 36.6 and posX -0.73, checked within 1e-4.
		search("36.6, -0.73");
		waitUntil("the map centres on the coordinates", 10000, () -> Math.abs(XBNAAddon.getDynamicMapLocation().getPosY() - 36.6) < 1e-4
				&& Math.abs(XBNAAddon.getDynamicMapLocation().getPosX() + 0.73) < 1e-4);
		// Position and zoom kept to show that the next search changes neither.
		List<Object> view = List.of(XBNAAddon.getDynamicMapLocation().getPosY(), XBNAAddon.getDynamicMapLocation().getPosX(), XBNAAddon.getDynamicMapZoom());
		// Text that is not coordinates finds nothing: the map stays where it is.
		search("Almeria harbour");
		// An empty task on the FX thread, so the comparison follows the handling of the Enter key.
		onFx(() -> null);
		assertEquals(view, List.of(XBNAAddon.getDynamicMapLocation().getPosY(), XBNAAddon.getDynamicMapLocation().getPosX(), XBNAAddon.getDynamicMapZoom()));
	}

	/** Enters the text in the map's search box. */
	private static void search(String text) throws Exception {
		onFx(() -> {
			// The search box is the text field whose prompt is the bundle's search prompt.
			TextField search = (TextField) root.lookupAll(".text-field").stream().filter(
					node -> XBNAAddon.getBundle().getString("map.search.prompt").equals(((TextField) node).getPromptText())).findFirst().get();
			search.setText(text);
			// The Enter press is fired straight at the field; no real key input is involved.
			Event.fireEvent(search, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
	}

	/** Switches the map's connections on, as its toggle button does. */
	private static void showConnections() throws Exception {
		// Selecting an already selected toggle changes nothing, so every static map shown can call
		// this.
		onFx(() -> findLabeled(root, ToggleButton.class, XBNAAddon.getBundle().getString("map.button.connections")).setSelected(true));
	}

	/**
	 * Adds a static map with one image layer, as the loader does, and shows it through its item
	 * of the map selector.
	 */
	private static StaticMap showStaticMap(String name, long id) throws Exception {
		// One layer named "layer" and no geographic location.
		StaticMap map = new StaticMap(name, List.of(layer("layer")), null, id);
		onFx(() -> {
			XBNAAddon.getStaticMaps().add(map);
			// The event is sent so the selector has an item for the new map, which is then found
			// by user data identity and fired.
			XBNAAddon.getEclipseContext().get(IEventBroker.class).send("STATIC_MAPS_LOADED", null);
			selector("map.layout.static_maps").getItems().stream().filter(item -> item.getUserData() == map).findFirst().get().fire();
		});
		showConnections();
		return map;
	}

	/**
	 * Drops the device, as dragged from the map's device list, at the given point of the node.
	 */
	private static void drop(NetworkDevice device, Node target, double x, double y) throws Exception {
		onFx(() -> {
			// The device list is the list view whose items are the add-on's device list itself,
			// compared by identity.
			ListView<?> list = (ListView<?>) root.lookupAll(".list-view").stream()
					.filter(node -> ((ListView<?>) node).getItems() == XBNAAddon.getNetworkDevices()).findFirst().get();
			// Internal JavaFX classes create a dragboard on a local clipboard, with no real drag
			// gesture.
			Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			// The payload is the device's index in the list as plain text, for example "0" for the
			// first device.
			dragboard.setContent(Map.of(DataFormat.PLAIN_TEXT, String.valueOf(list.getItems().indexOf(device))));
			// The point is given in the target's own coordinates and converted for the event.
			Point2D at = target.localToScene(x, y);
			// The list is the gesture source and the target the node, with COPY as the transfer
			// mode.
			Event.fireEvent(target, new DragEvent(DragEvent.DRAG_DROPPED, dragboard, at.getX(), at.getY(), 0, 0,
					TransferMode.COPY, list, target, null));
		});
	}

	private static void click(Node node) throws Exception {
		onFx(() -> {
			// The click lands at the centre of the node's local bounds.
			Point2D at = node.localToScene(node.getBoundsInLocal().getCenterX(), node.getBoundsInLocal().getCenterY());
			Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, true, null));
		});
	}

	/** Returns the content pane of the static map shown now. */
	private static Pane mapPane() throws Exception {
		return onFx(() -> {
			// Among the static map scroll panes that are visible with a visible parent, the last
			// in lookup order is taken.
			ZoomableScrollPane shown = (ZoomableScrollPane) root.lookupAll(".scroll-pane").stream()
					.filter(node -> node instanceof ZoomableScrollPane && node.isVisible() && node.getParent().isVisible())
					.reduce((first, last) -> last).get();
			// Walks the pane's content: StackPane, its first child (a Group), and that group's
			// first child, the map pane.
			return (Pane) ((Group) ((StackPane) shown.getContent()).getChildren().get(0)).getChildren().get(0);
		});
	}

	/** Returns the button of the map selector with the text of the given key. */
	private static SplitMenuButton selector(String key) {
		return (SplitMenuButton) root.lookupAll(".split-menu-button").stream()
				.filter(node -> XBNAAddon.getBundle().getString(key).equals(((SplitMenuButton) node).getText())).findFirst().get();
	}

	/** Returns the layer of the dynamic map's markers. */
	private static Pane markerLayer() {
		GoogleMapView view = find(root, GoogleMapView.class);
		// The markers are the view's third child; null until it exists.
		return view.getChildren().size() > 2 ? (Pane) view.getChildren().get(2) : null;
	}

	/** Returns the clickable (selection) line of the dynamic map, {@code null} if none is drawn. */
	private static Node selectionLine() {
		GoogleMapView view = find(root, GoogleMapView.class);
		// The lines are the view's second child; null until the view and that child exist.
		if (view == null || view.getChildren().size() < 2)
			return null;
		// The selection line is the one that takes mouse input and holds a polyline.
		return ((Pane) view.getChildren().get(1)).getChildren().stream().filter(node -> !node.isMouseTransparent()
				&& find(node, javafx.scene.shape.Polyline.class) != null).findFirst().orElse(null);
	}

	/** Returns the texts of the labels of the pop-overs shown now. */
	private static List<String> popoverTexts() {
		List<String> texts = new ArrayList<>();
		// Every popup window on screen is scanned, and the text of each label in it collected.
		for (Window window : Window.getWindows())
			if (window instanceof PopupWindow && window.isShowing())
				window.getScene().getRoot().lookupAll(".label").forEach(label -> texts.add(((Label) label).getText()));
		return texts;
	}

	private static Connection connection(NetworkDevice source, NetworkDevice destination, int there, int back) {
		Connection connection = new Connection(source.getMacAddress(), destination.getMacAddress(), there, back, RouteStatus.ACTIVE, RouteStatus.ACTIVE);
		// Zigbee, so the Zigbee quality ranges apply to these numbers.
		connection.setProtocol(XBeeProtocol.ZIGBEE);
		return connection;
	}

	private static MapLayer layer(String name) {
		// nanoTime keeps repeated names, such as "layer" from each shown map, from sharing one
		// file.
		File image = folder.resolve(name + System.nanoTime() + ".png").toFile();
		try {
			// A blank 400 by 300 RGB image; write failures are rethrown unchecked so callers need
			// not declare them.
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", image);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return new MapLayer(name, image);
	}
}
