/*
 * Lists the programming states. Each state has a numeric ID, a description read from the add-on's
 * resource bundle, and an icon path, and IDLE has no icon. A static table maps IDs to constants,
 * and get(String) finds a state by its description.
 */
package com.pelviza.xbna.app.models;

import com.pelviza.xbna.app.addon.XBNAAddon;

import java.util.HashMap;

public enum ProgrammingStatus {

    /**
     * Descriptions are looked up when the enum class is first loaded, so XBNAAddon's bundle must
     * be available by then.
     */
    WAITING     (0, XBNAAddon.getBundle().getString("general.waiting"),     "resources/graphics/obj16/status_wait.png"),
    IN_PROGRESS (1, XBNAAddon.getBundle().getString("general.in_progress"), "resources/graphics/obj16/status_in_progress.png"),
    SUCCESS     (2, XBNAAddon.getBundle().getString("general.success"),     "resources/graphics/obj16/status_ok.png"),
    ERROR       (3, XBNAAddon.getBundle().getString("general.error"),       "resources/graphics/obj16/status_error.png"),
    IDLE        (4, XBNAAddon.getBundle().getString("general.idle"),        null);



    private int statusID;
    private String description;
    private String imagePath;
    private static HashMap<Integer, ProgrammingStatus> lookupTable = new HashMap<Integer, ProgrammingStatus>();

    static {
        for (ProgrammingStatus t : ProgrammingStatus.values()) {
            lookupTable.put(t.getStatusID(), t);
        }
    }

    ProgrammingStatus(int id, String desc, String imgPath) {
        statusID = id;
        description = desc;
        imagePath = imgPath;
    }

    public int getStatusID() {
        return statusID;
    }

    public String getDescription() {
        return description;
    }
    
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Linear search on the bundle descriptions. Returns null when no description equals the
     * argument, including when the argument is null.
     */
    public static ProgrammingStatus get(String desc) {
        // Iterate over the types until a matching description is found.
        for (ProgrammingStatus status : ProgrammingStatus.values())
            if (status.getDescription().equals(desc))
                return status;
        
        return null;
    }
}
