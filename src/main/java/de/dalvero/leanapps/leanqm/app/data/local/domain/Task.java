/*
 * Shared base for the locally stored task kinds, holding the columns every task table has: name,
 * due date, cycle text, completion and outdated flags, input options, and links to an affiliate, a
 * control point and a task template. The caller supplies the id; the database does not generate
 * it. toString builds a multi-line summary, and DueDateComparator orders tasks by due date with
 * the earliest first.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

public abstract class Task implements Serializable {
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "image_upload_possible")
	private boolean withImageUpload;

	@DatabaseField(columnName = "freetext_input_possible")
	private boolean withFreetextInput;

	/**
	 * The three foreign fields store only the referenced row's id; foreignAutoRefresh makes
	 * ORMLite load the affiliate, control point and template whenever a task is read.
	 */
	@DatabaseField(columnName = "affiliate_id", foreign = true, foreignAutoRefresh = true)
	private Affiliate affiliate;

	@DatabaseField(columnName = "controlpoint_id", foreign = true, foreignAutoRefresh = true)
	private Controlpoint controlpoint;

	@DatabaseField(columnName = "cycleText")
	private String cycleText;

	@DatabaseField(columnName = "due")
	private Date due;

	@DatabaseField(columnName = "completed")
	private boolean completed;

	@DatabaseField(columnName = "tasktemplate_id", foreign = true, foreignAutoRefresh = true)
	private Tasktemplate tasktemplate;

	@DatabaseField(columnName = "task_scheduling_id")
	private long schedulingId;

	@DatabaseField(columnName = "outdated")
	private boolean outdated;

	@DatabaseField(columnName = "doableBefore")
	private boolean doableBefore;

	/**
	 * Package-private, so only classes in this package can subclass Task.
	 */
	Task() {
	}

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

	public boolean isWithImageUpload() {
		return withImageUpload;
	}

	public void setWithImageUpload(boolean withImageUpload) {
		this.withImageUpload = withImageUpload;
	}

	public boolean isWithFreetextInput() {
		return withFreetextInput;
	}

	public void setWithFreetextInput(boolean withFreetextInput) {
		this.withFreetextInput = withFreetextInput;
	}

	public Affiliate getAffiliate() {
		return affiliate;
	}

	public void setAffiliate(Affiliate affiliate) {
		this.affiliate = affiliate;
	}

	public Controlpoint getControlpoint() {
		return controlpoint;
	}

	public void setControlpoint(Controlpoint controlpoint) {
		this.controlpoint = controlpoint;
	}

	public Date getDue() {
		return due;
	}

	public void setDue(Date due) {
		this.due = due;
	}

	public String getCycleText() {
		return cycleText;
	}

	public void setCycleText(String cycleText) {
		this.cycleText = cycleText;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isOutdated() {
		return outdated;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public Tasktemplate getTasktemplate() {
		return tasktemplate;
	}

	public void setTasktemplate(Tasktemplate tasktemplate) {
		this.tasktemplate = tasktemplate;
	}

	public long getSchedulingId() {
		return schedulingId;
	}

	public void setSchedulingId(long schedulingId) {
		this.schedulingId = schedulingId;
	}

	public void setOutdated(boolean outdated) {
		this.outdated = outdated;
	}

	public boolean isDoableBefore() {
		return doableBefore;
	}

	public void setDoableBefore(boolean doableBefore) {
		this.doableBefore = doableBefore;
	}

	@Override
	public String toString() {
		// A new formatter is built on each call, so no formatter instance is shared. The pattern
		// gives a two-digit day and month, a four-digit year and a 24-hour time. A null due date
		// throws NullPointerException.
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);
		String taskText = "Task #" + getId() + "\n";
		taskText += "Name: " + getName() + "\n";
		taskText += "Due: " + formatter.format(getDue()) + "\n";
		taskText += "Completed: " + isCompleted();

		return taskText;
	}

	/**
	 * Orders tasks by due date, ascending. Both tasks and both due dates must be non-null: a null
	 * task throws RuntimeException and a null due date throws NullPointerException.
	 */
	public static class DueDateComparator implements Comparator<Task> {
		@Override
		public int compare(Task t1, Task t2) {
			if (t1 == null || t2 == null) {
				throw new RuntimeException("comparison of null not implemented");
			} else {
				// return the sign value of diff (-1, 0, 1)
				long diff = t1.getDue().getTime() - t2.getDue().getTime();
				// Casting the raw long difference to int could drop its high bits and flip the
				// sign, so signum is taken first; due times 1000 and 4000 give diff -3000, signum
				// -1.0 and result -1.
				return (int) Math.signum(diff);
			}

		}
	}
}
