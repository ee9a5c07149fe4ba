/*
 * Minimal option entry sent with radio controls, holding the rating id and text copied from a
 * local ControlSelectableItem.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelectableItem;

public class LeanQmControlRadioSelectableItem {
    private String ratingId;
    private String text;

    /**
     * Package-private so the checkbox item subclass can call it as its super constructor.
     */
    LeanQmControlRadioSelectableItem(ControlSelectableItem item) {
        this.ratingId = item.getRating();
        this.text = item.getText();
    }

    public static LeanQmControlRadioSelectableItem of(ControlSelectableItem item) {
        return new LeanQmControlRadioSelectableItem(item);
    }

    public String getText() {
        return text;
    }

}
