/*
 * Stores a selection control and covers both the single-choice (radio) and multiple-choice
 * (checkbox) forms in one table. Its choices are ControlSelectableItem rows that point back here.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlSelection;

@DatabaseTable(tableName = "control_selection")
public class ControlSelection extends Control {

	@DatabaseField(columnName = "scheduling_id")
	private long schedulingId;

	@DatabaseField(columnName = "multiselect")
	private boolean multiselect;

	public ControlSelection() {
	}

	protected ControlSelection(LeanQmControlSelection fromRestModel) {
		super(fromRestModel);
		// True only when the REST type string is exactly checkboxes; any other type, including
		// radio, gives false, and a null type throws NullPointerException.
		this.multiselect = fromRestModel.getType().equals("checkboxes");
	}

	protected static ControlSelection of(LeanQmControlSelection fromRestModel) {
		return new ControlSelection(fromRestModel);
	}

	public boolean isMultiselect() {
		return multiselect;
	}

	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}

	public long getSchedulingId() {
		return schedulingId;
	}

	public void setSchedulingId(long schedulingId) {
		this.schedulingId = schedulingId;
	}

	@Override
	public <T extends Task> Class<T> getTaskClass() {
		return (Class<T>) TaskSelection.class;
	}
}
