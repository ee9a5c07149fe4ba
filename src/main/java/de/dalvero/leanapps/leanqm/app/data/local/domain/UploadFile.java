package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;

/**
 * Shared columns of a photo waiting for upload; the path is relative to the app's external files
 * directory. Each subclass has its own table and owner column.
 */
public abstract class UploadFile {
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;

	@DatabaseField(columnName = "relative_path")
	private String relativePath;

	public long getId() {
		return id;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
}
