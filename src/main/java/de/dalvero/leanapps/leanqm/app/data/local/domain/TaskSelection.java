/*
 * Persists a selection task in the task_selection table as a Task subclass, adding one boolean
 * multiselect column that is false until set.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "task_selection")
public class TaskSelection extends Task {

    @DatabaseField(columnName = "multiselect")
    private boolean multiselect;

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }
}
