/*
 * Builds the options for a two-point map polyline between two devices. The base stroke is fully
 * transparent, so what shows is drawn by repeated icon symbols: a dash or dot pattern plus
 * optional arrowheads. Callers fill the icon list with clearIconSequence, setPrepared and the
 * arrow methods, then call updateIconSequence to push it into the PolylineOptions. updatePath
 * pushes new endpoints. setColor and setSelected change the shared Symbol and IconSequence objects
 * in place.
 */
package com.pelviza.xbna.app.models;

import com.pelviza.xbna.app.utils.MapUtils;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MVCArray;
import com.lynden.gmapsfx.javascript.object.Symbol;
import com.lynden.gmapsfx.shapes.IconSequence;
import com.lynden.gmapsfx.shapes.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

public class PolylineConfiguration {

    /**
     * SVG-style paths: each arrow is a closed triangle with its tip at 0,0 and its base 18 units
     * away, on opposite sides for the two directions. The point and dash paths are open segments 2
     * and 4 units long.
     */
    private static final String PATH_FORWARD_CLOSED_ARROW = "M -5,18 0,0 5,18 z";
    private static final String PATH_BACKWARD_CLOSED_ARROW = "M -5,-18 0,0 5,-18 z";
    private static final String PATH_POINT = "M 0,0 0,2";
    private static final String PATH_DASH = "M 0,0 0,4";

    private PolylineOptions lineOptions;

    private MVCArray path;
    
    /**
     * Both endpoints start at 0,0 until updatePath sets them from the devices' locations.
     */
    private LatLong sourcePos = new LatLong(0.0, 0.0);
    private LatLong destPos = new LatLong(0.0, 0.0);

    // Line symbol customization
    private List<IconSequence> iconSequence;
    private IconSequence dashIcon;
    private IconSequence dotIcon;
    private IconSequence forwardArrowIcon;
    private IconSequence backwardArrowIcon;
    
    private Symbol dashSymbol;
    private Symbol pointSymbol;
    private Symbol forwardArrowSymbol;
    private Symbol backwardArrowSymbol;

    private boolean connectionHidden;

    public PolylineConfiguration() {
        // The path always holds two points. Index 0 is the source and index 1 is the destination,
        // and updatePath overwrites both slots.
        this.path = new MVCArray(new LatLong[] { sourcePos, destPos });

        // Stroke opacity 0 hides the plain line, so only the icon symbols make the connection
        // visible.
        this.lineOptions = new PolylineOptions()
                .strokeWeight(1D).clickable(false).strokeOpacity(0D);
        
        iconSequence = new ArrayList<>();

        dashSymbol = new Symbol()
                .path(PATH_DASH)
                .strokeOpacity(1D);
        pointSymbol = new Symbol()
                .path(PATH_POINT)
                .strokeOpacity(1D);

        // Arrowheads are drawn as solid fills with no outline stroke.
        forwardArrowSymbol = new Symbol()
                .path(PATH_FORWARD_CLOSED_ARROW)
                .fillOpacity(1D)
                .strokeWeight(0D)
                .strokeOpacity(0D);
        backwardArrowSymbol = new Symbol()
                .path(PATH_BACKWARD_CLOSED_ARROW)
                .fillOpacity(1D)
                .strokeWeight(0D)
                .strokeOpacity(0D);

        dashIcon = new IconSequence().icon(dashSymbol);
        dotIcon = new IconSequence().icon(pointSymbol);
        // An offset of 100% puts the forward arrow at the destination end of the line, and 0% puts
        // the backward arrow at the source end.
        forwardArrowIcon = new IconSequence().icon(forwardArrowSymbol).offset("100%");
        backwardArrowIcon = new IconSequence().icon(backwardArrowSymbol).offset("0%");
    }

    public MVCArray getPath() {
        return path;
    }

    /**
     * Both devices must have a location. Location Y maps to latitude and X to longitude, so posX
     * 10 and posY 45 become LatLong(45, 10).
     */
    public void updatePath(NetworkDevice source, NetworkDevice destination) {
        // Update source and destination positions of this polyline only if the
        // locations of the connected devices have changed
        if (source.getLocation().getPosY() != sourcePos.getLatitude() 
                || source.getLocation().getPosX() != sourcePos.getLongitude()) {
            sourcePos = new LatLong(source.getLocation().getPosY(), source.getLocation().getPosX());
        }

        if (destination.getLocation().getPosY() != destPos.getLatitude() 
                || destination.getLocation().getPosX() != destPos.getLongitude()) {
            destPos = new LatLong(destination.getLocation().getPosY(), destination.getLocation().getPosX());
        }
        
        path.setAt(0, sourcePos);
        path.setAt(1, destPos);
        
        // Remove member from underlying JS component to fully update line path
        lineOptions.getJSObject().removeMember("path");
        
        // Inform map component of possible updates to this polyline config
        lineOptions.path(path);
    }

    public void clearIconSequence() {
        iconSequence.clear();
    }

    /**
     * Copies the current list into an array at call time, so any later change to the list needs
     * another call to show up.
     */
    public void updateIconSequence() {
        // Remove members from underlying JS component to fully update icon sequence
        lineOptions.getJSObject().removeMember("icons");
        
        lineOptions.icons(getIconSequenceAsArray());
    }

    public PolylineOptions getLineOptions() {
        return lineOptions;
    }

    /**
     * One color string is applied to all four symbols and to the base stroke, so dashes, dots and
     * arrows always match.
     */
    public void setColor(Color color) {
        String colorString = MapUtils.getColorString(color);

        dashSymbol.strokeColor(colorString);
        pointSymbol.strokeColor(colorString);
        forwardArrowSymbol.strokeColor(colorString);
        backwardArrowSymbol.strokeColor(colorString);

        lineOptions.strokeColor(colorString);
    }

    /**
     * When selected, symbols get weight 3 and dashes repeat every 10px and dots every 4px.
     * Otherwise they get weight 1, with 8px and 2px spacing.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            dashSymbol.strokeWeight(3D);
            pointSymbol.strokeWeight(3D);

            dashIcon.repeat("10px");
            dotIcon.repeat("4px");
        } else {
            dashSymbol.strokeWeight(1D);
            pointSymbol.strokeWeight(1D);

            dashIcon.repeat("8px");
            dotIcon.repeat("2px");
        }
    }

    /**
     * Appends to the list rather than replacing an entry, so clearIconSequence must run first or
     * both patterns can end up stacked.
     */
    public void setPrepared(boolean prepared) {
        // Prepared connections are drawn dotted, the rest dashed
        if (prepared) {
            iconSequence.add(dotIcon);
        } else {
            iconSequence.add(dashIcon);
        }
    }

    public void showForwardArrow() {
        iconSequence.add(forwardArrowIcon);
    }

    public void showBackwardArrow() {
        iconSequence.add(backwardArrowIcon);
    }

    public void setConnectionHidden(boolean connectionHidden) {
        this.connectionHidden = connectionHidden;
    }

    public boolean isConnectionHidden() {
        return connectionHidden;
    }

    private IconSequence[] getIconSequenceAsArray() {
        return iconSequence.toArray(new IconSequence[iconSequence.size()]);
    }
}
