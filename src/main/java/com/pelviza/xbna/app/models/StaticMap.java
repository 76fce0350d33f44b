/*
 * Models a named map made of one or more layers, with an optional location and a numeric ID that
 * alone decides equality and hashing. The constructor copies the given layers into an observable
 * list and selects the first one. A listener on that list keeps the selection pointing at a
 * member, falling back to the first layer, or to null when the list is empty.
 */
package com.pelviza.xbna.app.models;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class StaticMap {

	/**
	 * Passing this ID to the constructor makes the map take the current time in milliseconds as
	 * its ID.
	 */
	public static final long NO_ID = -1;
	
	private StringProperty name = new SimpleStringProperty("");
	private ObservableList<MapLayer> layers = FXCollections.observableArrayList();
	private ObjectProperty<MapLayer> selectedLayer = new SimpleObjectProperty<MapLayer>(null);
	private ObjectProperty<Location> location = new SimpleObjectProperty<Location>(null);
	private long staticMapID;

	public StaticMap(String name, List<MapLayer> mapLayers) {
		this(name, mapLayers, null, NO_ID);
	}
	
	public StaticMap(String name, List<MapLayer> mapLayers, Location location) {
		this(name,mapLayers,location,NO_ID);
	}

	public StaticMap(String name, List<MapLayer> mapLayers, Location location, long id) {
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("The map must have a valid name");
		if (mapLayers == null || mapLayers.size() == 0)
			throw new IllegalArgumentException("The map must have at least one layer");
		
		this.name.set(name);
		this.layers = FXCollections.observableArrayList(mapLayers);
		this.selectedLayer.set(mapLayers.get(0));
		this.location.set(location);
		// Any ID other than NO_ID, zero included, is kept as given.
		staticMapID = id == NO_ID ? System.currentTimeMillis() : id;		

		this.layers.addListener(new ListChangeListener<MapLayer>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends MapLayer> change) {
				// Steps through every change without inspecting it, because only the list's final
				// content is used below.
				while(change.next()) {
				}
				
				// If the selected layer is gone, the first remaining layer is selected, or null if
				// none remain; a sole remaining layer is always selected.
				if (!change.getList().contains(selectedLayer.get()))
					selectedLayer.set(change.getList().size() > 0 ? change.getList().get(0) : null);
				else
					if (change.getList().size() == 1)
						selectedLayer.set(change.getList().get(0));
			}
		});
	}

	public StringProperty nameProperty() {
		return name;
	}
	
	public String getName() {
		return this.name.get();
	}
	
	public void setName(String name) {
		this.name.set(name);
	}

	public ObservableList<MapLayer> getLayers() {
		return layers;
	}
	
	/**
	 * Replaces the whole content in one change, so the listener runs once and may reset the
	 * selection.
	 */
	public void setLayers(List<MapLayer> mapLayers) {
		this.layers.setAll(mapLayers);
	}

	public ObjectProperty<MapLayer> selectedLayerProperty(){
		return selectedLayer;
	}
	
	public MapLayer getSelectedLayer() {
		return this.selectedLayer.get();
	}
	
	public void setSelectedLayer(MapLayer layer) {
		// A layer that is not in the list, null included, is ignored.
		if (layers.contains(layer))
			selectedLayer.set(layer);
	}
	
	public ObjectProperty<Location> locationProperty() {
		return this.location;
	}
	
	public Location getLocation() {
		return this.location.get();
	}

	public void setLocation(Location location) {
		this.location.set(location);
	}

	public long getStaticMapID() {
		return staticMapID;
	}

	public void setStaticMapID(long id) {
		this.staticMapID = id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit ID into an int by XOR-ing its high and low halves, consistent with
		// equals comparing only the ID.
		result = prime * result + (int) (staticMapID ^ (staticMapID >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StaticMap other = (StaticMap) obj;
		if (staticMapID != other.staticMapID)
			return false;
		return true;
	}
}
