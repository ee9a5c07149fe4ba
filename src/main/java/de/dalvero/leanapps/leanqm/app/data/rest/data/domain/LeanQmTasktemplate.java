/*
 * Describes what a task asks for: its type, which extra inputs are allowed, rating ids for yes and
 * no answers, four numeric bounds, selectable items and a unit. The TYPE_ constants list the type
 * values known to this class. Every field is read-only through getters.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import java.util.List;

@SuppressWarnings("unused")
public class LeanQmTasktemplate {
    /**
     * These are the known values for type. getType returns the raw string, so an unknown value
     * passes through unchanged.
     */
    public static final String TYPE_CHECKBOXES = "checkboxes";
    public static final String TYPE_TEXTINPUT = "textinput";
    public static final String TYPE_MEASURING = "measuring";
    public static final String TYPE_DECISION = "decision";
    public static final String TYPE_RADIO = "radio";
    private long id;
    private String name;
    private String type;
    private boolean imageUploadPossible;
    private boolean freetextInputPossible;
    /**
     * This field has no initializer, so it and selectableItems stay null unless they are assigned
     * from outside.
     */
    private List<LeanQmTasktemplateFileupload> fileuploads;
    private String yesRatingId;
    private String noRatingId;
    /**
     * These bounds are primitive doubles, so one never assigned reads as 0.0 rather than null. A
     * real zero bound can't be told apart from an absent one.
     */
    private double minimumAbsolute;
    private double minimumOptimal;
    private double maximumOptimal;
    private double maximumAbsolute;
    private List<LeanQmSelectableItem> selectableItems;
    private LeanQmUnit unit;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isImageUploadPossible() {
        return imageUploadPossible;
    }

    public boolean isFreetextInputPossible() {
        return freetextInputPossible;
    }

    public List<LeanQmTasktemplateFileupload> getFileuploads() {
        return fileuploads;
    }

    public String getYesRatingId() {
        return yesRatingId;
    }

    public String getNoRatingId() {
        return noRatingId;
    }

    public double getMinimumAbsolute() {
        return minimumAbsolute;
    }

    public double getMinimumOptimal() {
        return minimumOptimal;
    }

    public double getMaximumOptimal() {
        return maximumOptimal;
    }

    public double getMaximumAbsolute() {
        return maximumAbsolute;
    }

    public List<LeanQmSelectableItem> getSelectableItems() {
        return selectableItems;
    }

    public LeanQmUnit getUnit() {
        return unit;
    }
}
