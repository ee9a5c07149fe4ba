/*
 * Stores a yes/no task, adding the Rating each answer leads to on top of the common task columns;
 * ControlDecision names this as its task class.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "task_decision")
public class TaskDecision extends Task {

	/**
	 * ORMLite persists these enum columns by default as the constant name.
	 */
	@DatabaseField(columnName = "yes_rating")
	private Rating yesRating;

	@DatabaseField(columnName = "no_rating")
	private Rating noRating;

	public Rating getYesRating() {
		return yesRating;
	}

	public void setYesRating(Rating yesRating) {
		this.yesRating = yesRating;
	}

	public Rating getNoRating() {
		return noRating;
	}

	public void setNoRating(Rating noRating) {
		this.noRating = noRating;
	}

}
