/*
 * Picks the control screen for a task from the task's runtime class and starts it. The task id and
 * the ids of further tasks go along as intent extras. A second entry point first loads the task by
 * id from the local TaskManager. Another entry point just opens the dashboard.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Task;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskSelection;
import de.dalvero.leanapps.leanqm.app.data.local.manager.TaskManager;

import java.sql.SQLException;
import java.util.ArrayList;

class TaskRedirectHelper {

  private static final String TAG = TaskRedirectHelper.class.getCanonicalName();

  @SuppressWarnings("unchecked")
  static void redirectToHandleTask(Context context, Task task, ArrayList<Long> furtherTaskIds) {
    // isAssignableFrom is used here in reverse of instanceof. It matches when the runtime class is
    // TaskDecision itself or one of its supertypes, so a subclass of TaskDecision would not match.
    if(task.getClass().isAssignableFrom(TaskDecision.class)) {
      startControlActivity(context, task.getId(), furtherTaskIds, ControlDecisionActivity.class);
    } else if(task.getClass().isAssignableFrom(TaskMeasuring.class)) {
      startControlActivity(context, task.getId(), furtherTaskIds, ControlMeasuringActivity.class);
    } else if(task.getClass().isAssignableFrom(TaskSelection.class)) {
      // Selection tasks split by their multiselect flag into the checkbox screen or the radio
      // screen.
      if(((TaskSelection) task).isMultiselect()) {
        startControlActivity(context, task.getId(), furtherTaskIds, ControlSelectionCheckboxActivity.class);
      } else {
        startControlActivity(context, task.getId(), furtherTaskIds, ControlSelectionRadioActivity.class);
      }
    } else {
      // Any class that matches none of the checks throws, and this method does not catch it.
      throw new RuntimeException("invalid list item type");
    }
  }

  static void redirectToHandleTask(Context context, long taskId, ArrayList<Long> furtherTaskIds) {
    try {
      // A SQLException ends in a log line and a toast, and no screen is started.
      Task task = new TaskManager(context).getById(taskId);
      redirectToHandleTask(context, task, furtherTaskIds);
    } catch (SQLException e) {
      Log.e(TAG, "task not found: " + taskId);
      Toast.makeText(context, R.string.error_unable_to_access_local_data, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * No intent flags are added, so the dashboard is started like any other activity from the given
   * context.
   */
  static void redirectToDashboard(Context context) {
    Intent intent = new Intent(context, DashboardActivity.class);
    context.startActivity(intent);
  }

  private static <T extends ControlActivity> void startControlActivity(Context context, long taskId, ArrayList<Long> furtherTaskIds, Class<T> taskClass) {
    Intent intent = new Intent(context, taskClass);
    // The id is stored as a long under control_task_id. The ArrayList is Serializable, so it is
    // stored as a serializable extra under control_further_task_ids.
    intent.putExtra("control_task_id", taskId);
    intent.putExtra("control_further_task_ids", furtherTaskIds);
    context.startActivity(intent);
  }
}
