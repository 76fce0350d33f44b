/* Stand-in host (the e4 workbench with its JavaFX renderer cannot run here): the workbench, rendering the
 * model's window with its main menu and part on JavaFX, and ending the program after CLOSE_APP. */
package com.pelviza.xbna.host;

import com.pelviza.logger.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindowElement;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuSeparator;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * The workbench of the application. It renders the first window of the application model as a
 * {@link Stage} with a {@link MenuBar} (the window's main menu, direct menu items only) and a
 * {@link BorderPane} holding the window's part, and it ends once the program sent {@code CLOSE_APP}
 * and the window is closed. All methods except {@link #close()}, {@link #restart()} and
 * {@link #awaitEnd()} run on the JavaFX thread.
 */
public class HostWorkbench implements IWorkbench {

	/** Topic the program sends when it is about to end. */
	public static final String TOPIC_CLOSE_APP = "CLOSE_APP";

	/** Topic of a widget set on a model element: {@code org/eclipse/e4/ui/model/ui/UIElement/widget/SET}. */
	private static final String TOPIC_WIDGET_SET = UIEvents.UIElement.TOPIC_WIDGET.replace("*", UIEvents.EventTypes.SET);

	private final MApplication application;
	private final IEventBroker eventBroker;
	private final ResourceBundle bundle;

	/** Menu items rendered so far, with their model elements. */
	private final Map<MenuItem, MDirectMenuItem> menuItems = new HashMap<>();
	private final CountDownLatch ended = new CountDownLatch(1);

	private Stage mainStage;
	/** Context of the main window, in which menu handlers are created and run. */
	private IEclipseContext windowContext;
	private volatile boolean closeAppSent;
	private volatile boolean restartRequested;

	/**
	 * Creates the workbench of an application whose context holds the event broker.
	 *
	 * @param application The application model.
	 * @param eventBroker The event broker of the application.
	 * @param bundle The bundle translating {@code %key} labels of the model.
	 */
	public HostWorkbench(MApplication application, IEventBroker eventBroker, ResourceBundle bundle) {
		this.application = application;
		this.eventBroker = eventBroker;
		this.bundle = bundle;
		// The event's data is ignored and every rendered item is updated. In e4 the data may name
		// a single element to update, or all of them.
		eventBroker.subscribe(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, event -> updateEnablement());
		eventBroker.subscribe(TOPIC_CLOSE_APP, event -> {
			closeAppSent = true;
			// Checked after the other handlers of CLOSE_APP have run.
			Platform.runLater(this::checkEnd);
		});
	}

	/**
	 * Renders and shows the first window of the model. The window's widget is set and announced
	 * before its menu and part are rendered, as the e4 renderer does.
	 */
	public void render() {
		MWindow window = application.getChildren().get(0);
		windowContext = application.getContext().createChild("window " + window.getElementId());
		windowContext.set(MWindow.class, window);
		window.setContext(windowContext);
		windowContext.activate();

		BorderPane root = new BorderPane();
		MenuBar menuBar = new MenuBar();
		root.setTop(menuBar);
		mainStage = new Stage();
		mainStage.setTitle(translate(window.getLabel()));
		if (window.getIconURI() != null)
			mainStage.getIcons().add(new Image(window.getIconURI()));
		mainStage.setScene(new Scene(root, window.getWidth(), window.getHeight()));

		WWindow<MWindow> widget = () -> mainStage;
		window.setWidget(widget);
		Map<String, Object> properties = new HashMap<>();
		properties.put(UIEvents.EventTags.ELEMENT, window);
		properties.put(UIEvents.EventTags.ATTNAME, UIEvents.UIElement.WIDGET);
		properties.put(UIEvents.EventTags.TYPE, UIEvents.EventTypes.SET);
		properties.put(UIEvents.EventTags.NEW_VALUE, widget);
		properties.put(UIEvents.EventTags.WIDGET, widget);
		eventBroker.send(TOPIC_WIDGET_SET, properties);

		if (window.getMainMenu() != null)
			for (MMenuElement element : window.getMainMenu().getChildren())
				if (element instanceof MMenu && element.isToBeRendered())
					menuBar.getMenus().add(createMenu((MMenu) element));
		// Each rendered part replaces the previous one in the centre, so only the last one shows.
		// The e4 renderer renders every child of the window.
		for (MWindowElement element : window.getChildren())
			if (element instanceof MPart && element.isToBeRendered())
				root.setCenter(createPart((MPart) element));

		mainStage.setOnCloseRequest(event -> {
			IWindowCloseHandler closeHandler = windowContext.get(IWindowCloseHandler.class);
			if (closeHandler != null && !closeHandler.close(window))
				event.consume();
		});
		mainStage.setOnHidden(event -> checkEnd());
		mainStage.show();
	}

	/**
	 * Closes the main window. The program ends once it has also sent {@code CLOSE_APP}.
	 *
	 * @return {@code true}.
	 */
	@Override
	public boolean close() {
		Platform.runLater(() -> {
			if (mainStage != null)
				mainStage.close();
		});
		return true;
	}

	/**
	 * Closes the main window and ends the workbench at once, as e4 does, without waiting for
	 * {@code CLOSE_APP}; the launcher then starts the program again.
	 *
	 * @return {@code true}.
	 */
	@Override
	public boolean restart() {
		restartRequested = true;
		close();
		ended.countDown();
		return true;
	}

	/**
	 * Returns whether the workbench ended to be started again.
	 *
	 * @return {@code true} if {@link #restart()} was called.
	 */
	public boolean isRestartRequested() {
		return restartRequested;
	}

	@Override
	public MApplication getApplication() {
		return application;
	}

	@Override
	public String getId() {
		return application.getElementId();
	}

	/**
	 * Waits until the program has sent {@code CLOSE_APP} and its main window is closed, or a
	 * restart was asked for.
	 *
	 * @throws InterruptedException If the waiting thread is interrupted.
	 */
	public void awaitEnd() throws InterruptedException {
		ended.await();
	}

	/**
	 * Returns the stage of the main window.
	 *
	 * @return The main stage, {@code null} before {@link #render()}.
	 */
	public Stage getMainStage() {
		return mainStage;
	}

	/**
	 * Ends the workbench when the program has sent {@code CLOSE_APP} and the main window is closed.
	 */
	private void checkEnd() {
		if (closeAppSent && mainStage != null && !mainStage.isShowing())
			ended.countDown();
	}

	/**
	 * Creates the JavaFX menu of a model menu. Its items are enabled again each time it shows.
	 */
	private Menu createMenu(MMenu model) {
		Menu menu = new Menu(translate(model.getLabel()));
		for (MMenuElement element : model.getChildren()) {
			if (!element.isToBeRendered())
				continue;
			if (element instanceof MMenu) {
				menu.getItems().add(createMenu((MMenu) element));
			} else if (element instanceof MMenuSeparator) {
				menu.getItems().add(new SeparatorMenuItem());
			} else if (element instanceof MDirectMenuItem) {
				MDirectMenuItem itemModel = (MDirectMenuItem) element;
				MenuItem item = new MenuItem(translate(itemModel.getLabel()));
				item.setOnAction(event -> execute(itemModel));
				menu.getItems().add(item);
				menuItems.put(item, itemModel);
			}
		}
		menu.setOnShowing(event -> updateEnablement());
		return menu;
	}

	/**
	 * Creates the part: its {@link BorderPane}, its context (holding the pane) and its object.
	 */
	private Node createPart(MPart part) {
		BorderPane pane = new BorderPane();
		IEclipseContext partContext = windowContext.createChild("part " + part.getElementId());
		partContext.set(MPart.class, part);
		partContext.set(BorderPane.class, pane);
		part.setContext(partContext);
		partContext.activate();
		part.setObject(ContextInjectionFactory.make(Launcher.contributionClass(part.getContributionURI()), partContext));
		return pane;
	}

	/**
	 * Runs the {@code @Execute} method of a menu item's handler if its {@code @CanExecute} allows it.
	 */
	private void execute(MDirectMenuItem itemModel) {
		try {
			if (canExecute(itemModel))
				ContextInjectionFactory.invoke(handler(itemModel), Execute.class, windowContext);
		} catch (RuntimeException e) {
			AppLogger.logError("Menu item " + itemModel.getElementId() + " failed.", e, getClass());
		}
	}

	/**
	 * Enables each rendered menu item whose handler can execute.
	 */
	private void updateEnablement() {
		for (Map.Entry<MenuItem, MDirectMenuItem> entry : new ArrayList<>(menuItems.entrySet()))
			entry.getKey().setDisable(!canExecute(entry.getValue()));
	}

	/**
	 * Asks the {@code @CanExecute} method of a menu item's handler, if it has one.
	 */
	private boolean canExecute(MDirectMenuItem itemModel) {
		try {
			return !Boolean.FALSE.equals(ContextInjectionFactory.invoke(handler(itemModel), CanExecute.class, windowContext, Boolean.TRUE));
		} catch (RuntimeException e) {
			AppLogger.logError("Menu item " + itemModel.getElementId() + " cannot tell whether it is enabled.", e, getClass());
			return false;
		}
	}

	/**
	 * Returns the handler object of a menu item, creating it in the window context the first time.
	 */
	private Object handler(MDirectMenuItem itemModel) {
		if (itemModel.getObject() == null)
			itemModel.setObject(ContextInjectionFactory.make(Launcher.contributionClass(itemModel.getContributionURI()), windowContext));
		return itemModel.getObject();
	}

	/**
	 * Translates a {@code %key} label of the model with the bundle.
	 */
	private String translate(String label) {
		if (label != null && label.startsWith("%") && bundle.containsKey(label.substring(1)))
			return bundle.getString(label.substring(1));
		return label == null ? "" : label;
	}
}
