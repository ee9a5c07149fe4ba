/*
 * Maps rows of the history_task table through ORMLite, and each annotated field is a column with a
 * plain getter and setter. The _id column is an assigned primary key, so setId must be called
 * before a row is created. Every other column is an object type and may stay null.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A completed task as the server's history lists it; the times are kept as the server formats
 * them.
 */
@DatabaseTable(tableName = "history_task")
public class HistoryTask {
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "status")
	private String status;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "controlpoint")
	private String controlpoint;

	@DatabaseField(columnName = "due")
	private String due;

	@DatabaseField(columnName = "completed")
	private String completed;

	/**
	 * The field is named user but its column is user_name, so queries written against columns must
	 * use user_name.
	 */
	@DatabaseField(columnName = "user_name")
	private String user;

	/**
	 * A boxed Long in a plain column rather than a foreign DataLogger, so a task without a logger
	 * keeps null here, which a primitive long could not hold.
	 */
	@DatabaseField(columnName = "data_logger_id")
	private Long dataLoggerId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getControlpoint() {
		return controlpoint;
	}

	public void setControlpoint(String controlpoint) {
		this.controlpoint = controlpoint;
	}

	public String getDue() {
		return due;
	}

	public void setDue(String due) {
		this.due = due;
	}

	public String getCompleted() {
		return completed;
	}

	public void setCompleted(String completed) {
		this.completed = completed;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Long getDataLoggerId() {
		return dataLoggerId;
	}

	public void setDataLoggerId(Long dataLoggerId) {
		this.dataLoggerId = dataLoggerId;
	}
}
