/*
 * Maps rows of the fileupload table through ORMLite, with each annotated field as a column and
 * plain accessors to read and write it. The _id column is an assigned primary key, not a generated
 * one, so setId must be called before a row is created.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A downloaded document of a task template, kept under the server's id with its local path.
 */
@DatabaseTable(tableName = "fileupload")
public class Fileupload {
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "save_path")
	private String savePath;

	/**
	 * This is a foreign field, so only the template's id is stored in tasktemplate_id. There is no
	 * getter, so the template is only written through this class.
	 */
	@DatabaseField(columnName = "tasktemplate_id", foreign = true)
	private Tasktemplate tasktemplate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setTasktemplate(Tasktemplate tasktemplate) {
		this.tasktemplate = tasktemplate;
	}
}
