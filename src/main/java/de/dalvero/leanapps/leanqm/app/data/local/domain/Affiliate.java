/*
 * Maps one row of the affiliate table through ORMLite, keyed by an id the caller supplies rather
 * than one the database generates. Equality and hash codes go by the id alone, while sorting and
 * display go by the name, so two affiliates with the same name stay distinct in sets but sort next
 * to each other.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "affiliate")
public class Affiliate implements Comparable<Affiliate> {
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "archived")
	private Boolean archived;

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

	/**
	 * A null archived column, as in a row where it was never set, reads as false.
	 */
	public boolean isArchived() {
		return Boolean.TRUE.equals(archived);
	}

	public void setArchvied(Boolean archived) {
		this.archived = archived;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Affiliate) {
			Affiliate affiliate = (Affiliate) o;
			return this.getId() == affiliate.getId();
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Hashes the decimal text of the id, which keeps it consistent with equals: equal ids give
		// equal strings and so equal hashes.
		return ("" + getId()).hashCode();
	}

	@Override
	public int compareTo(Affiliate another) {
		return this.getName().compareTo(another.getName());
	}

	@Override
	public String toString() {
		return this.getName();
	}
}
