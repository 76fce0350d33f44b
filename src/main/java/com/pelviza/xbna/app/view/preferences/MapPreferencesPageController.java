/*
 * Drives a preferences page that sets how map markers are labelled, whether connection arrows are
 * drawn, and two tables of connection-quality bands (ZigBee and DigiMesh), each with a minimum,
 * maximum, units and colour. initialize runs once after FXML load and sets up listeners, column
 * width limits, cell value factories and the custom colour and minimum cells. loadSettings and
 * restoreDefaults fill the tables from MapPreferencesManager and then call subscribeRangeValues.
 * That call caches each band row in a field and attaches listeners that keep neighbouring bands
 * joined edge to edge. Edits through the combo, checkbox, colour pickers or minimum cells mark the
 * page dirty and raise sendMapSettingsEvent. applySettings writes everything back and publishes
 * one event only when that flag is set.
 */
package com.pelviza.xbna.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConnectionQuality;
import com.pelviza.xbna.app.models.MarkerLabelType;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import javafx.scene.control.skin.TableHeaderRow;

import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Controller class for the Map preference page available at 'Preferences' -> 'Map'.
 */
public class MapPreferencesPageController extends AbstractPreferencesPageController {
	
	/**
	 * Percentages of the owning table's width used as each column's maximum width, bound in
	 * initialize. The five add up to 100: with a 600 px table, the quality, maximum and minimum
	 * columns top out at 120 px each, units at 72 px and colour at 168 px.
	 */
	private static final int COLUMN_QUALITY = 20;
	private static final int COLUMN_MAX = 20;
	private static final int COLUMN_MIN = 20;
	private static final int COLUMN_UNITS = 12;
	private static final int COLUMN_COLOR = 28;
	
	/**
	 * Minimum allowed possible value for zigbee connections.
	 */
	final static int MINIMUM_ZB = NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE.getMinimum();
	
	/**
	 * Minimum allowed possible value for digimesh connections.
	 */
	final static int MINIMUM_DM = NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE.getMinimum();
	
	/**
	 * Maximum allowed possible value for zigbee connections.
	 */
	final static int MAXIMUM_ZB = NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE.getMaximum();
	
	/**
	 * Maximum allowed possible value for digimesh connections.
	 */
	final static int MAXIMUM_DM = NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE.getMaximum();
	
	/**
	 * Name of the weak connection type, since this type cannot be edited by user.
	 */
	final static String WEAK_CONNECTION = NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE.getName();
	
	// Map
	@FXML private ComboBox<String> markerLabelTypeCombo;
	@FXML private CheckBox showArrowsCheckBox;
	
	// Connection Quality
	@FXML private TableView<ConnectionQuality> connectionsZBTableView;
	@FXML TableView<ConnectionQuality> connectionsDMTableView;
	@FXML private TableColumn<ConnectionQuality, String> qualityZBTableColumn;
	@FXML private TableColumn<ConnectionQuality, String> qualityDMTableColumn;
	@FXML private TableColumn<ConnectionQuality, Number> maxZBTableColumn;
	@FXML private TableColumn<ConnectionQuality, Number> maxDMTableColumn;
	@FXML private TableColumn<ConnectionQuality, Number> minZBTableColumn;
	@FXML private TableColumn<ConnectionQuality, Number> minDMTableColumn;
	@FXML private TableColumn<ConnectionQuality, String> unitsZBTableColumn;
	@FXML private TableColumn<ConnectionQuality, String> unitsDMTableColumn;
	@FXML private TableColumn<ConnectionQuality, Color> colorZBTableColumn;
	@FXML private TableColumn<ConnectionQuality, Color> colorDMTableColumn;
	@FXML private ImageView connectionsImageView;
	
	/**
	 * Taken from the add-on's Eclipse context in initialize; applySettings publishes the map
	 * settings event through it, so initialize must have run first.
	 */
	private IEventBroker eventBroker;
	
	/**
	 * Indicates whether the map settings changed event must be sent.
	 */
	boolean sendMapSettingsEvent = false;
	
	// Connection Quality 'things'
	private ConnectionQuality conQualityZBWeak;
	/**
	 * Together with conQualityZBWeak, these fields are filled by syncConnectionQualityElements
	 * from the current table items. The band listeners read and write these rows directly, so the
	 * fields must be refreshed whenever the table lists are replaced.
	 */
	private ConnectionQuality conQualityZBModerate;
	private ConnectionQuality conQualityZBStrong;
	private ConnectionQuality conQualityZBVeryStrong;
	private ConnectionQuality conQualityDMWeak;
	private ConnectionQuality conQualityDMModerate;
	private ConnectionQuality conQualityDMStrong;
	private ConnectionQuality conQualityDMVeryStrong;
	
	/**
	 * Cell factory shared by both colour columns; each non-empty cell shows a ColorPicker tied to
	 * its row's colour.
	 */
	private Callback<TableColumn<ConnectionQuality, Color>, TableCell<ConnectionQuality, Color>> colorColumnCallback = 
			new Callback<TableColumn<ConnectionQuality, Color>, TableCell<ConnectionQuality, Color>>() {
		
		@Override
		public TableCell<ConnectionQuality, Color> call(TableColumn<ConnectionQuality, Color> param) {
			return new TableCell<ConnectionQuality, Color>() {
				@Override
				public void updateItem(final Color color, boolean empty) {
					super.updateItem(color, empty);
					if (!empty) {
						// While the table lays out cells, a cell may have no row or no row item
						// yet; in that case no picker is created.
						if (getTableRow() == null)
							return;
						ConnectionQuality cq = getTableRow().getItem();
						if (cq == null)
							return;
						
						// A new picker is built on each update and bound both ways to the row's
						// colour. Picking a colour therefore writes straight into the
						// ConnectionQuality held in the table items, and applySettings saves those
						// items.
						ColorPicker colorPicker = new ColorPicker();
						colorPicker.valueProperty().bindBidirectional(cq.colorProperty());
						// The listener is added after the binding, so the first sync of the picker
						// to the row's colour does not mark the page dirty; only later picks do.
						colorPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
							colorPickerChanged(observable, oldValue, newValue);
						});
						setGraphic(colorPicker);
						setAlignment(Pos.CENTER);
					} else {
						// Both text and graphic are cleared so a recycled empty cell shows nothing
						// from its previous item.
						setText(null);
						setGraphic(null);
					}
				}

				private void colorPickerChanged(ObservableValue observable, Color oldValue, Color newValue) {
					setDirty(true);
					sendMapSettingsEvent = true;
				}
			};
		}
	};
	
	/**
	 * Cell factory shared by both minimum columns. The value shows as text, and a hidden TextField
	 * is swapped in on a primary double-click to edit it.
	 */
	private Callback<TableColumn<ConnectionQuality, Number>, TableCell<ConnectionQuality, Number>> minimumColumnCallback = 
			new Callback<TableColumn<ConnectionQuality, Number>, TableCell<ConnectionQuality, Number>>() {
		
		@Override
		public TableCell<ConnectionQuality, Number> call(TableColumn<ConnectionQuality, Number> param) {
			return new TableCell<ConnectionQuality, Number>() {
				/**
				 * The double-click filter of the editor for the item shown, removed when the cell is updated.
				 */
				private EventHandler<MouseEvent> editFilter;

				@Override
				public void updateItem(final Number value, boolean empty) {
					super.updateItem(value, empty);
					// Cells are reused for other items, so the double-click filter left by the
					// previous item is removed first. Otherwise each update would stack another
					// filter tied to an old TextField and an old value.
					if (editFilter != null)
						removeEventFilter(MouseEvent.MOUSE_CLICKED, editFilter);
					if (!empty) {
						// Show value if there's no valid table row
						if (getTableRow() == null) {
							setText(String.valueOf(value));
							return;
						}
						ConnectionQuality cq = getTableRow().getItem();
						// Rows without an item and rows named WEAK_CONNECTION are read-only: plain
						// text, no editor and no double-click filter.
						if (cq == null || cq.getName().equals(WEAK_CONNECTION)) {
							// Don't allow to edit on 'Weak' connection quality
							setGraphic(null);
							setText(String.valueOf(value));
							return;
						}
							
						// The editor stays installed as the graphic but hidden; ContentDisplay
						// decides whether the text or the editor is shown.
						final TextField textEdit = new TextField();
						textEdit.setVisible(false);
						textEdit.prefWidthProperty().bind(this.prefWidthProperty());
						textEdit.prefHeightProperty().bind(this.prefHeightProperty());
						// Only Enter commits. Other keys just edit the field, and the value is
						// checked and clamped before it reaches the row.
						textEdit.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
							
							@Override
							public void handle(KeyEvent event) {
								if (event.getCode() == KeyCode.ENTER) {
									textEdit.setVisible(false);
									setContentDisplay(ContentDisplay.TEXT_ONLY);
									
									String text = textEdit.getText();
									int min = MINIMUM_ZB;
									int max = MAXIMUM_ZB;
									// One factory serves both tables, so the owning table picks
									// the bounds: ZigBee by default, DigiMesh when the row belongs
									// to connectionsDMTableView.
									if (getTableRow().getTableView().equals(connectionsDMTableView)) {
										min = MINIMUM_DM;
										max = MAXIMUM_DM;
									}
									// Validate and adjust values (if applicable)
									if (text.isEmpty())
										text = String.valueOf(value);
									// Empty input falls back to the value the cell was showing,
									// and so does non-numeric input through the catch. The number
									// is then clamped to [min, max]. For example, with bounds 0
									// and 100, typing 150 stores 100, typing -5 stores 0, and
									// typing abc keeps the current value.
									int intMin = -999;
									try {
										intMin = Integer.valueOf(text);
									} catch (NumberFormatException nfe) {
										text = String.valueOf(value);
										intMin = value.intValue();
									}
									if (intMin < min)
										text = String.valueOf(min);
									else if (intMin > max)
										text = String.valueOf(max);
									
									// Setting the row's minimum fires the band listeners from
									// subscribeRangeValues, which adjust neighbouring bands. The
									// cell then refreshes from minimumProperty through the cell
									// value factory.
									setText(text);
									cq.setMinimum(Integer.valueOf(text));
									setDirty(true);
									sendMapSettingsEvent = true;
								}
							}
						});
						
						// Leaving the field only hides it, so typed text is discarded unless Enter
						// was pressed first.
						textEdit.focusedProperty().addListener((observable, oldValue, newValue) -> {
							focusChanged(textEdit, observable, oldValue, newValue);
						});
						
						// The filter is kept in editFilter so the next updateItem call can remove
						// it.
						addEventFilter(MouseEvent.MOUSE_CLICKED, editFilter = new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event) {
								// A primary double-click opens the editor filled with the value
								// captured at the last update, fully selected so typing replaces
								// it.
								if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
									setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
									textEdit.setVisible(true);
									textEdit.requestFocus();
									
									textEdit.setText(String.valueOf(value));
									textEdit.selectAll();
								}
							}
						});
						
						// The cell starts in display mode with the editor hidden but already
						// installed.
						setText(String.valueOf(value));
						setGraphic(textEdit);
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					} else {
						setText(null);
						setGraphic(null);
					}
				}

				// Hides the editor and returns the cell to text display when the field loses
				// focus, without changing the row.
				private void focusChanged(final TextField textEdit, ObservableValue observable, Boolean oldValue, Boolean newValue) {
					if (!newValue) {
						textEdit.setVisible(false);
						setContentDisplay(ContentDisplay.TEXT_ONLY);	
					}
				}
			};
		}
	};

	/**
	 * Initializes the controller and all its elements (i.e. event handlers). This method is automatically
	 * called after the FXML file has been loaded.
	 */
	@FXML public void initialize() {
		// Marker label descriptions are added in MarkerLabelType.values() order. loadSettings
		// selects by getID, and applySettings maps the selected index back through
		// MarkerLabelType.get, so the combo position carries the label type.
		eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		// Combos
		for (MarkerLabelType type : MarkerLabelType.values())
			markerLabelTypeCombo.getItems().add(type.getDescription());
		// Map
		markerLabelTypeCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			markerLabelTypeChanged(observable, oldValue, newValue);
		});
		showArrowsCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			showArrowsChanged(observable, oldValue, newValue);
		});
		// Table columns max width
		qualityZBTableColumn.maxWidthProperty().bind(connectionsZBTableView.widthProperty().multiply(COLUMN_QUALITY / 100.0));
		maxZBTableColumn.maxWidthProperty().bind(connectionsZBTableView.widthProperty().multiply(COLUMN_MAX / 100.0));
		minZBTableColumn.maxWidthProperty().bind(connectionsZBTableView.widthProperty().multiply(COLUMN_MIN / 100.0));
		unitsZBTableColumn.maxWidthProperty().bind(connectionsZBTableView.widthProperty().multiply(COLUMN_UNITS / 100.0));
		colorZBTableColumn.maxWidthProperty().bind(connectionsZBTableView.widthProperty().multiply(COLUMN_COLOR / 100.0));
		qualityDMTableColumn.maxWidthProperty().bind(connectionsDMTableView.widthProperty().multiply(COLUMN_QUALITY / 100.0));
		maxDMTableColumn.maxWidthProperty().bind(connectionsDMTableView.widthProperty().multiply(COLUMN_MAX / 100.0));
		minDMTableColumn.maxWidthProperty().bind(connectionsDMTableView.widthProperty().multiply(COLUMN_MIN / 100.0));
		unitsDMTableColumn.maxWidthProperty().bind(connectionsDMTableView.widthProperty().multiply(COLUMN_UNITS / 100.0));
		colorDMTableColumn.maxWidthProperty().bind(connectionsDMTableView.widthProperty().multiply(COLUMN_COLOR / 100.0));
		// Connection Quality skin listeners
		connectionsZBTableView.skinProperty().addListener((observable, oldValue, newValue) -> {
			zbSkinChanged(observable, oldValue, newValue);
		});
		connectionsDMTableView.skinProperty().addListener((observable, oldValue, newValue) -> {
			dmSkinChanged(observable, oldValue, newValue);
		});
		// Connection Quality table
		qualityZBTableColumn.setCellValueFactory((cellData) -> { return qualityZBValue(cellData); });
		maxZBTableColumn.setCellValueFactory((cellData) -> { return maxZBValue(cellData); });
		minZBTableColumn.setCellValueFactory((cellData) -> { return minZBValue(cellData); });
		unitsZBTableColumn.setCellValueFactory((cellData) -> { return unitsZBValue(cellData); });
		colorZBTableColumn.setCellValueFactory((cellData) -> { return colorZBValue(cellData); });
		qualityDMTableColumn.setCellValueFactory((cellData) -> { return qualityDMValue(cellData); });
		maxDMTableColumn.setCellValueFactory((cellData) -> { return maxDMValue(cellData); });
		minDMTableColumn.setCellValueFactory((cellData) -> { return minDMValue(cellData); });
		unitsDMTableColumn.setCellValueFactory((cellData) -> { return unitsDMValue(cellData); });
		colorDMTableColumn.setCellValueFactory((cellData) -> { return colorDMValue(cellData); });
		// Table columns custom display
		configureColumnsDisplay();
		// Tooltip
		Tooltip tooltip = new Tooltip(XBNAAddon.getBundle().getString("preferences.connections.explanation"));
		// The tooltip goes on the image's parent, so hovering anywhere in that container shows the
		// explanation.
		Tooltip.install(connectionsImageView.getParent(), tooltip);
	}

	/**
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		// Map -> Marker sub-section
		markerLabelTypeCombo.getSelectionModel().select(MapPreferencesManager.getMarkerLabelType().getID());
		// Map -> Connections sub-section
		showArrowsCheckBox.setSelected(MapPreferencesManager.getShowConnectionArrows());
		// Connection Qualities -> ZigBee & DigiMesh
		connectionsZBTableView.getItems().clear();
		connectionsZBTableView.getItems().addAll(MapPreferencesManager.getConnectionQualitiesZB());
		connectionsDMTableView.getItems().clear();
		connectionsDMTableView.getItems().addAll(MapPreferencesManager.getConnectionQualitiesDM());
		// The tables now hold new row objects, so subscribeRangeValues re-caches them and attaches
		// their band listeners; without it, edits would not propagate between the bands shown.
		subscribeRangeValues();
	}

	/**
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		// Map -> Marker sub-section
		MapPreferencesManager.setMarkerLabelType(MarkerLabelType.get(markerLabelTypeCombo.getSelectionModel().getSelectedIndex()));
		// Map -> Connections sub-section
		MapPreferencesManager.setShowConnectionArrows(showArrowsCheckBox.isSelected());
		// Connection Qualities sub-section
		MapPreferencesManager.setConnectionQualitiesZB(connectionsZBTableView.getItems());
		// The table item lists are handed over as they are; they already hold every edit made
		// through the colour and minimum cells.
		MapPreferencesManager.setConnectionQualitiesDM(connectionsDMTableView.getItems());
		// Send the event
		if (sendMapSettingsEvent) {
			// Only sent when a label, arrow, minimum, colour or defaults change occurred since the
			// last apply.
			eventBroker.send("MAP_LABELS_CHANGED", null);
			// Clearing the flag means the next apply publishes again only after a new change.
			sendMapSettingsEvent = false;
		}
	}

	/**
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		// Map -> Marker sub-section
		markerLabelTypeCombo.getSelectionModel().select(MapPreferencesManager.getDefaultMarkerLabelType().getID());
		// Map -> Connections sub-section
		showArrowsCheckBox.setSelected(MapPreferencesManager.getDefaultShowConnectionArrows());
		connectionsZBTableView.getItems().clear();
		connectionsZBTableView.getItems().addAll(MapPreferencesManager.getDefaultConnectionQualitiesZB());
		connectionsDMTableView.getItems().clear();
		connectionsDMTableView.getItems().addAll(MapPreferencesManager.getDefaultConnectionQualitiesDM());
		// Re-caches the default rows and attaches their band listeners, as loadSettings does.
		subscribeRangeValues();
		// Set the dirty state to 'true'.
		setDirty(true);
		
		// The dirty state and the event flag are set unconditionally, so applying after a restore
		// always saves and notifies, even if the values did not change.
		sendMapSettingsEvent = true;
	}

	/**
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// The page is always reported valid; bad minimum input is clamped in the cell editor
		// rather than flagged here.
		setError(null);
		setPageValid(true);
	}
	
	/**
	 * Configures table columns to have a custom display.
	 */
	private void configureColumnsDisplay() {
		// Color Column
		colorZBTableColumn.setCellFactory(colorColumnCallback);
		// The same callback object is used for both tables; the cells it makes work out at run
		// time which table they belong to.
		colorDMTableColumn.setCellFactory(colorColumnCallback);
		// Minimum Column
		minZBTableColumn.setCellFactory(minimumColumnCallback);
		minDMTableColumn.setCellFactory(minimumColumnCallback);
	}
	
	/**
	 * Stores the observable connection quality elements of both tables by their quality name.
	 */
	private void syncConnectionQualityElements() {
		// ZigBee
		for (ConnectionQuality cq : connectionsZBTableView.getItems()) {
			// Rows are matched by name against the NetworkPreferenceConstants range names.
			// Unmatched rows are ignored, a repeated name leaves the last matching row, and a name
			// that is absent keeps the field's earlier value. subscribeRangeValues dereferences
			// the moderate, strong and very strong fields, so each list must contain those rows.
			if (cq.getName().equals(NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE.getName()))
				conQualityZBWeak = cq;
			else if (cq.getName().equals(NetworkPreferenceConstants.ZIGBEE_MODERATE_RANGE.getName()))
				conQualityZBModerate = cq;
			else if (cq.getName().equals(NetworkPreferenceConstants.ZIGBEE_STRONG_RANGE.getName()))
				conQualityZBStrong = cq;
			else if (cq.getName().equals(NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE.getName()))
				conQualityZBVeryStrong = cq;
		}
		// DigiMesh
		for (ConnectionQuality cq : connectionsDMTableView.getItems()) {
			if (cq.getName().equals(NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE.getName()))
				conQualityDMWeak = cq;
			else if (cq.getName().equals(NetworkPreferenceConstants.DIGIMESH_MODERATE_RANGE.getName()))
				conQualityDMModerate = cq;
			else if (cq.getName().equals(NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE.getName()))
				conQualityDMStrong = cq;
			else if (cq.getName().equals(NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE.getName()))
				conQualityDMVeryStrong = cq;				
		}
	}

	/**
	 * Set listeners for each individual connection quality.
	 */
	private void subscribeRangeValues() {
		// Sync 'things'
		syncConnectionQualityElements();
		// ZigBee
		conQualityZBModerate.minimumProperty().addListener((observable, oldValue, newValue) -> {
			zbModerateMinimumChanged(observable, oldValue, newValue);
		});
		conQualityZBStrong.minimumProperty().addListener((observable, oldValue, newValue) -> {
			zbStrongMinimumChanged(observable, oldValue, newValue);
		});
		conQualityZBVeryStrong.minimumProperty().addListener((observable, oldValue, newValue) -> {
			zbVeryStrongMinimumChanged(observable, oldValue, newValue);
		});
		// Only the moderate and strong maximums are watched. The weak and very strong maximums are
		// changed by the minimum listeners but start no further updates.
		conQualityZBModerate.maximumProperty().addListener((observable, oldValue, newValue) -> {
			zbModerateMaximumChanged(observable, oldValue, newValue);
		});
		conQualityZBStrong.maximumProperty().addListener((observable, oldValue, newValue) -> {
			zbStrongMaximumChanged(observable, oldValue, newValue);
		});
		// DigiMesh
		conQualityDMModerate.minimumProperty().addListener((observable, oldValue, newValue) -> {
			dmModerateMinimumChanged(observable, oldValue, newValue);
		});
		conQualityDMStrong.minimumProperty().addListener((observable, oldValue, newValue) -> {
			dmStrongMinimumChanged(observable, oldValue, newValue);
		});
		conQualityDMVeryStrong.minimumProperty().addListener((observable, oldValue, newValue) -> {
			dmVeryStrongMinimumChanged(observable, oldValue, newValue);
		});
		conQualityDMModerate.maximumProperty().addListener((observable, oldValue, newValue) -> {
			dmModerateMaximumChanged(observable, oldValue, newValue);
		});
		conQualityDMStrong.maximumProperty().addListener((observable, oldValue, newValue) -> {
			dmStrongMaximumChanged(observable, oldValue, newValue);
		});
	}
	
	/*
	 * EVENTS
	 */
	
	/** Single-select combo changed event. */
	private void markerLabelTypeChanged(ObservableValue observable, String oldValue, String newValue) {
		// Any label type change, including one made by loadSettings selecting a value, marks the
		// page dirty and asks for the map event.
		setDirty(true);
		sendMapSettingsEvent = true;
	}
	
	/** Show connection arrows checkbox changed event. */
	private void showArrowsChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		setDirty(true);
		sendMapSettingsEvent = true;
	}
	
	/** ZigBee skin changed event. */
	private void zbSkinChanged(ObservableValue observable, Skin oldValue, Skin newValue) {
		// The header row exists only once the skin is created, which is why the lookup runs when
		// the skin property changes.
		TableHeaderRow headerZB = (TableHeaderRow) connectionsZBTableView.lookup("TableHeaderRow");
		headerZB.reorderingProperty().addListener((observable1, oldValue1, newValue1) -> {
			zbHeaderReorderingChanged(headerZB, observable1, oldValue1, newValue1);
		});
	}
	
	/** DigiMesh skin changed event. */
	private void dmSkinChanged(ObservableValue observable, Skin oldValue, Skin newValue) {
		TableHeaderRow headerDM = (TableHeaderRow) connectionsDMTableView.lookup("TableHeaderRow");
		headerDM.reorderingProperty().addListener((observable1, oldValue1, newValue1) -> {
			dmHeaderReorderingChanged(headerDM, observable1, oldValue1, newValue1);
		});
	}
	
	/** ZigBee Quality column property binding callback. */
	private static ObservableValue qualityZBValue(TableColumn.CellDataFeatures<ConnectionQuality, String> cellData) {
		// Each value callback returns the row's property rather than its current value, so cells
		// follow changes made by the band listeners. The ZigBee and DigiMesh versions are
		// identical.
		return cellData.getValue().nameProperty();
	}
	
	/** ZigBee Maximum column property binding callback. */
	private static ObservableValue maxZBValue(TableColumn.CellDataFeatures<ConnectionQuality, Number> cellData) {
		return cellData.getValue().maximumProperty();
	}
	
	/** ZigBee Minimum column property binding callback. */
	private static ObservableValue minZBValue(TableColumn.CellDataFeatures<ConnectionQuality, Number> cellData) {
		return cellData.getValue().minimumProperty();
	}
	
	/** ZigBee Units column property binding callback. */
	private static ObservableValue unitsZBValue(TableColumn.CellDataFeatures<ConnectionQuality, String> cellData) {
		return cellData.getValue().unitsProperty();
	}
	
	/** ZigBee Color column property binding callback. */
	private static ObservableValue colorZBValue(TableColumn.CellDataFeatures<ConnectionQuality, Color> cellData) {
		return cellData.getValue().colorProperty();
	}
	
	/** DigiMesh Quality column property binding callback. */
	private static ObservableValue qualityDMValue(TableColumn.CellDataFeatures<ConnectionQuality, String> cellData) {
		return cellData.getValue().nameProperty();
	}
	
	/** DigiMesh Maximum column property binding callback. */
	private static ObservableValue maxDMValue(TableColumn.CellDataFeatures<ConnectionQuality, Number> cellData) {
		return cellData.getValue().maximumProperty();
	}
	
	/** DigiMesh Minimum column property binding callback. */
	private static ObservableValue minDMValue(TableColumn.CellDataFeatures<ConnectionQuality, Number> cellData) {
		return cellData.getValue().minimumProperty();
	}
	
	/** DigiMesh Units column property binding callback. */
	private static ObservableValue unitsDMValue(TableColumn.CellDataFeatures<ConnectionQuality, String> cellData) {
		return cellData.getValue().unitsProperty();
	}
	
	/** DigiMesh Color column property binding callback. */
	private static ObservableValue colorDMValue(TableColumn.CellDataFeatures<ConnectionQuality, Color> cellData) {
		return cellData.getValue().colorProperty();
	}
	
	/*
	 * Connections ZigBee minimum/maximum changes updates
	 */
	
	/** ZigBee moderate minimum changed event. */
	private void zbModerateMinimumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// Moving the moderate minimum also moves the weak maximum, within the overall bounds, and
		// pushes the strong minimum up if it would fall below. Example: moderate minimum 40,
		// strong minimum 30. The weak maximum becomes 40 and the strong minimum becomes 40, which
		// fires zbStrongMinimumChanged. That sets the moderate maximum to 40 and raises the very
		// strong minimum if it is below 40.
		int value = (int) newValue;
		// Adjust weak
		if (value >= MINIMUM_ZB && value <= MAXIMUM_ZB)
			conQualityZBWeak.setMaximum(value);
		// Adjust strong if needed
		if (value > conQualityZBStrong.getMinimum())
			conQualityZBStrong.setMinimum(value);
	}
	
	/** ZigBee strong minimum changed event. */
	private void zbStrongMinimumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// The moderate maximum follows the strong minimum, and the very strong minimum is pushed
		// up so bands never overlap upwards.
		int value = (int) newValue;
		// Adjust moderate
		if (value >= MINIMUM_ZB && value <= MAXIMUM_ZB)
			conQualityZBModerate.setMaximum(value);
		// Adjust very strong if needed
		if (value > conQualityZBVeryStrong.getMinimum())
			conQualityZBVeryStrong.setMinimum(value);
	}
	
	/** ZigBee very strong minimum changed event. */
	private void zbVeryStrongMinimumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// Only the strong maximum follows; that fires zbStrongMaximumChanged, which may pull the
		// strong minimum down in turn.
		int value = (int) newValue;
		// Adjust strong
		if (value >= MINIMUM_ZB && value <= MAXIMUM_ZB)
			conQualityZBStrong.setMaximum(value);
	}
	
	/** ZigBee moderate maximum changed event. */
	private void zbModerateMaximumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// Lowering the moderate maximum below its minimum pulls the minimum down, which re-runs
		// zbModerateMinimumChanged and moves the weak maximum. Example: strong minimum set to 25
		// while the moderate minimum is 30. The moderate maximum becomes 25, the moderate minimum
		// drops to 25, and the weak maximum becomes 25.
		int value = (int) newValue;
		// Adjust moderate if needed
		if (value < conQualityZBModerate.getMinimum())
			conQualityZBModerate.setMinimum(value);
	}
	
	/** ZigBee strong maximum changed event. */
	private void zbStrongMaximumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// Same pull-down for the strong band; the lowered minimum then runs
		// zbStrongMinimumChanged, which sets the moderate maximum.
		int value = (int) newValue;
		// Adjust strong if needed
		if (value < conQualityZBStrong.getMinimum())
			conQualityZBStrong.setMinimum(value);
	}
	
	/*
	 * Connections DigiMesh minimum/maximum changes updates
	 */
	
	/** DigiMesh moderate minimum changed event. */
	private void dmModerateMinimumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// The DigiMesh handlers repeat the ZigBee cascade on the DigiMesh rows, checked against
		// MINIMUM_DM and MAXIMUM_DM.
		int value = (int) newValue;
		// Adjust weak
		if (value >= MINIMUM_DM && value <= MAXIMUM_DM)
			conQualityDMWeak.setMaximum(value);
		// Adjust strong if needed
		if (value > conQualityDMStrong.getMinimum())
			conQualityDMStrong.setMinimum(value);
	}
	
	/** DigiMesh strong minimum changed event. */
	private void dmStrongMinimumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// The moderate maximum follows, and the very strong minimum is pushed up if it would fall
		// below.
		int value = (int) newValue;
		// Adjust moderate
		if (value >= MINIMUM_DM && value <= MAXIMUM_DM)
			conQualityDMModerate.setMaximum(value);
		// Adjust very strong if needed
		if (value > conQualityDMVeryStrong.getMinimum())
			conQualityDMVeryStrong.setMinimum(value);
	}
	
	/** DigiMesh very strong minimum changed event. */
	private void dmVeryStrongMinimumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// Only the strong maximum follows, which may start dmStrongMaximumChanged.
		int value = (int) newValue;
		// Adjust strong
		if (value >= MINIMUM_DM && value <= MAXIMUM_DM)
			conQualityDMStrong.setMaximum(value);
	}
	
	/** DigiMesh moderate maximum changed event. */
	private void dmModerateMaximumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// If the new maximum is below the moderate minimum, the minimum is pulled down, which then
		// updates the weak maximum.
		int value = (int) newValue;
		// Adjust moderate if needed
		if (value < conQualityDMModerate.getMinimum())
			conQualityDMModerate.setMinimum(value);
	}
	
	/** DigiMesh strong maximum changed event. */
	private void dmStrongMaximumChanged(ObservableValue observable, Number oldValue, Number newValue) {
		// If the new maximum is below the strong minimum, the minimum is pulled down, which then
		// updates the moderate maximum.
		int value = (int) newValue;
		// Adjust strong if needed
		if (value < conQualityDMStrong.getMinimum())
			conQualityDMStrong.setMinimum(value);
	}
	
	/**
	 * 'Do not allow to reorder' workaround for header element of ZigBee connection quality table view.
	 */
	private static void zbHeaderReorderingChanged(TableHeaderRow header, ObservableValue observable, Boolean oldValue, Boolean newValue) {
		// Any attempt to start a column drag sets reordering straight back to false, keeping the
		// column order fixed.
		header.setReordering(false);
	}
	
	/**
	 * 'Do not allow to reorder' workaround for header element of DigiMesh connection quality table view.
	 */
	private static void dmHeaderReorderingChanged(TableHeaderRow header, ObservableValue observable, Boolean oldValue, Boolean newValue) {
		// Same as the ZigBee version, applied to the DigiMesh table's header row.
		header.setReordering(false);
	}
}
