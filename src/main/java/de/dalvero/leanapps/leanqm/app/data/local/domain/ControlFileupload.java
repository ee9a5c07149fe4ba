/*
 * Records an uploaded file for a control, adding a control_id column to the inherited UploadFile
 * fields; the column name is a public constant so other code can refer to it by name.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A table for saving a control file
 */
@DatabaseTable(tableName = "control_fileupload")
public class ControlFileupload extends UploadFile {

	public static final String FIELD_CONTROL_ID = "control_id";

	@DatabaseField(columnName = FIELD_CONTROL_ID)
	private long controlId;

	public long getControlId() {
		return controlId;
	}

	public void setControlId(long controlId) {
		this.controlId = controlId;
	}

}
