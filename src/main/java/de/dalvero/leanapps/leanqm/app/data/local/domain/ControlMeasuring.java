/*
 * Stores the result of a measuring control: four limits that bound an absolute range and an
 * optimal range, plus the entered value kept as text. Instances are built from the REST model
 * through of, and getTaskClass links them to TaskMeasuring.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlMeasuring;

@DatabaseTable(tableName = "control_measuring")
public class ControlMeasuring extends Control {

	@DatabaseField(columnName = "scheduling_id")
	private long schedulingId;

	@DatabaseField(columnName = "minimum_absolute")
	private double minAbsolute;

	@DatabaseField(columnName = "minimum_optimal")
	private double minOptimal;

	@DatabaseField(columnName = "maximum_optimal")
	private double maxOptimal;

	@DatabaseField(columnName = "maximum_absolute")
	private double maxAbsolute;

	/**
	 * A String taken from the REST model's input, so the measured value is not parsed here and
	 * holds whatever text was entered.
	 */
	@DatabaseField(columnName = "outcome")
	private String outcome;

	public ControlMeasuring() {
	}

	/**
	 * The four limits and the input are copied unchanged. schedulingId is not copied from the REST
	 * model and stays 0 until setSchedulingId is called, and this class offers no getter for it.
	 */
	private ControlMeasuring(LeanQmControlMeasuring fromRestModel) {
		super(fromRestModel);
		this.minAbsolute = fromRestModel.getMinimumAbsolute();
		this.minOptimal = fromRestModel.getMinimumOptimal();
		this.maxOptimal = fromRestModel.getMaximumOptimal();
		this.maxAbsolute = fromRestModel.getMaximumAbsolute();
		this.outcome = fromRestModel.getInput();
	}

	public static ControlMeasuring of(LeanQmControlMeasuring fromRestModel) {
		return new ControlMeasuring(fromRestModel);
	}

	public String getOutcome() {
		return outcome;
	}

	public void setOutcome(String outcome) {
		this.outcome = outcome;
	}

	public double getMinAbsolute() {
		return minAbsolute;
	}

	public void setMinAbsolute(double minAbsolute) {
		this.minAbsolute = minAbsolute;
	}

	public double getMinOptimal() {
		return minOptimal;
	}

	public void setMinOptimal(double minOptimal) {
		this.minOptimal = minOptimal;
	}

	public double getMaxOptimal() {
		return maxOptimal;
	}

	public void setMaxOptimal(double maxOptimal) {
		this.maxOptimal = maxOptimal;
	}

	public double getMaxAbsolute() {
		return maxAbsolute;
	}

	public void setMaxAbsolute(double maxAbsolute) {
		this.maxAbsolute = maxAbsolute;
	}

	public void setSchedulingId(long schedulingId) {
		this.schedulingId = schedulingId;
	}

	@Override
	public <T extends Task> Class<T> getTaskClass() {
		return (Class<T>) TaskMeasuring.class;
	}

}
