/*
 * Shows the local history tasks, newest completion first, with a spinner to pick a controlpoint.
 * Picking an entry starts HistoryTaskSyncer with that controlpoint id. Both outcomes reload the
 * list, which always shows every locally stored history task; the choice only decides which id the
 * syncer is started with. Rows are drawn by an inner adapter with alternating backgrounds and
 * cannot be clicked. A floating button opens the alert screen.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.business.sync.HistoryTaskSyncer;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncCallback;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Controlpoint;
import de.dalvero.leanapps.leanqm.app.data.local.domain.HistoryTask;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskHistoryActivity extends AppCompatActivity {

    /**
     * Uses AppCompatActivity's canonical name, so log lines from this class appear under that tag.
     */
    private static final String TAG = AppCompatActivity.class.getCanonicalName();
    private ListView listTaskHistoryView;
    private Spinner controlpointFilter;

    private GroupedTaskHistoryListAdapter listAdapter;
    /**
     * Stays null until the first selection callback; the string "0" stands for the
     * all-controlpoints entry.
     */
    private String controlpointId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_history);
        listAdapter = new GroupedTaskHistoryListAdapter();

        listTaskHistoryView = findViewById(R.id.list_taskHistory);
        listTaskHistoryView.setAdapter(listAdapter);

        controlpointFilter = findViewById(R.id.controlpointFilter);
        // The adapter is set before the listener is attached. A Spinner reports its initial
        // selection once laid out, so the all entry at position 0 triggers a first sync when the
        // screen opens.
        queryAndSetControlpoints();

        FloatingActionButton buttonAlert = findViewById(R.id.dashboard_button_alert);
        buttonAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TaskHistoryActivity.this, AlertActivity.class);
                startActivity(intent);
            }
        });

        // on controlpoint selected

        controlpointFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected controlpoint's id is compared as a string, so the all entry's id
                // becomes "0".
                String controlpointId = String.valueOf(((Controlpoint) parent.getItemAtPosition(position)).getId());
                // A real id starts a sync only when it differs from the current one, while "0"
                // syncs on every callback. For example, id 5 reported twice syncs once, but the
                // all entry reported twice syncs twice.
                if (!controlpointId.equals(TaskHistoryActivity.this.controlpointId) && !controlpointId.equals("0")) {
                    TaskHistoryActivity.this.controlpointId = controlpointId;
                    syncWithControlpointId();
                } else if (controlpointId.equals("0")) {

                    TaskHistoryActivity.this.controlpointId = controlpointId;
                    syncWithControlpointId();

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the locally stored data right away, without waiting for a sync to finish.
        queryAndSetData();
    }

    private void queryAndSetControlpoints() {
        try {
            // Builds the DAO on the connection source shared through InitActivity.
            Dao<Controlpoint, Long> controlpointDao = DaoManager.createDao(InitActivity.getConnectionSource(), Controlpoint.class);
            List<Controlpoint> controlpoints = controlpointDao.queryForAll();
            // This in-memory entry with id 0 is inserted at index 0, so the all option is the
            // spinner's default selection.
            Controlpoint allControlpoints = new Controlpoint();
            allControlpoints.setId((long) 0);
            allControlpoints.setName("Alle Pr\u00fcfbereiche");
            controlpoints.add(0, allControlpoints);
            ArrayAdapter<Controlpoint> controlpointArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, controlpoints);
            controlpointFilter.setAdapter(controlpointArrayAdapter);

        } catch (SQLException e) {
            // On failure the spinner has no adapter, so no selection fires and no sync starts.
            Log.e(TAG, "unable to access local stored data: ", e);
            Toast.makeText(this, getText(R.string.error_unable_to_access_local_data), Toast.LENGTH_LONG).show();
        }
    }

    private void syncWithControlpointId() {
        // The success and failure callbacks both reload from local storage, so the list still
        // shows after a failed sync.
        HistoryTaskSyncer.with(this, new SyncCallback() {
            @Override
            public void elementProcessed() {
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing tasks failed with errorMessage: " + errorMessage);
                // Inside the anonymous SyncCallback, this means the callback object, so
                // getCallback supplies the activity as the Context.
                Toast.makeText(getCallback(), errorMessage, Toast.LENGTH_LONG).show();
                queryAndSetData();
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing tasks processed successfully");
                queryAndSetData();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing tasks");
            }

        }, controlpointId).start();
    }

    private void queryAndSetData() {
        List<HistoryTask> items = getHistoryTasksSortedByCompletedDesc();
        listAdapter.setItems(items);
        // Scrolls back to the top so the newest completion is visible after a reload.
        getInboxList().smoothScrollToPosition(0);
    }

    private List<HistoryTask> getHistoryTasksSortedByCompletedDesc() {
        List<HistoryTask> sorted = ManagerFactory.getHistoryTaskManager(this).getAll();
        // Dates are parsed in the "dd.MM.yyyy HH:mm" format, and date2.compareTo(date1) reverses
        // the natural order, so a later completion sorts before an earlier one. If either value
        // cannot be parsed, compare returns -1, which places the first argument first.
        Collections.sort(sorted, new Comparator<HistoryTask>() {
            public int compare(HistoryTask of1, HistoryTask of2) {
                try {
                    // A new formatter is built for every comparison.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);
                    Date date1 = sdf.parse(of1.getCompleted());
                    Date date2 = sdf.parse(of2.getCompleted());
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return -1;
            }
        });
        return sorted;
    }

    private ListView getInboxList() {
        return listTaskHistoryView;
    }

    private Context getCallback() {
        return this;
    }

    private class GroupedTaskHistoryListAdapter extends BaseAdapter {


        /**
         * Colours alternate by position, so even rows get the first colour and odd rows the
         * second; for example, position 3 gives 3 % 2 = 1.
         */
        private final String[] backgrounds = {"#c5cae9", "#bdbdbd"};
        private final List<HistoryTask> items = new ArrayList<>();
        private final LayoutInflater layoutInflater;

        GroupedTaskHistoryListAdapter() {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return getItems().size();
        }

        /**
         * Together with isEnabled, this makes every row non-clickable and non-selectable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public HistoryTask getItem(int position) {
            return getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across setItems calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_taskhistory, null);
            }
            // A recycled view keeps the colour of its last position, so the background is set
            // again on every call.
            convertView.setBackgroundColor(Color.parseColor(backgrounds[position % backgrounds.length]));

            // status
            TextView status = (TextView) convertView.findViewById(R.id.task_status);
            status.setAllCaps(false);
            status.setText(items.get(position).getStatus());

            // taskname
            TextView taskName = (TextView) convertView.findViewById(R.id.task_name);
            taskName.setAllCaps(false);
            taskName.setText(items.get(position).getName());

            //controlpoint
            TextView controlpoint = (TextView) convertView.findViewById(R.id.task_info);
            controlpoint.setAllCaps(false);
            controlpoint.setText(items.get(position).getControlpoint());

            //due date
            TextView dueDate = (TextView) convertView.findViewById(R.id.task_date);
            dueDate.setAllCaps(false);
            dueDate.setText(items.get(position).getDue());

            //completed date
            TextView completed = (TextView) convertView.findViewById(R.id.task_completed);
            completed.setAllCaps(false);
            completed.setText(items.get(position).getCompleted());

            //user
            TextView conUser = (TextView) convertView.findViewById(R.id.task_user);
            conUser.setAllCaps(false);
            conUser.setText(items.get(position).getUser());


            notifyDataSetChanged();
            return convertView;

        }

        /**
         * The adapter copies the tasks into its own list, so later changes to the caller's list do
         * not affect it.
         */
        void setItems(List<HistoryTask> tasks) {
            getItems().clear();
            getItems().addAll(tasks);
            notifyDataSetChanged();

        }

        private List<HistoryTask> getItems() {
            return items;
        }


        LayoutInflater getLayoutInflater() {
            return layoutInflater;
        }

    }


}
