/*
 * Lets the user record one numeric reading for a measuring task and rates it against the task's
 * absolute and optimal bounds. Each edit of the input field is parsed into value, which drives the
 * signal icon, the save buttons and the rating. A null value means the text is empty or not a
 * number. Saving copies the task's four bounds and an outcome string onto a new ControlMeasuring
 * record, either as finished or as the single partially done record for the task. On reopening,
 * that partial record is found by task id and its outcome is parsed back into the field.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Rating;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.TaskManager;

import java.sql.SQLException;
import java.util.List;

public class ControlMeasuringActivity extends ControlActivity<TaskMeasuring, ControlMeasuring> {

	/**
	 * Parsed reading, or null while the text is empty or not a number; getRating unboxes it, so
	 * callers must rule out null first.
	 */
	private Double value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first because the lines below read getTask() and partiallyDoneControl.
		super.onCreate(savedInstanceState);
		final EditText input = findViewById(R.id.control_measuring_temperature_input);
		final TextView measurementText = findViewById(R.id.measurement_text);
		measurementText.setText(getString(R.string.measurement, getTask().getUnit()));
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Every keystroke re-parses the whole text, so a half-typed entry such as "3,"
				// sets value to null until a digit follows.
				setValue(charSequence.toString());
				// TODO: flag input in red when value is not set or not a number
				System.out.println(value);
				setSignalColor();
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		if (partiallyDoneControl != null) {
			// The outcome was saved as the value followed by the unit; only the value is read back.
			String outcome = String.valueOf(partiallyDoneControl.getOutcome()).replace(String.valueOf(getTask().getUnit()), "");
			// setText below also fires the watcher, which parses the same text once more and
			// refreshes the signal again.
			setValue(outcome);
			input.setText(outcome);
			setSignalColor();
			updateSaveButtons();
		}
	}

	/**
	 * Accepts an optional minus, digits and an optional fraction after either a comma or a dot:
	 * "-3,5" becomes -3.5 and "12.25" becomes 12.25, while "3,", ".5", "1e3" and "" all give null.
	 * The save buttons are refreshed because completeness depends on value.
	 */
	private void setValue(String input) {
		if (input.matches("^-?[0-9]+(,[0-9]+)?$")) {
			value = Double.parseDouble(input.replace(",", "."));
		} else if (input.matches("^-?[0-9]+(\\.[0-9]+)?$")) {
			value = Double.parseDouble(input);
		} else {
			value = null;
		}
		updateSaveButtons();
	}

	/**
	 * Grey while there is no value; otherwise the colour follows getRating, and a red reading that
	 * also fails isCausal puts an error message on the input.
	 */
	private void setSignalColor() {
		int signalColorId = R.drawable.ic_signal_grey;
		if (value != null){
			switch (getRating()) {
				case GREEN:
					signalColorId = R.drawable.ic_signal_green;
					break;
				case YELLOW:
					signalColorId = R.drawable.ic_signal_yellow;
					break;
				case RED:
					signalColorId = R.drawable.ic_signal_red;
					if (!isCausal()) {
						final EditText input = findViewById(R.id.control_measuring_temperature_input);
						input.setError(getResources().getString(R.string.value_not_causal));
					}
					break;
			}
		}
		findViewById(R.id.control_measuring_signal).setBackgroundResource(signalColorId);
	}

	@Override
	protected ControlMeasuring save() throws SQLException {
		// Guard for a missing number, which the outcome below needs.
		if (value == null){
			throw new RuntimeException("invalid save attempt, should be caught by UI");
		}
		ControlMeasuring controlMeasuring = applyValues(new ControlMeasuring());
		// The bounds are stored with the result, so the record carries the limits it was rated
		// against.
		controlMeasuring.setMinAbsolute(getTask().getMinimumAbsolute());
		controlMeasuring.setMinOptimal(getTask().getMinimumOptimal());
		controlMeasuring.setMaxOptimal(getTask().getMaximumOptimal());
		controlMeasuring.setMaxAbsolute(getTask().getMaximumAbsolute());
		controlMeasuring.setSchedulingId(getTask().getSchedulingId());
		// Double concatenation always keeps a decimal point: typing "3" stores "3.0" followed by
		// the unit, and restoring strips the unit and reads "3.0" back.
		controlMeasuring.setOutcome(value + getTask().getUnit());
		controlMeasuring.setPartiallyDone(false);

		ControlManager controlManager = new ControlManager(getApplicationContext());
		// The returned instance replaces the local one and is what the caller receives.
		controlMeasuring = controlManager.save(controlMeasuring, ControlMeasuring.class);

		successToast(getApplicationContext());

		return controlMeasuring;
	}

	@Override
	protected ControlMeasuring savePartially() throws SQLException {
		if (value == null){
			throw new RuntimeException("invalid save attempt, should be caught by UI");
		}
		//this is necessary because of the identifier used to check if there is a partially done control (see #setPartiallyDoneControlIfPresent())
		ControlManager controlManager = new ControlManager(getApplicationContext());
		// Every stored control for the task is removed first, because
		// setPartiallyDoneControlIfPresent restores only when exactly one record exists.
		List<ControlMeasuring> existingPartiallyDoneControls = controlManager.getControlMeasuringByTaskId(getTask().getId());
		for (ControlMeasuring controlToDelete: existingPartiallyDoneControls){
			controlManager.delete(controlToDelete, ControlMeasuring.class);
		}

		ControlMeasuring controlMeasuring = applyValues(new ControlMeasuring());
		controlMeasuring.setMinAbsolute(getTask().getMinimumAbsolute());
		controlMeasuring.setMinOptimal(getTask().getMinimumOptimal());
		controlMeasuring.setMaxOptimal(getTask().getMaximumOptimal());
		controlMeasuring.setMaxAbsolute(getTask().getMaximumAbsolute());
		controlMeasuring.setSchedulingId(getTask().getSchedulingId());
		controlMeasuring.setOutcome(value + getTask().getUnit());
		controlMeasuring.setPartiallyDone(true);

		controlMeasuring = controlManager.savePartially(controlMeasuring, ControlMeasuring.class);
		return controlMeasuring;
	}

	@Override
	protected boolean isInputComplete() {
		return value != null;
	}

	@Override
	protected Rating getRating() {
		// Needs a non-null value. Absolute bounds are checked before optimal ones, and the bounds
		// themselves count as inside: with absolute 5..25 and optimal 10..20, 26 is RED, 22 is
		// YELLOW and 15 is GREEN.
		if (value < getTask().getMinimumAbsolute() || value > getTask().getMaximumAbsolute()) {
			return Rating.RED;
		} else if (value < getTask().getMinimumOptimal() || value > getTask().getMaximumOptimal()) {
			return Rating.YELLOW;
		}
		return Rating.GREEN;
	}

	/**
	 * Widens the absolute range by the gap between each absolute and optimal bound: with optimal
	 * 10..20 and absolute 5..25 the offsets are -5 and 5, so values from 0 to 30 pass and 35
	 * fails. A null value counts as passing.
	 */
	private boolean isCausal() {
		double minimumAbsoluteOffset = getTask().getMinimumAbsolute() - getTask().getMinimumOptimal();
		double maximumAbsoluteOffset = getTask().getMaximumAbsolute() - getTask().getMaximumOptimal();

		if (value == null) {
			// TODO: handle this error
			System.err.println("Cannot read value");
			return true;
		}

		return value >= getTask().getMinimumAbsolute() + minimumAbsoluteOffset && value <= getTask().getMaximumAbsolute() + maximumAbsoluteOffset;
	}

	/**
	 * The resource ids below all refer to views inside this layout.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_control_measuring;
	}

	protected int getFirstTextViewLineId() {
		return R.id.control_header_firstLine;
	}

	protected int getSecondTextViewLineId() {
		return R.id.control_header_secondLine;
	}

	@Override
	protected void setTask() throws SQLException {
		// A missing extra falls back to -1 and aborts with IllegalArgumentException; the cast
		// throws if the id belongs to a task of another kind.
		long taskId = getIntent().getLongExtra("control_task_id", -1);
		if (taskId == -1){
			throw new IllegalArgumentException();
		} else {
			task = (TaskMeasuring) new TaskManager(this).getById(taskId);
		}
	}

	@Override
	protected void setPartiallyDoneControlIfPresent() throws SQLException {
		if (task != null) {
			List<ControlMeasuring> list = new ControlManager(getApplicationContext()).getControlMeasuringByTaskId(this.task.getId());
			// Zero or several stored controls leave partiallyDoneControl unset, so nothing is
			// restored.
			if (list.size() != 1) {
				return;
			}
			partiallyDoneControl = list.get(0);
		}
	}

	@Override
	protected int getFreetextContainerId() {
		return R.id.control_measuring_freetext_container;
	}

	@Override
	protected int getFreetextViewId() {
		return R.id.control_measuring_freetext;
	}

	@Override
	protected int getFileuploadContainerId() {
		return R.id.control_measuring_fileuploads_container;
	}
}
