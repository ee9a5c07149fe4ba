/*
 * Single-select control body. The constructor loads the selection's items by selection id and
 * splits them into the selected item and the list of unselected ones.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import android.content.Context;

import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelection;
import de.dalvero.leanapps.leanqm.app.data.local.manager.SelectableItemManager;

import java.util.ArrayList;
import java.util.List;

public class LeanQmControlRadio extends LeanQmControlSelection {
    private LeanQmControlRadioSelectableItem selectedItem;
    private List<LeanQmSelectableItem> controlSelectableItems;
    private final List<LeanQmControlRadioSelectableItem> unselectedItems;

    private LeanQmControlRadio(ControlSelection selection, Context context) {
        super(selection);
        this.type = "radio";
        unselectedItems = new ArrayList<>();
        List<ControlSelectableItem> controlSelectableItems = new SelectableItemManager(context).getControlSelectableItemsFor(selection.getId());
        for (ControlSelectableItem selectableItem : controlSelectableItems) {
            // Each selected item overwrites the previous one, so if several are marked the last
            // wins. If none is marked, selectedItem stays null and default Gson leaves it out of
            // the JSON. For items A (selected), B and C, this gives selectedItem A and
            // unselectedItems [B, C].
            if (selectableItem.isSelected()) {
                selectedItem = LeanQmControlRadioSelectableItem.of(selectableItem);
            } else {
                unselectedItems.add(LeanQmControlRadioSelectableItem.of(selectableItem));
            }
        }
    }

    protected static LeanQmControlRadio of(ControlSelection selection, Context context) {
        return new LeanQmControlRadio(selection, context);
    }

    public List<LeanQmSelectableItem> getItems() {
        return controlSelectableItems;
    }
}
