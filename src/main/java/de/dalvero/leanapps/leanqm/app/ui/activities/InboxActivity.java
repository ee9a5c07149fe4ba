/*
 * Lists every inbox notification read from the local database in a ListView, each row showing its
 * text and a remove button. onCreate attaches an adapter and loads all notifications once through
 * the InboxManager from ManagerFactory. A SQLException during that load is logged and shown as a
 * toast, leaving the list empty. The inner adapter keeps its own copy of the items. Its remove
 * button deletes the row's notification from the database through a new InboxManager, then removes
 * it from the adapter list and refreshes the view.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.InboxNotification;
import de.dalvero.leanapps.leanqm.app.data.local.manager.InboxManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen listing the locally stored inbox notifications.
 */
public class InboxActivity extends AppCompatActivity {


    private static final String TAG = InboxActivity.class.getCanonicalName();
    /**
     * Created in onCreate before queryAndSetData fills it.
     */
    private GroupedInboxListAdapter listAdapter;
    private ListView  listInboxView;
    private TextView errorTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        errorTextView = (TextView) findViewById(R.id.text_inbox_errors);
        listAdapter = new GroupedInboxListAdapter();
        listInboxView = findViewById(R.id.list_inbox);
        listInboxView.setAdapter(listAdapter);
        // Makes the error text scroll inside its view when it is longer than the view.
        getErrorTextView().setMovementMethod(new ScrollingMovementMethod());


        try {
            // Items are loaded once per onCreate; nothing here reloads them later.
            queryAndSetData();

        } catch (SQLException e) {
            // handle exception
            Log.e(TAG, "unable to access local stored data 2", e);
            Toast.makeText(this, getText(R.string.error_unable_to_access_local_data), Toast.LENGTH_LONG).show();
        }

    }


    private void queryAndSetData() throws SQLException {


        // The second argument is passed as null.
        InboxManager manager = ManagerFactory.getInboxManager(this, null);

        List<InboxNotification> resultList;

        // Everything is fetched at once; getAll may throw SQLException, which propagates to
        // onCreate.
        resultList = manager.getAll();

        listAdapter.setItems(resultList);
        // Returns the list to the top after its contents are replaced.
        getInboxList().smoothScrollToPosition(0);
    }


    private ListView getInboxList() {
        return listInboxView;
    }

    public TextView getErrorTextView() {
        return errorTextView;
    }

    /**
     * Backs the list with its own ArrayList of notifications; each row's position in that list
     * doubles as its id.
     */
    private class GroupedInboxListAdapter extends BaseAdapter {


        private final List<InboxNotification> items;
        private final LayoutInflater layoutInflater;



        /**
         * The item list starts empty, so getCount is 0 until setItems runs.
         */
        GroupedInboxListAdapter() {
            super();

            this.items = new ArrayList<>();
            this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }



        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return getItems().size();
        }

        @Override
        public InboxNotification getItem(int i) {
            return getItems().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so ids of later rows shift down by one after a removal.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View resultView;

            resultView = view;

            // Reuses the recycled row when one is given and inflates a new one only when it is
            // null.
            if (resultView == null) {
                resultView = getLayoutInflater().inflate(R.layout.listitem_oneline_with_button, null);
            }

            TextView rowTextFirst = resultView.findViewById(R.id.textFirstInbox);
            rowTextFirst.setAllCaps(false);
            rowTextFirst.setText(items.get(position).getText());

            this.notifyDataSetChanged();

            // The listener is rebound on every getView, so the captured position matches the row
            // currently displayed.
            resultView.findViewById(R.id.button_remove_inbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // delete the notification from the database
                        InboxManager manager = new InboxManager(InboxActivity.this, null);
                        // Deletion from the database comes before removal from the list. If
                        // deleteNotification throws IOException, the item stays listed and a toast
                        // appears instead.
                        if (items.size() != 0) {
                            manager.deleteNotification(items.get(position));
                            items.remove(position);
                            notifyDataSetChanged();
                        }
                    } catch (IOException e) {
                        // unable to delete chosen data
                        Log.e(TAG, "unable to delete chosen data", e);
                        Toast.makeText(InboxActivity.this, getText(R.string.error_sync_failed_http), Toast.LENGTH_LONG).show();
                    }

                }
            });


            return resultView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Clears and then copies, so later changes to the caller's list do not reach the adapter,
         * and the reverse also holds.
         */
        void setItems(List<InboxNotification> items) {
            getItems().clear();
            getItems().addAll(items);
            notifyDataSetChanged();
        }

        private List<InboxNotification> getItems() {
            return items;
        }

        LayoutInflater getLayoutInflater() {
            return layoutInflater;
        }
    }
}
