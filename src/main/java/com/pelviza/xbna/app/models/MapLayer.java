package com.pelviza.xbna.app.models;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * This class represents one image layer of a static map.
 * 
 * <p>Layers are put on the dragboard while they are reordered, so they are serializable and two
 * layers are equal when they have the same name and the same image path (the dragboard hands back
 * a copy).</p>
 */
public class MapLayer implements Serializable {

	private static final long serialVersionUID = 1L;

	// Variables.
	private String name;
	private File image;

	/**
	 * Class constructor. Instantiates a new {@code MapLayer} object with the provided parameters.
	 * 
	 * @param name The name of the layer.
	 * @param image The image file of the layer.
	 */
	public MapLayer(String name, File image) {
		this.name = name;
		this.image = image;
	}

	/**
	 * Returns the name of the layer.
	 * 
	 * @return The name of the layer.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the layer.
	 * 
	 * @param name The new name of the layer.
	 */
	public void setName(String name) {
		// The name takes part in equals and hashCode. Renaming a layer that is held in a
		// hash-based set or map makes it unreachable there.
		this.name = name;
	}

	/**
	 * Returns the image file of the layer.
	 * 
	 * @return The image file of the layer.
	 */
	public File getImage() {
		return image;
	}

	@Override
	public int hashCode() {
		// Hashes the path string rather than the File, to agree with equals. A null name or image
		// is allowed.
		return Objects.hash(name, image == null ? null : image.getPath());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MapLayer other = (MapLayer) obj;
		// Compares path strings as written, so one image reached by a relative path and by an
		// absolute path makes two different layers.
		return Objects.equals(name, other.name)
				&& Objects.equals(image == null ? null : image.getPath(), other.image == null ? null : other.image.getPath());
	}

	@Override
	public String toString() {
		// Returns null when the layer has no name.
		return name;
	}
}
