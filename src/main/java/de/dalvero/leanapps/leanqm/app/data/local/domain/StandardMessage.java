package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A prepared alert text; the database generates the id. Shown in a spinner by its title.
 */
@DatabaseTable(tableName = "standard_message")
public class StandardMessage {
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "text")
	private String text;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
