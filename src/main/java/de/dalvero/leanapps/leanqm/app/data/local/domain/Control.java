/*
 * Shared base for the locally stored control kinds, holding the columns every control row carries.
 * The static of overloads turn a REST model into the matching subclass: decision goes to
 * ControlDecision, measuring to ControlMeasuring, and both radio and checkbox models go to
 * ControlSelection. Each subclass constructor first calls the constructor here to copy the common
 * fields, then adds its own. getTaskClass reports which Task subclass taskId points into.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;

import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControl;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlCheckboxes;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlDecision;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlMeasuring;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlRadio;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlSelection;

import java.sql.Date;

public abstract class Control {
	/**
	 * Generated on insert; a control built from a REST model keeps 0 here until it is saved.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;

	@DatabaseField(columnName = "text")
	private String text;

	@DatabaseField(columnName = "user_name")
	private String userName;
	
	@DatabaseField(columnName = "user_id")
	private String userId;
	
	@DatabaseField(columnName = "identity_id")
	private Long identityId;

	@DatabaseField(columnName = "completed")
	private Date completed;

	/**
	 * The column is named rating_id but holds the rating as the String taken from the REST model's
	 * rating id.
	 */
	@DatabaseField(columnName = "rating_id")
	private String rating;

	@DatabaseField(columnName = "task_id")
	private long taskId;

	@DatabaseField(columnName = "partially_done")
	private boolean partiallyDone;

	Control() {
	}

	/**
	 * Copies only the common fields and not the id, so the local row gets its own generated id.
	 * The completed value is read as milliseconds since the epoch into a java.sql.Date.
	 */
	Control(LeanQmControl fromRestModel) {
		this.userName = fromRestModel.getUserName();
		this.completed = new Date(fromRestModel.getCompleted());
		this.text = fromRestModel.getText();
		this.rating = fromRestModel.getRatingId();
		this.taskId = fromRestModel.getTaskId();
		this.partiallyDone = fromRestModel.isPartiallyDone();
		this.userId = fromRestModel.getUserId();
		this.identityId = fromRestModel.getIdentityId();
	}

	public static Control of(LeanQmControlDecision fromRestModel) {
		return ControlDecision.of(fromRestModel);
	}

	public static Control of(LeanQmControlMeasuring fromRestModel) {
		return ControlMeasuring.of(fromRestModel);
	}

	/**
	 * Radio and checkbox models are both cast to the shared selection type, and ControlSelection
	 * tells them apart by their type string.
	 */
	public static Control of(LeanQmControlRadio fromRestModel) {
		return ControlSelection.of((LeanQmControlSelection) fromRestModel);
	}

	public static Control of(LeanQmControlCheckboxes fromRestModel) {
		return ControlSelection.of((LeanQmControlSelection) fromRestModel);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCompleted() {
		return completed;
	}

	public void setCompleted(Date completed) {
		this.completed = completed;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPartiallyDone(boolean partiallyDone) {
		this.partiallyDone = partiallyDone;
	}

	public boolean isPartiallyDone() {
		return partiallyDone;
	}

	public Long getIdentityId() {
        return identityId;
    }

    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
    }

	/**
	 * Names the Task subclass whose table this control's taskId refers to.
	 */
	public abstract <T extends Task> Class<T> getTaskClass();
}
