/*
 * Checkbox entry that adds the selected flag to the rating id and text inherited from the radio
 * item, so each option in a checkbox control states whether it was checked.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelectableItem;

public class LeanQmControlCheckboxesSelectableItem extends LeanQmControlRadioSelectableItem {
    private final boolean selected;

    private LeanQmControlCheckboxesSelectableItem(ControlSelectableItem item) {
        super(item);
        this.selected = item.isSelected();
    }

    public static LeanQmControlCheckboxesSelectableItem of(ControlSelectableItem item) {
        return new LeanQmControlCheckboxesSelectableItem(item);
    }
}
