package com.pelviza.xbna.app.models;

import com.pelviza.xbna.app.addon.XBNAAddon;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Result of the close-application prompt, pairing a numeric ID with a localized title used as its
 * description.
 */
public enum CloseAppResult {
    /**
     * Descriptions come from the add-on bundle at class initialization, so they follow the locale
     * active when the enum is first touched.
     */
    EXIT(0, XBNAAddon.getBundle().getString("close_app.exit_title")),

    CANCEL(1, XBNAAddon.getBundle().getString("close_app.cancel_title"));

    private int resultID;
    private String description;

    private CloseAppResult(int resultID, String description) {
        this.resultID = resultID;
        this.description = description;
    }

    /**
     * Returns the result ID.
     *
     * @return The result ID.
     */
    public int getResultID() {
        return resultID;
    }

    /**
     * Returns the result description.
     *
     * @return The result description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the close operation result that matches with the provided
     * description.
     *
     * @param description The close operation result description.
     *
     * @return The close operation result with the same description, {@code null} if
     *         not found.
     */
    public static CloseAppResult get(String description) {
        for (CloseAppResult result : CloseAppResult.values()) {
            // Matching is exact and case-sensitive against the localized title, so a description
            // from another locale returns null; a null argument also returns null.
            if (result.getDescription().equals(description))
                return result;
        }
        return null;
    }

    // Define a static map the will be used to retrieve a CloseAppResult object
    // through a given ID.
    private static HashMap<Integer, CloseAppResult> lookupTable = new HashMap<Integer, CloseAppResult>();
    static {
        for (CloseAppResult result : EnumSet.allOf(CloseAppResult.class)) {
            lookupTable.put(result.getResultID(), result);
        }
    }
}
