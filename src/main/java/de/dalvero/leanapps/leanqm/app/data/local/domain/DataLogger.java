package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A data logger known to the server; rows keep the server's id.
 */
@DatabaseTable(tableName = "data_logger")
public class DataLogger {
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "name")
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
