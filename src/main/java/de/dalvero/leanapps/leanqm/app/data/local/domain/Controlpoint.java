/*
 * Maps a control point row with a caller-supplied id, a name, a file upload path and a UUID.
 * equals and hashCode go by id, while compareTo and toString go by name.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "controlpoint")
public class Controlpoint implements Comparable<Controlpoint> {
	/**
	 * getId unboxes this field, so the id must be set before getId, equals or hashCode is called;
	 * a null id throws NullPointerException.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private Long id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "fileupload_path")
	private String fileuploadPath;

	@DatabaseField(columnName = "uuid")
	private UUID uuid;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileuploadPath() {
		return fileuploadPath;
	}

	public void setFileuploadPath(String fileuploadPath) {
		this.fileuploadPath = fileuploadPath;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Controlpoint) {
			Controlpoint controlpoint = (Controlpoint) o;
			// Compares unboxed primitives, so equal ids match even when they are held in distinct
			// Long objects.
			return this.getId() == controlpoint.getId();
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return ("" + getId()).hashCode();
	}

	@Override
	public int compareTo(Controlpoint another) {
		return this.getName().compareTo(another.getName());
	}

	@Override
	public String toString() {
		return this.getName();
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	
	public UUID getUuid() {
		return uuid;
	}
}
