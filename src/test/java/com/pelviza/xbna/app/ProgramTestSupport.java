package com.pelviza.xbna.app;

import static org.junit.jupiter.api.Assertions.fail;

import com.pelviza.xbna.host.HostWorkbench;
import com.pelviza.xbna.host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the program through the stand-in host, as its start command does, and drives it from a
 * test: one start for each test class (Surefire gives each class its own JVM).
 */
public final class ProgramTestSupport {

	private ProgramTestSupport() {
	}

	/**
	 * Starts the program with a new installation folder and returns its workbench once the main
	 * window shows.
	 */
	public static HostWorkbench start() throws Exception {
		// Each start gets a new folder, and the property is set before the launch so the program
		// sees it. UpdateManagerTest reads it back afterwards to find the download.
		Path installDir = Files.createTempDirectory("xbna-test");
		System.setProperty("xbna.install.dir", installDir.toString());
		return Launcher.start(new String[0]);
	}

	/**
	 * Starts the program, as {@link #start()} does, on a copy of the example network description in
	 * which each text is replaced by the one after it.
	 */
	public static HostWorkbench startOnExample(String... replacements) throws Exception {
		// Replacements come in pairs of text and replacement, so an odd count throws at i + 1.
		// Pairs apply in order, each over the previous result, and each replaces every occurrence.
		// A missing resource gives a null stream and so a NullPointerException.
		String example = new String(ProgramTestSupport.class.getResourceAsStream("/com/pelviza/xbee/example-network.json")
				.readAllBytes(), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2)
			example = example.replace(replacements[i], replacements[i + 1]);
		Path network = Files.createTempFile("xbna-network", ".json");
		Files.writeString(network, example);
		// The property stays set for the rest of the JVM, which here is one test class.
		System.setProperty("xbee.network.file", network.toString());
		return start();
	}

	/** Runs the code on the JavaFX thread and returns its result. */
	public static <T> T onFx(Callable<T> code) throws Exception {
		// get blocks until the task has run, and an exception from the code comes back as an
		// ExecutionException. Calling this on the JavaFX thread itself would wait forever, since
		// the task is queued behind the current one.
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		return task.get();
	}

	/** Runs the code on the JavaFX thread and waits for it. */
	public static void onFx(Runnable code) throws Exception {
		onFx(() -> {
			code.run();
			return null;
		});
	}

	/** Waits until the condition, checked on the JavaFX thread, holds. */
	public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) throws Exception {
		// Polls every 100 ms, each check on the JavaFX thread. A timeout of zero or less fails
		// without a single check.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			if (onFx(condition::getAsBoolean))
				return;
			Thread.sleep(100);
		}
		fail("Timed out waiting for: " + what);
	}

	/**
	 * Fires the main menu item with the given text without waiting, so that a modal window it
	 * opens doesn't block the test.
	 */
	public static void fireMenuItem(HostWorkbench workbench, String text) throws Exception {
		// The first item with the text wins, in menu order. A scene without a MenuBar throws a
		// NullPointerException here.
		MenuItem item = onFx(() -> {
			MenuBar menuBar = find(workbench.getMainStage().getScene().getRoot(), MenuBar.class);
			for (Menu menu : menuBar.getMenus()) {
				menu.fire();
				for (MenuItem candidate : menu.getItems())
					if (text.equals(candidate.getText()))
						return candidate;
			}
			return null;
		});
		if (item == null)
			fail("No menu item " + text);
		// Not waited for, because an action that shows a modal window would hold a waiting onFx
		// until that window closes.
		Platform.runLater(item::fire);
	}

	/** Waits for a window with the given title, other than the main one, and returns it. */
	public static Stage awaitWindow(HostWorkbench workbench, String title) throws Exception {
		return awaitStage("window " + title, 20000, s -> s != workbench.getMainStage() && title.equals(s.getTitle()));
	}

	/** Waits for a showing window that passes the test, checked on the JavaFX thread, and returns it. */
	public static Stage awaitStage(String what, long timeoutMillis, Predicate<Stage> test) throws Exception {
		// The test is evaluated twice. A window that hides between the wait and the pick makes get
		// throw NoSuchElementException.
		waitUntil(what, timeoutMillis, () -> stages().anyMatch(test));
		return onFx(() -> stages().filter(test).findFirst().get());
	}

	private static Stream<Stage> stages() {
		// Only showing stages count; popups and hidden stages are left out.
		return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w);
	}

	/** Tells whether the window has a button with the given text; call it on the JavaFX thread. */
	public static boolean has(Stage stage, String button) {
		return findLabeled(stage.getScene().getRoot(), ButtonBase.class, button) != null;
	}

	/** Opens File > Discover network past its tutorial and returns the wizard. */
	public static Stage openDiscoveryWizard(HostWorkbench workbench) throws Exception {
		fireMenuItem(workbench, "Discover network...");
		// The tutorial is told apart by title and OK button. The wizard is matched by its Next >
		// button alone, so any other showing window with that button would match too.
		press(awaitStage("the tutorial", 20000, s -> has(s, "OK") && "Discover network".equals(s.getTitle())), "OK");
		return awaitStage("the wizard", 20000, s -> has(s, "Next >"));
	}

	/** Fires, without waiting, the button of the window whose text is the given one. */
	public static void press(Window window, String text) throws Exception {
		ButtonBase button = onFx(() -> findLabeled(window.getScene().getRoot(), ButtonBase.class, text));
		if (button == null)
			fail("No button " + text);
		Platform.runLater(button::fire);
	}

	/** Returns the first node of the type under the given one, depth first. */
	public static <T> T find(Node node, Class<T> type) {
		if (type.isInstance(node))
			return type.cast(node);
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Returns the first labeled node of the type whose text is the given one. */
	public static <T extends Labeled> T findLabeled(Node node, Class<T> type, String text) {
		// A null label never matches, while a null text argument throws.
		if (type.isInstance(node) && text.equals(((Labeled) node).getText()))
			return type.cast(node);
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				T found = findLabeled(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Returns the button of a dialog pane or window with the given text, if any. */
	public static Button button(Window window, String text) throws Exception {
		// Matches only Button, not other ButtonBase types; null when none has the text.
		return onFx(() -> findLabeled(window.getScene().getRoot(), Button.class, text));
	}
}
