/*
 * Links an uploaded file record to an alert, adding the alert_id column to the fields inherited
 * from UploadFile.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "alert_file")
public class AlertFile extends UploadFile {
	public static final String FIELD_ALERT_ID = "alert_id";

	@DatabaseField(columnName = FIELD_ALERT_ID)
	private long alertId;

	public long getAlertId() {
		return alertId;
	}

	public void setAlertId(long alertId) {
		this.alertId = alertId;
	}
}
