package com.pelviza.xbna.app.models;

import java.util.List;

import javafx.scene.image.Image;

import org.controlsfx.control.action.Action;

/*
 * Auxiliary class to keep the data of the notifications.
 */
public class NotificationData {

    private final String text;
    private final Image image;
    /**
     * The list is stored by reference and returned unchanged, so final does not stop its contents
     * from changing.
     */
    private final List<Action> actions;
    private final boolean closeVisible;
    private final boolean autoHide;

    /**
     * Class constructor. Instantiates a new {@link NotificationData} object with the given parameters.
     *
     * @param text         The string for the text to be displayed.
     * @param image        The image to be displayed on the notification.
     * @param autoHide     Flag indicating if the notification must hide automatically.
     * @param closeVisible Flag indicating if the close button must be displayed on the notification or not.
     * @param actions      The list of actions to be associated to this notification.
     */
    public NotificationData(String text, Image image, boolean autoHide, boolean closeVisible, List<Action> actions) {
        // No argument is checked; a null image or actions list is passed on as it is.
        this.text = text;
        this.image = image;
        this.autoHide = autoHide;
        this.closeVisible = closeVisible;
        this.actions = actions;
    }

    /**
     * Retrieves whether the notification must hide automatically or not.
     *
     * @return {@code true} if notification must hide automatically, {@code false} otherwise.
     */
    public boolean isAutoHidden() {
        return autoHide;
    }

    /**
     * Retrieves whether the notification should display close button or not.
     *
     * @return {@code true} if notification should display close button, {@code false} otherwise.
     */
    public boolean isCloseVisible() {
        return closeVisible;
    }

    /**
     * Retrieves the notification text.
     *
     * @return The notification text.
     */
    public String getText() {
        return text;
    }

    /**
     * Retrieves the notification image.
     *
     * @return The notification image.
     */
    public Image getImage() {
        return image;
    }

    /**
     * Retrieves the actions associated to the notification.
     *
     * @return The notification actions.
     */
    public List<Action> getActions() {
        return actions;
    }

}
