/*
 * Shows the selectable items as radio buttons in one group, so only one item can be picked, and
 * refuses to save an empty pick. The parent's onCreate fills the group through addElement, and
 * only then is the group added to the layout.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.SelectableItem;

import java.util.ArrayList;

public class ControlSelectionRadioActivity extends ControlSelectionActivity {

	private RadioGroup radioButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout signalView = findViewById(R.id.control_selection_selectable_items);
		signalView.addView(getRadioButtons());
	}

	@Override
	protected boolean isInputComplete() {
		return selectedItems != null;
	}

	protected void addElement(final SelectableItem item, final boolean defaultChecked) {
		RadioButton rdbtn = setTextStyle(new RadioButton(this));
		rdbtn.setText(item.getText());
		rdbtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimensionPixelSize(R.dimen.control_selection_selectable_item_text_size) / getResources().getDisplayMetrics().scaledDensity);
		getRadioButtons().addView(rdbtn);
		rdbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A fresh list holding only the tapped item replaces the old one, so an earlier
				// pick never lingers.
				selectedItems = new ArrayList<>();
				selectedItems.add(item);
				setSignalColor();
				updateSaveButtons();
			}
		});
		if (defaultChecked) {
			// Restores the saved choice as a tap does: the button is checked and its listener runs.
			rdbtn.performClick();
		}
	}

	@Override
	protected boolean isEmptySelectionAllowed() {
		return false;
	}

	/**
	 * Created lazily because addElement runs inside super.onCreate, before this class's onCreate
	 * adds the group to the layout.
	 */
	private RadioGroup getRadioButtons() {
		if (radioButtons == null) {
			radioButtons = new RadioGroup(this);
		}
		return radioButtons;
	}
}
