/*
 * Stores one choice of a selection control: its text, its rating and whether it was selected. It
 * is tied to its parent ControlSelection through a foreign key column. An item is created with of,
 * from a REST item together with the parent and the selected state.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmSelectableItem;

@DatabaseTable(tableName = "control_selectable_item")
public class ControlSelectableItem {
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;

	@DatabaseField(columnName = "rating_id")
	private String rating;

	@DatabaseField(columnName = "text")
	private String text;

	/**
	 * ORMLite stores only the parent's id in this column; because foreignAutoRefresh is set, the
	 * parent ControlSelection is fetched from its table whenever an item is read.
	 */
	@DatabaseField(columnName = "control_selection_id", foreign = true, foreignAutoRefresh = true)
	private ControlSelection selection;

	@DatabaseField(columnName = "selected")
	private boolean selected;

	/**
	 * No-argument constructor for ORMLite; it leaves id at 0 until a generated id is assigned on
	 * insert.
	 */
	public ControlSelectableItem() {
	}

	private ControlSelectableItem(LeanQmSelectableItem fromRestModel, ControlSelection selection, boolean selected) {
		this.rating = fromRestModel.getRatingId();
		this.text = fromRestModel.getText();
		this.selection = selection;
		this.selected = selected;
	}

	public static ControlSelectableItem of(LeanQmSelectableItem fromRestModel, ControlSelection selection,
	                                       boolean selected) {
		return new ControlSelectableItem(fromRestModel, selection, selected);
	}

	public long getId() {
		return id;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSelection(ControlSelection selection) {
		this.selection = selection;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
