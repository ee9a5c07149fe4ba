/*
 * A yes/no control screen built on ControlActivity. Two buttons set a nullable yesSelected flag,
 * recolour a signal view with the task's yes or no rating, and re-run updateSaveButtons, so saving
 * becomes possible only after a choice. A partially saved decision found at startup restores the
 * choice. A full save stores the decision through ControlManager. A partial save first deletes
 * every stored decision for the task, then stores the new one marked partially done.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.view.View;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Rating;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskDecision;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.TaskManager;
import de.dalvero.leanapps.leanqm.app.helpers.RatingHelper;

import java.sql.SQLException;
import java.util.List;

public class ControlDecisionActivity extends ControlActivity<TaskDecision, ControlDecision> {

    /**
     * Null means no choice yet. isInputComplete, save and savePartially all depend on that state.
     */
    private Boolean yesSelected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.control_decision_button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setYes();
            }
        });

        findViewById(R.id.control_decision_button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNo();
            }
        });

        // Restores a previous partial choice through the same methods the buttons use, so the
        // signal, the button styles and the save buttons all match it.
        if (this.partiallyDoneControl != null && this.partiallyDoneControl.isYesChosen()) {
            this.setYes();
        } else if (this.partiallyDoneControl != null && !this.partiallyDoneControl.isYesChosen()) {
            this.setNo();
        }


    }

    /**
     * The signal view takes the background for the task's yes rating, and the yes button gets the
     * submit style.
     */
    private void setYes() {
        yesSelected = true;
        findViewById(R.id.control_decision_signal)
                .setBackgroundResource(RatingHelper.backgroundFor(getTask().getYesRating()));
        findViewById(R.id.control_decision_button_yes).setBackgroundResource(R.drawable.style_button_submit);
        findViewById(R.id.control_decision_button_no).setBackgroundResource(R.drawable.style_button);
        updateSaveButtons();
    }

    private void setNo() {
        yesSelected = false;
        findViewById(R.id.control_decision_signal)
                .setBackgroundResource(RatingHelper.backgroundFor(getTask().getNoRating()));
        findViewById(R.id.control_decision_button_yes).setBackgroundResource(R.drawable.style_button);
        findViewById(R.id.control_decision_button_no).setBackgroundResource(R.drawable.style_button_submit);
        updateSaveButtons();
    }

    @Override
    protected ControlDecision save() throws SQLException {
        // Reached only if the buttons were visible without a choice. The click handler in
        // ControlActivity logs this exception.
        if (yesSelected == null) {
            throw new RuntimeException("invalid save attempt, should be caught by UI");
        }
        ControlDecision controlDecision = this.applyValues(new ControlDecision());
        // A full save records the decision's yes and no ratings and the task's scheduling id
        // alongside the shared values from applyValues.
        controlDecision.setPartiallyDone(false);
        controlDecision.setYesRating(getTask().getYesRating().toString());
        controlDecision.setNoRating(getTask().getNoRating().toString());
        controlDecision.setYesChosen(yesSelected);
        controlDecision.setSchedulingId(getTask().getSchedulingId());
        ControlDecision savedControlDecision = new ControlManager(getApplicationContext()).save(controlDecision, ControlDecision.class);
        // The success toast is shown only after a full save, not a partial one.
        successToast(getApplicationContext());
        return savedControlDecision;
    }

    @Override
    protected ControlDecision savePartially() throws SQLException {
        if (yesSelected == null) {
            throw new RuntimeException("invalid save attempt, should be caught by UI");
        }

        // Deleting every decision stored for this task keeps at most one, which is the case
        // setPartiallyDoneControlIfPresent recognises on the next visit.
        ControlManager controlManager = new ControlManager(getApplicationContext());

        // make sure there are no other partially saved controls
        List<ControlDecision> existingControlDecisionList = controlManager.getControlDecisionByTaskId(getTask().getId());
        for (ControlDecision controlDecision : existingControlDecisionList) {
            controlManager.delete(controlDecision, ControlDecision.class);
        }

        // save the new control decision

        ControlDecision controlDecision = this.applyValues(new ControlDecision());
        controlDecision.setYesRating(getTask().getYesRating().toString());
        controlDecision.setNoRating(getTask().getNoRating().toString());
        controlDecision.setYesChosen(yesSelected);
        controlDecision.setSchedulingId(getTask().getSchedulingId());
        controlDecision.setPartiallyDone(true);
        return controlManager.savePartially(controlDecision, ControlDecision.class);
    }

    @Override
    protected boolean isInputComplete() {
        // Any choice, yes or no, counts as complete input.
        return yesSelected != null;
    }

    @Override
    protected Rating getRating() {
        // Unboxes yesSelected. It is only reached through applyValues after save or savePartially
        // has already rejected null.
        return yesSelected ? getTask().getYesRating() : getTask().getNoRating();
    }

    @Override
    protected void setTask() throws SQLException {
        // A missing task id raises IllegalArgumentException, which onCreate in ControlActivity
        // catches and answers by starting the dashboard.
        long taskId = this.getIntent().getLongExtra("control_task_id", -1);
        if (taskId == -1) {
            throw new IllegalArgumentException();
        }
        task = (TaskDecision) new TaskManager(this).getById(taskId);
    }

    @Override
    protected void setPartiallyDoneControlIfPresent() throws SQLException {
        if (this.task != null) {
            List<ControlDecision> controlDecisionListByTaskId = new ControlManager(getApplicationContext()).getControlDecisionByTaskId(this.task.getId());
            // Only exactly one stored decision counts as a partial save; zero or several leave
            // partiallyDoneControl null.
            if (controlDecisionListByTaskId.size() == 1) {
                partiallyDoneControl = controlDecisionListByTaskId.get(0);
            }
        }
    }

    /**
     * The id methods below bind ControlActivity's generic setup to the views of the decision
     * layout.
     */
    @Override
    protected int getFileuploadContainerId() {
        return R.id.control_decision_fileuploads_container;
    }

    @Override
    protected int getFirstTextViewLineId() {
        return R.id.control_header_firstLine;
    }

    @Override
    protected int getFreetextContainerId() {
        return R.id.control_decision_freetext_container;
    }

    @Override
    protected int getFreetextViewId() {
        return R.id.control_decision_freetext;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_control_decision;
    }

    @Override
    protected int getSecondTextViewLineId() {
        return R.id.control_header_secondLine;
    }
}
