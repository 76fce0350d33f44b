package com.pelviza.xbna.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.view.MapViewController;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;

import java.io.IOException;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class MapSelectorController {

	/* Constants */
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/map/MapSelectorLayout.fxml";
	
	private static final String STYLE_SELECTED_MAP_TYPE = "selected-map-type";
	
	private static final int OPTION_LABEL_MAX_WIDTH = 120;
	
	/* FXML graphic components */
	@FXML
	private HBox parentPane;
	@FXML
	private SplitMenuButton dynamicSplitMenuButton;
	@FXML
	private SplitMenuButton staticSplitMenuButton;
	
	private MapViewController generalController;
	
	private MapTypeIdEnum lastSelectedDynamicMapType;
	private StaticMap lastSelectedStaticMap;
	private ToggleGroup mapsToggleGroup;
	
	public MapSelectorController(MapViewController generalController) {
		
		super();
		
		// Store the reference to the general controller.
		this.generalController = generalController;
		
		// Create the group of maps.
		mapsToggleGroup = new ToggleGroup();
		
		// Load the layout of the controller.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LAYOUT), XBNAAddon.getBundle());
		loader.setController(this);
		
		try {
			loader.load();
		} catch (IOException ioe) {
			AppLogger.logError(ioe.getMessage(), ioe, getClass());
			return;
		}
	
		// Initialize the controls.
		initializeControls();
	}
	
	/**
	 * Initializes the controls.
	 */
	private void initializeControls() {
		
		// Fill the dynamic maps list.
		for (MapTypeIdEnum type : MapTypeIdEnum.ALL)
			addDynamicMapOption(type);
		// The last added option would otherwise be the remembered type, so the default is reset to
		// ROADMAP after filling the list.
		lastSelectedDynamicMapType = MapTypeIdEnum.ROADMAP;
		
		// Add tooltips.
		Tooltip.install(dynamicSplitMenuButton, new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.toggle_dynamic")));
		Tooltip.install(staticSplitMenuButton, new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.toggle_static")));
		
		// Mark the button of the current map type as selected.
		setSelectedMapOption();
		
		// Process clicks on the scene to update the style classes of the buttons.
		XBNAAddon.getMainStage().getScene().addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			// Every click in the scene re-evaluates which selector button is highlighted, since
			// the current map may change from anywhere.
			setSelectedMapOption();
		});
	}
	
	/**
	 * Handler of the action performed when the "Dynamic Maps" button of the dynamic maps selector
	 * is pressed. In this case, the "Dynamic Maps" button acts as a simple toggle button.
	 * This method hides and shows the dynamic maps.
	 */
	@FXML
	private void handleToggleDynamicMap() {
		
		generalController.toggleDynamicMap(lastSelectedDynamicMapType);
		setSelectedMapOption();
	}
	
	/**
	 * Handler of the action performed when the "Static Maps" button of the static maps selector
	 * is pressed. In this case, the "Static Maps" button acts as a simple toggle button.
	 * This method hides and shows the respective list of static maps.
	 */
	@FXML
	private void handleToggleStaticMap() {
		
		generalController.toggleStaticMap(lastSelectedStaticMap);
		setSelectedMapOption();
	}
	
	/**
	 * Handler of the action performed when the "Add Static Map" button of the static
	 * maps selector is pressed.
	 */
	@FXML
	private void handleAddStaticMapPressed() {
		
		generalController.toggleStaticMap();
		setSelectedMapOption();
	}
	
	/**
	 * Adds an option corresponding to the provided dynamic map type to the respective list.
	 * If the option element already exists it will not be added and the method returns without doing nothing.
	 * 
	 * @param dynamicMapType The dynamic map type.
	 */
	public void addDynamicMapOption(MapTypeIdEnum dynamicMapType) {
		if (dynamicSplitMenuButton != null && !dynamicMapElementExistsInList(dynamicMapType)) {
			
			// Capitalizes only the first letter. Example: "SATELLITE" becomes "Satellite".
			String dynamicMapName = dynamicMapType.getName().substring(0, 1).toUpperCase() +
					dynamicMapType.getName().substring(1).toLowerCase();
			Label dynamicMapLabel = new Label(dynamicMapName);
			dynamicMapLabel.setWrapText(false);
			dynamicMapLabel.setMaxWidth(OPTION_LABEL_MAX_WIDTH);
			
			RadioMenuItem option = new RadioMenuItem();
			option.setGraphic(dynamicMapLabel);
			option.setUserData(dynamicMapType);
			
			// Set the option as the new last selected one.
			lastSelectedDynamicMapType = dynamicMapType;
			
			// Dynamic and static options share one toggle group, so choosing any map deselects all
			// others.
			mapsToggleGroup.getToggles().add(option);
			
			option.setOnAction(actionEvent -> {
				lastSelectedDynamicMapType = (MapTypeIdEnum)((RadioMenuItem)actionEvent.getSource()).getUserData();
				// If a dynamic map is already showing only its type changes; otherwise the view
				// switches to the dynamic map.
				if ("dynamic".equals(XBNAAddon.getMapType())) {
					generalController.updateDynamicMapType(lastSelectedDynamicMapType);
				} else {
					generalController.toggleDynamicMap(lastSelectedDynamicMapType);
				}
				setSelectedMapOption();
			});
			
			dynamicSplitMenuButton.getItems().add(option);
		}
	}
	
	/**
	 * Adds an option corresponding to the provided static map to the respective list.
	 * This method adds the item before the add button in the static maps list.
	 * If the option element already exists it will not be added and the method returns without doing nothing.
	 * 
	 * @param staticMap Static map to include in the static maps list.
	 */
	public void addStaticMapOption(StaticMap staticMap) {
		if (staticSplitMenuButton != null && !staticMapElementExistsInList(staticMap)) {
			
			Label staticMapLabel = new Label();
			staticMapLabel.textProperty().bind(staticMap.nameProperty());
			staticMapLabel.setWrapText(false);
			staticMapLabel.setMaxWidth(OPTION_LABEL_MAX_WIDTH);
			
			RadioMenuItem option = new RadioMenuItem();
			option.setGraphic(staticMapLabel);
			option.setUserData(staticMap);
			
			// Set the option as the new last selected one.
			lastSelectedStaticMap = staticMap;
			
			mapsToggleGroup.getToggles().add(option);
			
			option.setOnAction(actionEvent -> {
				lastSelectedStaticMap = (StaticMap)((RadioMenuItem)actionEvent.getSource()).getUserData();
				generalController.toggleStaticMap(lastSelectedStaticMap);
				setSelectedMapOption();
			});
			
			// Inserted before the last item, which keeps the add button at the end of the menu.
			int index = staticSplitMenuButton.getItems().size() - 1;
			
			staticSplitMenuButton.getItems().add(index, option);
		}
	}
	
	/**
	 * Removes the static map option of the static maps list linked to the given static map.
	 * 
	 * @param staticMap Static map to remove from the static maps list.
	 */
	public void removeStaticMap(StaticMap staticMap) {
		if (staticSplitMenuButton != null) {
			for (Iterator<MenuItem> iterator = staticSplitMenuButton.getItems().iterator(); iterator.hasNext();) {
				MenuItem option = iterator.next();
				StaticMap optionStaticMap = (StaticMap)option.getUserData();
				if (optionStaticMap != null) {
					if (optionStaticMap.equals(staticMap)) {
						iterator.remove();
						break;
					}
				}
			}
			
			// Get the first valid static map item if the list is not empty.
			if (staticSplitMenuButton.getItems().size() < 2) {
				lastSelectedStaticMap = null;
				setSelectedMapOption();
			} else
				lastSelectedStaticMap = (StaticMap)staticSplitMenuButton.getItems().get(0).getUserData();
		}
	}
	
	/**
	 * Returns the graphics node of this controller.
	 * 
	 * @return Graphics node of the controller.
	 */
	public Node getGraphic() {
		return parentPane;
	}
	
	/**
	 * Determines whether the list of dynamic maps already includes an element
	 * with the specified dynamic map type or not.
	 * 
	 * @param dynamicMapType Map type to search.
	 * 
	 * @return {@code true} if the individual dynamic map list includes the element, {@code false} otherwise.
	 */
	private boolean dynamicMapElementExistsInList(MapTypeIdEnum dynamicMapType) {
		for (Iterator<MenuItem> iterator = dynamicSplitMenuButton.getItems().iterator(); iterator.hasNext();) {
			MenuItem option = iterator.next();
			MapTypeIdEnum optionDynamicMap = (MapTypeIdEnum)option.getUserData();
			// Assumes every item in the dynamic menu carries a map type as user data.
			if (optionDynamicMap.equals(dynamicMapType)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines whether the list of static maps already includes an element
	 * with the specified static map or not.
	 * 
	 * @param staticMap Static map to search.
	 * 
	 * @return {@code true} if the individual static map list includes the element, {@code false} otherwise.
	 */
	private boolean staticMapElementExistsInList(StaticMap staticMap) {
		for (Iterator<MenuItem> iterator = staticSplitMenuButton.getItems().iterator(); iterator.hasNext();) {
			MenuItem option = iterator.next();
			StaticMap optionStaticMap = (StaticMap)option.getUserData();
			if (optionStaticMap != null) {
				if (optionStaticMap.equals(staticMap)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Set the respective CSS style classes of static and dynamic maps to and from
	 * selected a regular button (depending on which one was the last one used). 
	 */
	private void setSelectedMapOption() {
		// Deferred to the FX thread so it runs after the current event has changed the visible
		// map.
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				// If dynamic map is visible, we must put static maps button as not selected. 
				if (generalController.getCurrentMap() instanceof DynamicMapController) {
					// Styles and the radio selection are updated only when the highlight actually
					// moves between the two buttons.
					if (!dynamicSplitMenuButton.getStyleClass().contains(STYLE_SELECTED_MAP_TYPE)) {
						staticSplitMenuButton.getStyleClass().removeAll(STYLE_SELECTED_MAP_TYPE);
						dynamicSplitMenuButton.getStyleClass().add(STYLE_SELECTED_MAP_TYPE);
						selectLastMapType();
					}
				} else {
					// We have a static map hiding the dynamic map. We set the static map
					// button as selected.
					if (!staticSplitMenuButton.getStyleClass().contains(STYLE_SELECTED_MAP_TYPE)) {
						dynamicSplitMenuButton.getStyleClass().removeAll(STYLE_SELECTED_MAP_TYPE);
						staticSplitMenuButton.getStyleClass().add(STYLE_SELECTED_MAP_TYPE);
						selectLastStaticMap();
					}
				}
			}
		});
	}
	
	/**
	 * Selects the last map type used (to visually indicate which map type is selected).
	 */
	private void selectLastMapType() {
		if (dynamicSplitMenuButton == null || dynamicSplitMenuButton.getItems().isEmpty()) {
			return;
		}
		for (MenuItem menuItem : dynamicSplitMenuButton.getItems()) {
			if (menuItem instanceof RadioMenuItem) {
				// Every menu item is expected to carry user data; the first remembered map type is
				// matched by equality.
				if (menuItem.getUserData().equals(lastSelectedDynamicMapType)) {
					((RadioMenuItem)menuItem).setSelected(true);
				}
			}
		}
	}
	
	/**
	 * Selects the last static map used (to visually indicate which static map is selected).
	 */
	private void selectLastStaticMap() {
		if (staticSplitMenuButton == null || staticSplitMenuButton.getItems().isEmpty()) {
			return;
		}
		for (MenuItem menuItem : staticSplitMenuButton.getItems()) {
			if (menuItem instanceof RadioMenuItem) {
				// The add button is expected to be a plain item rather than a radio item, so it is
				// skipped here.
				if (menuItem.getUserData().equals(lastSelectedStaticMap)) {
					((RadioMenuItem)menuItem).setSelected(true);
				}
			}
		}
	}
}
