/* Stand-in for GMapsFX's GoogleMapView: a pane around a WebView that shows a blank local page (Google's
 * servers can't be reached, so no map script or tiles are loaded). Once the page has loaded, the view reports
 * itself initialized; the GoogleMap it creates draws over the page. */
package com.lynden.gmapsfx;

import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.MapOptions;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Worker;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;

/**
 * A view showing a map.
 */
public class GoogleMapView extends AnchorPane {

	private static final String PAGE = "<!DOCTYPE html><html lang=\"%s\"><head><meta charset=\"UTF-8\"><title>Map</title></head>"
			+ "<body style=\"margin:0;background-color:#e5e3df;\"></body></html>";

	private final WebView webview = new WebView();
	private final List<MapComponentInitializedListener> listeners = new ArrayList<>();
	private boolean initialized = false;

	/**
	 * Creates the view and starts loading its page.
	 * 
	 * @param language The language of the page (ISO code).
	 * @param key The maps key; the stand-in reaches no server, so it is not used.
	 */
	public GoogleMapView(String language, String key) {
		webview.setContextMenuEnabled(false);
		AnchorPane.setTopAnchor(webview, 0.0);
		AnchorPane.setBottomAnchor(webview, 0.0);
		AnchorPane.setLeftAnchor(webview, 0.0);
		AnchorPane.setRightAnchor(webview, 0.0);
		getChildren().add(webview);

		// Markers and shapes outside the view are not drawn over its neighbours.
		Rectangle clip = new Rectangle();
		clip.widthProperty().bind(widthProperty());
		clip.heightProperty().bind(heightProperty());
		setClip(clip);

		webview.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED && !initialized) {
				initialized = true;
				for (MapComponentInitializedListener listener : new ArrayList<>(listeners))
					listener.mapInitialized();
			}
		});
		webview.getEngine().loadContent(String.format(PAGE, language == null || language.isEmpty() ? "en" : language));
	}

	/**
	 * Adds a listener told when the view is ready.
	 * 
	 * @param listener The listener.
	 */
	public void addMapInitializedListener(MapComponentInitializedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Creates the map shown by this view; a map created earlier is taken off the view.
	 * 
	 * @param options The initial options.
	 * @return The map.
	 */
	public GoogleMap createMap(MapOptions options) {
		getChildren().setAll(webview);
		return new GoogleMap(this, options);
	}

	/**
	 * Returns the web view the map is shown in.
	 * 
	 * @return The web view.
	 */
	public WebView getWebview() {
		return webview;
	}
}
