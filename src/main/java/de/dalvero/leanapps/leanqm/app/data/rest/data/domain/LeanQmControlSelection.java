/*
 * Intermediate selection control whose of method sends multiselect selections to the checkbox
 * class and the rest to the radio class.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import android.content.Context;

import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelection;

public class LeanQmControlSelection extends LeanQmControl {
    LeanQmControlSelection(ControlSelection selection) {
        super(selection);
        // Subclass constructors then assign the same value again.
        this.type = selection.isMultiselect() ? "checkboxes" : "radio";
    }

    protected static LeanQmControlSelection of(ControlSelection selection, Context context) {
        return selection.isMultiselect() ? LeanQmControlCheckboxes.of(selection, context) : LeanQmControlRadio.of(selection, context);
    }
}
