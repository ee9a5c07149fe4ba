package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One option of a selection template. The id is the server's; equality goes by id, because each
 * pass over the template's collection loads new instances.
 */
@DatabaseTable(tableName = "selectable_item")
public class SelectableItem {
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "text")
	private String text;

	@DatabaseField(columnName = "rating")
	private Rating rating;

	@DatabaseField(columnName = "tasktemplate_id", foreign = true)
	private Tasktemplate tasktemplate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Rating getRating() {
		return rating;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SelectableItem) {
			return this.getId() == ((SelectableItem) o).getId();
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return ("" + getId()).hashCode();
	}
}
