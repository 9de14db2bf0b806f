package com.ixravio.ion.operations;

/**
 * A named operational event with an optional category and detail.
 */
public class Checkpoint {
    private final String name;
    private final String category;
    private final String detail;

    /**
     * @param name     the event name, e.g. "ALERT_VIEW_SHOW"
     * @param category the category, or null
     * @param detail   the detail, or null
     */
    public Checkpoint(String name, String category, String detail) {
        this.name = name;
        this.category = category;
        this.detail = detail;
    }

    @Override
    public String toString() {
        // ("LOGIN", "AUTHN", null) gives "LOGIN [AUTHN]"; ("LOGIN", null, "ok") gives "LOGIN: ok".
        return name + (category == null ? "" : " [" + category + "]") + (detail == null ? "" : ": " + detail);
    }
}
