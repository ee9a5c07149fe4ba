/*
 * Stores a yes/no control result: which answer was chosen and the rating each answer carries, on
 * top of the common control columns. Its task counterpart is TaskDecision.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlDecision;

@DatabaseTable(tableName = "control_decision")
public class ControlDecision extends Control {
	@DatabaseField(columnName = "scheduling_id")
	private long schedulingId;

	@DatabaseField(columnName = "yes_rating_id")
	private String yesRating;

	@DatabaseField(columnName = "no_rating_id")
	private String noRating;

	@DatabaseField(columnName = "yes_chosen")
	private boolean yesChosen;

	public ControlDecision() {
	}

	/**
	 * Copies the common fields through the base constructor, then the two ratings and the chosen
	 * answer; schedulingId is not taken from the REST model and stays 0 until set.
	 */
	private ControlDecision(LeanQmControlDecision fromRestModel) {
		super(fromRestModel);
		this.yesRating = fromRestModel.getYesRating();
		this.noRating = fromRestModel.getNoRating();
		this.yesChosen = fromRestModel.isYesChosen();
	}

	public static ControlDecision of(LeanQmControlDecision fromRestModel) {
		return new ControlDecision(fromRestModel);
	}

	public boolean isYesChosen() {
		return yesChosen;
	}

	public void setYesChosen(boolean chosen) {
		this.yesChosen = chosen;
	}

	public String getYesRating() {
		return yesRating;
	}

	public void setYesRating(String yesRating) {
		this.yesRating = yesRating;
	}

	public String getNoRating() {
		return noRating;
	}

	public void setNoRating(String noRating) {
		this.noRating = noRating;
	}

	public long getSchedulingId() {
		return schedulingId;
	}

	public void setSchedulingId(long schedulingId) {
		this.schedulingId = schedulingId;
	}

	/**
	 * The cast is unchecked, so callers receive TaskDecision.class under whatever T they bind.
	 */
	@Override
	public <T extends Task> Class<T> getTaskClass() {
		return (Class<T>) TaskDecision.class;
	}
}
