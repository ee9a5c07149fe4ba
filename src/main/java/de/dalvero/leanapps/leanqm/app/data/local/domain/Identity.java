/*
 * Maps rows of the identity table through ORMLite, with each annotated field as a column. The _id
 * column is assigned, not generated, so setId must be called before a row is created. Staff number
 * and email have setters but no getters, so this class only writes them.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A person the user can act as; rows keep the server's id.
 */
@DatabaseTable(tableName = "identity")
public class Identity {
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "first_name")
	private String firstName;

	@DatabaseField(columnName = "last_name")
	private String lastName;

	@DatabaseField(columnName = "staff_number")
	private String staffNumber;

	@DatabaseField(columnName = "email")
	private String email;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setStaffNumber(String staffNumber) {
		this.staffNumber = staffNumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
