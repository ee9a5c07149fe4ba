/*
 * Shared base for controls where the user picks among a task template's selectable items.
 * Subclasses decide how the items are shown through addElement and whether an empty pick may be
 * saved. onCreate builds one element per template item, pre-checking those a restored partial
 * control marked as selected, and each element's listener keeps selectedItems current. The overall
 * rating is the worst rating among the picked items. Saving writes a ControlSelection and then one
 * ControlSelectableItem per template item, recording its text, its rating and whether it was
 * picked.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelection;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Rating;
import de.dalvero.leanapps.leanqm.app.data.local.domain.SelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskSelection;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.SelectableItemManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.TaskManager;
import de.dalvero.leanapps.leanqm.app.helpers.RatingHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class ControlSelectionActivity extends ControlActivity<TaskSelection, ControlSelection> {

	/**
	 * Items currently picked; created in onCreate before any element is added and then changed by
	 * the subclasses' listeners.
	 */
	ArrayList<SelectableItem> selectedItems;
	/**
	 * Stored items of the restored partial control, or null when no single partial control was
	 * found.
	 */
	List<ControlSelectableItem> partiallyDoneSelectableItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This list must exist before addElement runs, because restoring a checked item adds to
		// it through the item's listener.
		selectedItems = new ArrayList<>();
		for (SelectableItem selectableItem : getTask().getTasktemplate().getSelectableItems()) {
			boolean checked = false;
			if (partiallyDoneSelectableItems != null) {
				for (ControlSelectableItem controlSelectableItem :
						partiallyDoneSelectableItems) {
					// Saved items are matched by text and rating name, not by id, because save
					// writes them as per-control copies; the first selected match checks the
					// element and ends the search.
					if (controlSelectableItem.isSelected() &&
							controlSelectableItem.getText().equals(selectableItem.getText()) &&
							controlSelectableItem.getRating().equals(selectableItem.getRating().toString())){
						checked = true;
					} else {
						checked = false;
					}
					if (checked){
						break;
					}
				}
			}
			// The checkbox and radio subclasses turn checked into a click on the new element, so
			// selectedItems fills through the same path as a tap.
			addElement(selectableItem, checked);
		}
	}

	@Override
	protected void setTask() throws SQLException {
		long taskId = getIntent().getLongExtra("control_task_id", -1);
		if (taskId == -1){
			throw new IllegalArgumentException();
		} else {
			// Same lookup as the measuring control, but the task is cast to TaskSelection.
			task = (TaskSelection) new TaskManager(this).getById(taskId);
		}
	}

	@Override
	protected void setPartiallyDoneControlIfPresent() throws SQLException {
		if (task != null) {
			List<ControlSelection> list = new ControlManager(getApplicationContext()).getControlSelectionByTaskId(this.task.getId());
			// Restores only when exactly one control exists for the task, and then also loads its
			// stored items for onCreate to match against.
			if (list.size() != 1) {
				return;
			}
			partiallyDoneControl = list.get(0);
			partiallyDoneSelectableItems = new SelectableItemManager(getApplicationContext()).getControlSelectableItemsFor(partiallyDoneControl.getId());
		}
	}

	@Override
	protected ControlSelection save() throws SQLException {
		// An empty pick is rejected only where the subclass disallows it.
		if (selectedItems.isEmpty() && !isEmptySelectionAllowed()){
			throw new RuntimeException("invalid save attempt, should be caught by UI");
		}
		ControlSelection controlSelection = applyValues(new ControlSelection());
		controlSelection.setMultiselect(getTask().isMultiselect());
		controlSelection.setSchedulingId(getTask().getSchedulingId());
		controlSelection.setPartiallyDone(false);

		ControlManager controlManager = new ControlManager(getApplicationContext());
		// Persisted before the items, so each item can point at the saved selection.
		controlSelection = controlManager.save(controlSelection, ControlSelection.class);

		SelectableItemManager selectableItemManager = new SelectableItemManager(ControlSelectionActivity.this);
		// Every template item is written, picked or not, with its selected flag set by id match,
		// so the record keeps the full list of options.
		for (SelectableItem selectableItem: getTask().getTasktemplate().getSelectableItems()) {
			ControlSelectableItem controlSelectableItem = new ControlSelectableItem();
			controlSelectableItem.setSelection(controlSelection);
			controlSelectableItem.setText(selectableItem.getText());
			controlSelectableItem.setRating(selectableItem.getRating().toString());
			controlSelectableItem.setSelected(isSelected(selectableItem));
			selectableItemManager.saveControlSelectableItem(controlSelectableItem);
		}


		successToast(getApplicationContext());

		return controlSelection;
	}

	@Override
	protected ControlSelection savePartially() throws SQLException {
		if (selectedItems.isEmpty() && !isEmptySelectionAllowed()){
			throw new RuntimeException("invalid save attempt, should be caught by UI");
		}

		//this is necessary because of the identifier used to check if there is a partially done control (see #setPartiallyDoneControlIfPresent())
		ControlManager controlManager = new ControlManager(getApplicationContext());
		// Deleting all controls for the task keeps exactly one record after this save, which the
		// restore path requires.
		List<ControlSelection> existingPartiallyDoneControls = controlManager.getControlSelectionByTaskId(getTask().getId());
		for (ControlSelection selectionToDelete: existingPartiallyDoneControls){
			controlManager.delete(selectionToDelete, ControlSelection.class);
		}

		ControlSelection controlSelection = applyValues(new ControlSelection());

		controlSelection.setMultiselect(getTask().isMultiselect());
		controlSelection.setSchedulingId(getTask().getSchedulingId());
		controlSelection.setPartiallyDone(true);

		controlSelection = controlManager.savePartially(controlSelection, ControlSelection.class);

		SelectableItemManager selectableItemManager = new SelectableItemManager(ControlSelectionActivity.this);
		// Same per-item snapshot as save, tied to the partial selection; onCreate reads these back
		// on reopening.
		for (SelectableItem selectableItem: getTask().getTasktemplate().getSelectableItems()) {
			ControlSelectableItem controlSelectableItem = new ControlSelectableItem();
			controlSelectableItem.setSelection(controlSelection);
			controlSelectableItem.setText(selectableItem.getText());
			controlSelectableItem.setRating(selectableItem.getRating().toString());
			controlSelectableItem.setSelected(isSelected(selectableItem));
			selectableItemManager.saveControlSelectableItem(controlSelectableItem);
		}

		successToast(getApplicationContext());
		return controlSelection;
	}

	/**
	 * Matches by id, so an item counts as picked even when it is a different object carrying the
	 * same id.
	 */
	private boolean isSelected(SelectableItem selectableItem) {
		for (SelectableItem selected : selectedItems) {
			if (selected.getId() == selectableItem.getId()) {
				return true;
			}
		}
		return false;
	}

	protected abstract boolean isEmptySelectionAllowed();

	protected abstract void addElement(final SelectableItem selectableItem, final boolean defaultChecked);

	void setSignalColor() {
		int signalColorId = R.drawable.ic_signal_grey;
		// Grey while nothing is picked; otherwise the shared drawable for the current rating.
		if (!selectedItems.isEmpty()) {
			signalColorId = RatingHelper.backgroundFor(getRating());
		}
		findViewById(R.id.control_selection_signal).setBackgroundResource(signalColorId);
	}

	@Override
	protected Rating getRating() {
		// The worst rating wins: any RED item gives RED, otherwise any YELLOW item gives YELLOW,
		// and an empty selection gives GREEN.
		for (SelectableItem selectableItem : selectedItems) {
			if (selectableItem.getRating().equals(Rating.RED)) {
				return Rating.RED;
			}
		}
		for (SelectableItem selectableItem : selectedItems) {
			if (selectableItem.getRating().equals(Rating.YELLOW)) {
				return Rating.YELLOW;
			}
		}
		return Rating.GREEN;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_control_selection;
	}

	protected int getFirstTextViewLineId() {
		return R.id.control_header_firstLine;
	}

	protected int getSecondTextViewLineId() {
		return R.id.control_header_secondLine;
	}

	<T extends TextView> T setTextStyle(T textView) {
		// Sets the text size in pixels from the dimension and the grey text colour, then returns
		// the same view so the call can wrap a constructor.
		float fontHeight = getResources().getDimension(R.dimen.control_selection_selectable_item_text_size);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
		textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorGray, null));
		return textView;
	}

	@Override
	protected int getFreetextContainerId() {
		return R.id.control_selection_freetext_container;
	}

	@Override
	protected int getFreetextViewId() {
		return R.id.control_selection_freetext;
	}

	@Override
	protected int getFileuploadContainerId() {
		return R.id.control_selection_fileuploads_container;
	}
}
