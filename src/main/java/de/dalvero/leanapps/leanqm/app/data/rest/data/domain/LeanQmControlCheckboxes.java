/*
 * Multi-select control body. The constructor loads the selection's items from
 * SelectableItemManager by selection id and turns each into an item carrying its selected flag, so
 * checked and unchecked options are sent together in one list.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import android.content.Context;

import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelection;
import de.dalvero.leanapps.leanqm.app.data.local.manager.SelectableItemManager;

import java.util.ArrayList;
import java.util.List;

public class LeanQmControlCheckboxes extends LeanQmControlSelection {
    private List<LeanQmSelectableItem> controlSelectableItems;
    private final List<LeanQmControlCheckboxesSelectableItem> items;

    private LeanQmControlCheckboxes(ControlSelection selection, Context context) {
        super(selection);
        // Overrides the value set by the superclass, which is also "checkboxes" for multiselect
        // selections.
        this.type = "checkboxes";
        items = new ArrayList<>();
        List<ControlSelectableItem> controlSelectableItems = new SelectableItemManager(context).getControlSelectableItemsFor(selection.getId());
        // Items keep the manager's order; an empty result gives an empty list, which Gson writes
        // as [].
        for (ControlSelectableItem selectableItem : controlSelectableItems) {
            items.add(LeanQmControlCheckboxesSelectableItem.of(selectableItem));
        }
    }

    protected static LeanQmControlCheckboxes of(ControlSelection selection, Context context) {
        return new LeanQmControlCheckboxes(selection, context);
    }

    public List<LeanQmSelectableItem> getItems() {
        return controlSelectableItems;
    }
}
