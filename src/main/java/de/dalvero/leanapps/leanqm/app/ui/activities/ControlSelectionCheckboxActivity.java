/*
 * Shows each selectable item as a checkbox, followed by a select-all box, and allows saving with
 * nothing ticked. Ticking or unticking a box updates selectedItems and the signal. The select-all
 * box sets every item box, and it is unticked whenever one item is unticked. The signal starts red
 * when the template has any green item and green otherwise. A green rating is lowered to yellow
 * while any green item is left unticked.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Rating;
import de.dalvero.leanapps.leanqm.app.data.local.domain.SelectableItem;

import java.util.ArrayList;
import java.util.List;

public class ControlSelectionCheckboxActivity extends ControlSelectionActivity {

	private int defaultSignalBackground = R.drawable.ic_signal_green;
	private CheckBox selectAll;

	private final CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each setChecked that changes a box fires that box's own listener, which updates
			// selectedItems; boxes already in the wanted state fire nothing, so no item is added
			// twice.
			for (CheckBox checkBox : checkBoxList) {
				checkBox.setChecked(isChecked);
			}
			setSignalColor();
		}
	};

	private List<CheckBox> checkBoxList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both are created before super.onCreate, which calls addElement; that method adds to
		// checkBoxList, and its listener uses selectAll.
		checkBoxList = new ArrayList<>();
		selectAll = getDefaultCheckbox("Alle");
		super.onCreate(savedInstanceState);
		for (SelectableItem selectableItem: getTask().getTasktemplate().getSelectableItems()) {
			if (selectableItem.getRating().equals(Rating.GREEN)) {
				defaultSignalBackground = R.drawable.ic_signal_red;
			}
		}

		LinearLayout signalView = findViewById(R.id.control_selection_selectable_items);
		signalView.addView(selectAll);
		// Attached only after the restored items were clicked, so restoring every item ticks
		// select-all without it setting the boxes again.
		selectAll.setOnCheckedChangeListener(selectAllListener);
		setSignalColor();
	}

	@Override
	protected boolean isInputComplete() {
		return true;
	}

	@Override
	protected boolean isEmptySelectionAllowed() {
		return true;
	}

	protected void addElement(SelectableItem item, boolean defaultChecked) {
		final CheckBox checkBox = getDefaultCheckbox(item.getText());
		final LinearLayout selectableItems = findViewById(R.id.control_selection_selectable_items);
		selectableItems.addView(checkBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (checked) {
					selectedItems.add(item);
					// Once every item is ticked, select-all is ticked too; its listener then sets
					// boxes that are already ticked, which changes nothing.
					if (selectedItems.size() == getTask().getTasktemplate().getSelectableItems().size()) {
						selectAll.setChecked(true);
					}
				} else {
					selectedItems.remove(item);
					// The select-all listener is detached while unticking it, otherwise unticking
					// one item would untick every other box.
					selectAll.setOnCheckedChangeListener(null);
					selectAll.setChecked(false);
					selectAll.setOnCheckedChangeListener(selectAllListener);
				}
				setSignalColor();
			}
		});
		checkBoxList.add(checkBox);
		if (defaultChecked) {
			checkBox.performClick();
		}
	}

	private CheckBox getDefaultCheckbox(final String s) {
		CheckBox checkBox = setTextStyle(new CheckBox(this));
		checkBox.setText(s);
		// Replaces the pixel size from setTextStyle with the same dimension expressed in sp: 42 px
		// at a scaled density of 3 gives 14 sp.
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimensionPixelSize(R.dimen.control_selection_selectable_item_text_size) / getResources().getDisplayMetrics().scaledDensity);
		return checkBox;
	}

	@Override
	protected void setSignalColor() {
		int signalColorId = defaultSignalBackground;
		if (!selectedItems.isEmpty()) {
			switch (getRating()) {
				case GREEN:
					signalColorId = R.drawable.ic_signal_green;
					break;
				case YELLOW:
					signalColorId = R.drawable.ic_signal_yellow;
					break;
				case RED:
					signalColorId = R.drawable.ic_signal_red;
					break;
			}
		}
		// Example: items A and B are green and C is yellow; ticking only A rates GREEN, but B is
		// unticked, so the signal shows yellow; ticking A and B shows green.
		if (signalColorId == R.drawable.ic_signal_green){
			for (SelectableItem selectableItem:
					getTask().getTasktemplate().getSelectableItems()) {
				if (selectableItem.getRating().equals(Rating.GREEN)){
					if (!selectedItems.contains(selectableItem)){
						signalColorId = R.drawable.ic_signal_yellow;
						break;
					}
				}
			}
		}
		findViewById(R.id.control_selection_signal).setBackgroundResource(signalColorId);
	}

}
