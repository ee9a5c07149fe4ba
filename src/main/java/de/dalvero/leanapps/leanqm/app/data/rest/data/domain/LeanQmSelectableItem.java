/*
 * Read-only option holder with no setters or value constructor, so its fields keep 0, null and
 * false unless filled reflectively, as Gson does when parsing JSON.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

public class LeanQmSelectableItem {
    private long id;
    private String text;
    private String ratingId;
    private boolean selected;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getRatingId() {
        return ratingId;
    }

    public boolean isSelected() {
        return selected;
    }
}
