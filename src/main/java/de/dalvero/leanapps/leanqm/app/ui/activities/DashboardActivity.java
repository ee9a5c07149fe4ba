/*
 * Shows the user's due tasks in a list that can be regrouped by day, affiliate, controlpoint or a
 * scanned QR controlpoint. It also hosts the navigation drawer, the sync status icon, the inbox
 * badge, identity and affiliate selection, and logout. onCreate wires the views, starts
 * AutoSyncService and restores the grouping and last QR scan. It then chains identity selection
 * into affiliate selection and an offer of a first full sync, while loading whatever tasks are
 * already stored. Each reload turns a task list into a flat list of header, task, placeholder or
 * controlpoint-tile models for GroupedTaskListAdapter; currentGrouping, latestQRScan,
 * noLoadingScreen and loggingOut decide what a reload builds and whether it runs. A broadcast
 * receiver, registered between onResume and onPause, refreshes the list and sync icon when a sync
 * reports its outcome.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.hdodenhof.circleimageview.CircleImageView;
import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.business.sync.AffiliateSyncer;
import de.dalvero.leanapps.leanqm.app.business.sync.IdentitySyncer;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncCallback;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory.SyncMode;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Affiliate;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Controlpoint;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Identity;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Task;
import de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;
import de.dalvero.leanapps.leanqm.app.data.local.manager.TaskManager;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.AuthenticationHandler;
import de.dalvero.leanapps.leanqm.app.helpers.AutoSyncService;
import de.dalvero.leanapps.leanqm.app.helpers.DatabaseHelper;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.helpers.SyncHelper;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import static android.widget.Toast.LENGTH_LONG;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

/**
 * The activity is its own drawer listener: onNavigationItemSelected handles drawer taps and
 * onOptionsItemSelected handles toolbar actions. Sync, settings, inbox and identity can be reached
 * from both.
 */
public class DashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The Current Grouping.
     */
    public static final String EXTRA_PRESET_GROUPING = "grouping";
    /**
     * The Key Sync Intent.
     */
    public static final String KEY_SYNC_INTENT = "KEY_SYNCRONISATION_INTENT";
    /**
     * The Key Sync Successfull.
     */
    public static final String KEY_SYNC_SUCCESSFULL = "KEY_SYNCRONISATION_SUCCESSFULL";
    /**
     * The Extra Preset Latest Qr Scan.
     */
    public static final String EXTRA_PRESET_LATEST_QR_SCAN = "latestQRScan";
    /**
     * The Control Further Task Ids.
     */
    static final String CONTROL_FURTHER_TASK_IDS = "control_further_task_ids";
    private static final String TAG = DashboardActivity.class.getCanonicalName();
    /**
     * Request code sent with the camera permission request and matched in
     * onRequestPermissionsResult to resume the QR scan.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 5555;
    /**
     * Request code for the storage permission request in chooseIdentityInitially;
     * onRequestPermissionsResult only reacts to the camera code.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 6666;
    /**
     * Extra key under which the QR result intent carries the scanned controlpoint UUID as a
     * string.
     */
    private static final String QR_UUID_EXTRA = "QR_UUID_EXTRA";
    /**
     * Bundle key for the grouping name saved in onSaveInstanceState and turned back into an enum
     * with Grouping.valueOf in onCreate.
     */
    private static final String KEY_CURRENT_GROUPING = "KEY_CURRENT_GROUPING";
    /**
     * Request code for QRActivity; onActivityResult ignores results carrying any other code.
     */
    final private int REQUEST_CODE_QR = 2;
    private ListView dashboardList;
    private Toolbar toolbar;
    /**
     * Looked up in onPreExecute the first time the loading overlay is shown; onPostExecute relies
     * on that lookup having happened.
     */
    private FrameLayout loadingScreen;
    private ImageView buttonGroupByQR;
    private TextView textInboxItemCount;
    /**
     * UUID of the most recently scanned controlpoint. It is persisted under LATEST_QR_SCAN so the
     * QR grouping survives restarts, and it stays null until a scan or a stored value exists.
     */
    private UUID latestQRScan = null;
    private GroupedTaskListAdapter listAdapter;
    /**
     * Set at the start of logout so that tryToQueryAndSetData stops reading from the database
     * while it is being reset.
     */
    private boolean loggingOut = false;
    /**
     * Listens for KEY_SYNC_INTENT broadcasts and is registered only between onResume and onPause.
     */
    BroadcastReceiver intentReceiver;
    /**
     * When true, queryAndSetData skips the fade-in and fade-out overlay. The group listener sets
     * it to false only for the CONTROLPOINT grouping, whose tiles query a task count per
     * controlpoint.
     */
    private boolean noLoadingScreen = true;
    /**
     * Options menu, null until onCreateOptionsMenu runs; the receiver and updateSyncButton check
     * it before touching the sync icon.
     */
    Menu menu;
    NavigationView mNavigationView;

    /**
     * Keeps registerReceiver and unregisterReceiver from running twice across lifecycle calls.
     */
    Boolean intentReceiverIsRegistered = false;

    View mHeaderView;

    /**
     * Cached identity list used by switchIdentity and showIdentitySelector; refilled from the
     * identity manager after an identity sync or on a normal start.
     */
    List<Identity> identities = new ArrayList<>();

    /**
     * Tile background colors for the controlpoint overview, chosen by index modulo the array
     * length, so with four entries the fifth controlpoint reuses the first color.
     */
    private String[] colors = {"#1ca7a4", "#d1a054", "#094b61", "#929601"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the background auto-sync service each time the dashboard is created, before any
        // view exists.
        Intent intent = new Intent(this, AutoSyncService.class);
        startService(intent);
        setContentView(R.layout.activity_dashboard_drawer);

        // Optional grouping preset from the launching intent; anything that is not a Grouping,
        // including a missing extra, leaves the DATE default.
        Object filter = getIntent().getSerializableExtra(EXTRA_PRESET_GROUPING);
        if (filter instanceof Grouping) {
            currentGrouping = (Grouping) filter;
        }

        // This local variable shadows the field; only a UUID value is accepted and copied into the
        // field.
        Object latestQRScan = getIntent().getSerializableExtra(EXTRA_PRESET_LATEST_QR_SCAN);
        if (latestQRScan instanceof UUID) {
            setLatestQRScan((UUID) latestQRScan);
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(getToolbar());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        ImageView buttonByDate = findViewById(R.id.buttonByDate);
        ImageView buttonByAffiliate = findViewById(R.id.buttonByAffiliate);
        ImageView buttonByControlpoint = findViewById(R.id.buttonByControlpoint);
        ImageView buttonByControlpointList = findViewById(R.id.buttonByControlpointList);
        buttonGroupByQR = findViewById(R.id.buttonByQR);
        ImageView buttonHistoryTask = findViewById(R.id.buttonHistoryTask);

        mHeaderView = mNavigationView.getHeaderView(0);
        TextView drawerUserName = mHeaderView.findViewById(R.id.drawerUserName);
        TextView drawerUserMail = mHeaderView.findViewById(R.id.drawerUserMail);
        TextView drawerVersionInfo = mHeaderView.findViewById(R.id.drawerVersionInfo);
        // Shows the app's versionName in the drawer header; if the package lookup fails the text
        // is left untouched and only a stack trace is printed.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            drawerVersionInfo.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // User e-mail and name are read from stored preferences and shown in the drawer header.
        String userEmail = StorageUtil.with(this).getString(StorageUtil.Preference.USER_EMAIL);
        String userName = StorageUtil.with(this).getString(StorageUtil.Preference.USER_NAME);

        drawerUserMail.setText(userEmail);
        drawerUserName.setText(userName);

        FloatingActionButton dashboardButtonAlert = findViewById(R.id.dashboard_button_alert);
        dashboardButtonAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(DashboardActivity.this, AlertActivity.class);
                startActivity(intent);
            }
        });

        buttonByDate.setOnClickListener(getGroupListener(Grouping.DATE));
        buttonByAffiliate.setOnClickListener(getGroupListener(Grouping.AFFILIATE));
        // The CONTROLPOINT_VIEW_ENABLED preference picks one of two controlpoint buttons. The
        // value "Ja" shows the tile overview (CONTROLPOINT); any other value shows tasks grouped
        // under controlpoint headers (CONTROLPOINT_LIST). The other button is hidden.
        if (StorageUtil.with(this).getString(StorageUtil.Preference.CONTROLPOINT_VIEW_ENABLED).equals("Ja")) {
            buttonByControlpointList.setVisibility(View.GONE);
            buttonByControlpoint.setVisibility(View.VISIBLE);
            buttonByControlpoint.setOnClickListener(getGroupListener(Grouping.CONTROLPOINT));
        } else {
            buttonByControlpoint.setVisibility(View.GONE);
            buttonByControlpointList.setVisibility(View.VISIBLE);
            buttonByControlpointList.setOnClickListener(getGroupListener(Grouping.CONTROLPOINT_LIST));
        }
        // The QR button gets its listener here but is made visible only once a scan UUID exists,
        // further below or in onActivityResult.
        buttonGroupByQR.setOnClickListener(getGroupListener(Grouping.QR));

        buttonHistoryTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, TaskHistoryActivity.class);
                startActivity(intent);
            }
        });


        // The adapter starts empty; tryToQueryAndSetData at the end of onCreate fills it.
        listAdapter = new GroupedTaskListAdapter();
        dashboardList = findViewById(R.id.list_dashboard);
        dashboardList.setAdapter(getListAdapter());

        // A restored grouping wins over the intent preset because it is applied later. The saved
        // name must match a Grouping constant for valueOf to accept it.
        if (savedInstanceState != null) {
            setCurrentGrouping(Grouping.valueOf(savedInstanceState.getString(KEY_CURRENT_GROUPING,
                    Grouping.DATE.toString())));
        }
        //setup buttonGroupByQR button if saved data exists
        try {
            // UUID.fromString throws NullPointerException when nothing is stored and
            // IllegalArgumentException for a malformed value. In both cases latestQRScan keeps the
            // value from the intent and the QR button is left as it was.
            this.setLatestQRScan(UUID.fromString(StorageUtil.with(this).getString(StorageUtil.Preference.LATEST_QR_SCAN)));
            if (this.getLatestQRScan() != null) {
                this.getButtonGroupByQR().setVisibility(View.VISIBLE);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "No saved qrscan", e);
        }
        // Reacts to sync outcome broadcasts. On success it reloads the list and shows the sync
        // icon as active; otherwise it only swaps in the disabled icon.
        intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (menu == null) {
                    // onCreateOptionsMenu catches up through updateSyncButton.
                    return;
                }
                if (intent.getBooleanExtra(KEY_SYNC_SUCCESSFULL, false)) {
                    // This reload is guarded by loggingOut, so a sync that finishes during logout
                    // does not query the database being reset.
                    tryToQueryAndSetData();
                    menu.findItem(R.id.action_syncnow).setIcon(R.drawable.ic_autorenew_white_48dp);
                } else {
                    menu.findItem(R.id.action_syncnow).setIcon(R.drawable.ic_autorenew_disabled_white_48dp);
                }
            }
        };

        // Identity and affiliate selection may start syncs and dialogs asynchronously, while the
        // list is loaded at once from whatever is already stored.
        chooseIdentityInitially();
        tryToQueryAndSetData();
    }

    /**
     * Decides whether the user must pick an identity. With no stored identities, or
     * IDENTITY_CHOSEN still "0" as logout leaves it, identities are synced and the selector
     * follows. With IDENTITY_ID "-1" it goes straight to affiliate selection. Otherwise it caches
     * the identities and titles the drawer entry. Unless an SQLException interrupts, the storage
     * permission check runs afterwards in all three branches.
     */
    private void chooseIdentityInitially() {
        try {
            if (ManagerFactory.getIdentityManager(this).getAll().size() == 0 || StorageUtil.with(this).getString(StorageUtil.Preference.IDENTITY_CHOSEN).equals("0")) {
                Log.d(TAG, "no identities available");
                SyncCallback callback = new SyncCallback() {
                    @Override
                    public void syncStarted() {

                    }

                    @Override
                    public void elementProcessed() {

                    }

                    @Override
                    public void syncFailed(String username) {
                        // A failed identity sync does not stop the flow: the user gets a toast and
                        // affiliate selection starts anyway.
                        Log.e(TAG, "sychning identities failed");
                        Toast.makeText(DashboardActivity.this, getText(R.string.error_sync_failed_identity), LENGTH_LONG).show();
                        tryToSetAffiliate();
                    }

                    @Override
                    public void syncSucceeded() {
                        Log.d(TAG, "syncing identities processed successfully");
                        // The result is handled through runOnUiThread because it reads the
                        // database and shows a dialog; the callback thread is not assumed to be
                        // the UI thread.
                        DashboardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    identities = ManagerFactory.getIdentityManager(DashboardActivity.this).getAll();
                                    // With at least one identity the selector opens and, after a
                                    // pick, continues to affiliate selection; with none, affiliate
                                    // selection starts directly.
                                    if (identities.size() >= 1) {
                                        DashboardActivity.this.showIdentitySelector(true);
                                    } else {
                                        Log.d(TAG, "no identities exist for this user. skipping selector.");
                                        tryToSetAffiliate();
                                    }
                                } catch (SQLException e) {
                                    Log.e(TAG, "unable to access local stored data", e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };

                IdentitySyncer identitySyncer = IdentitySyncer.with(this, callback);
                identitySyncer.start();
            } else if (StorageUtil.with(this).getString(StorageUtil.Preference.IDENTITY_ID).equals("-1")) {
                Log.d(TAG, "no identities for this user; the synchronisation was canceled");
                tryToSetAffiliate();
            } else {
                Log.d(TAG, "reloading identities into cache");
                identities = ManagerFactory.getIdentityManager(this).getAll();
                setIdentityTitle();
            }

            // request the storage permission unless an explanation should be shown first
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to access local stored data", e);
            e.printStackTrace();
            // Even when identities cannot be read, the flow moves on to affiliate selection.
            tryToSetAffiliate();
        }
    }

    /**
     * Marks the identity choice as done by writing "1"; chooseIdentityInitially treats "0" as not
     * yet chosen.
     */
    private void setIdentityChosen() {
        StorageUtil.with(this).writeString(StorageUtil.Preference.IDENTITY_CHOSEN, "1");
    }

    /**
     * Opens a one-tap list dialog of identities sorted by last name. continueWithAffiliates is
     * true only during first-time setup, so a later switch from the menu or drawer changes the
     * identity without reopening affiliate selection.
     */
    private void showIdentitySelector(final boolean continueWithAffiliates) {
        //show list
        Collections.sort(identities, new Comparator<Identity>() {
            @Override
            public int compare(Identity i1, Identity i2) {
                return i1.getLastName().compareTo(i2.getLastName());
            }
        });
        // values holds the display names and finalValues the matching id strings at the same
        // index, so the tapped position maps straight to an identity id. For example, with
        // identities sorted as A then B, tapping the second row stores B's id.
        List<String> values = new ArrayList<>();
        final List<String> finalValues = new ArrayList<>();
        for (Identity identity : identities) {
            values.add(identity.getFirstName() + " " + identity.getLastName());
            finalValues.add(String.valueOf(identity.getId()));
        }
        // The dialog is shown without blocking; the setupBadge call after it runs immediately, not
        // after the user picks.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.pref_sync_identity_dialog_title)
                .setItems(values.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //write selected identity id in preferences
                        StorageUtil.with(DashboardActivity.this).writeString(StorageUtil.Preference.IDENTITY_ID, finalValues.get(which));
                        setIdentityTitle();
                        if (continueWithAffiliates) {
                            tryToSetAffiliate();
                        }

                        // The chosen flag is written on every pick, including later switches,
                        // after any affiliate selection has been started.
                        setIdentityChosen();
                    }
                })
                .create().

                show();
        //update badge
        setupBadge();
    }

    /**
     * Titles the drawer identity entry with the stored identity's full name. A non-numeric
     * IDENTITY_ID is caught as NumberFormatException, and an id with no stored identity leaves the
     * title unchanged.
     */
    private void setIdentityTitle() {
        String identityId = StorageUtil.with(this).getString(StorageUtil.Preference.IDENTITY_ID);
        try {
            Long identityIdAsLong = Long.valueOf(identityId);

            Identity identity = ManagerFactory.getIdentityManager(this).getById(identityIdAsLong);
            if (identity != null) {
                mNavigationView.getMenu().findItem(R.id.drawer_nav_identity).setTitle(getText(R.string.title_activity_identity) + ": " + identity.getFirstName() + " " + identity.getLastName());
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "unable to parse identityId", e);
            e.printStackTrace();
        } catch (SQLException e) {
            Log.e(TAG, "unable to load identity", e);
            e.printStackTrace();
        }
    }

    /**
     * Entry point from the menu and the drawer for changing identity. It uses the cached list, so
     * with no cached identities only a toast appears.
     */
    private void switchIdentity() {
        if (identities.size() >= 1) {
            showIdentitySelector(false);
        } else {
            Toast.makeText(this, getText(R.string.info_no_identities_to_select), LENGTH_LONG).show();
        }
    }

    /**
     * Makes sure an affiliate filter exists. When no unarchived affiliates are stored, or
     * FILTER_AFFILIATE_ID is "-1" as logout leaves it, affiliates are synced and the user picks
     * one. When affiliates exist and a filter is set, nothing happens.
     */
    private void tryToSetAffiliate() {
        try {
            if (ManagerFactory.getAffiliateManager(this).getUnarchived().size() == 0 || StorageUtil.with(DashboardActivity.this).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID).equals("-1")) {
                Log.d(TAG, "no affiliates available");
                SyncCallback callback = new SyncCallback() {
                    @Override
                    public void syncStarted() {

                    }

                    @Override
                    public void elementProcessed() {

                    }

                    @Override
                    public void syncFailed(String username) {
                        // On failure only a toast is shown; no affiliate is chosen, so
                        // FILTER_AFFILIATE_ID keeps its previous value.
                        Log.e(TAG, "sychning affiliates failed");
                        Toast.makeText(DashboardActivity.this, getText(R.string.error_sync_failed_affiliate), LENGTH_LONG).show();

                    }

                    @Override
                    public void syncSucceeded() {
                        Log.d(TAG, "syncing affiliates processed successfully");
                        DashboardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //show list
                                    List<Affiliate> affiliates = ManagerFactory.getAffiliateManager(DashboardActivity.this).getUnarchived();
                                    // Affiliates are sorted by name for the dialog, with parallel
                                    // lists of names and id strings so the tapped index selects
                                    // the matching id.
                                    Collections.sort(affiliates, new Comparator<Affiliate>() {
                                        @Override
                                        public int compare(Affiliate a1, Affiliate a2) {
                                            return a1.getName().compareTo(a2.getName());
                                        }
                                    });
                                    List<String> values = new ArrayList<>();
                                    final List<String> finalValues = new ArrayList<>();
                                    for (Affiliate affiliate : affiliates) {
                                        values.add(affiliate.getName());
                                        finalValues.add(String.valueOf(affiliate.getId()));
                                    }
                                    new AlertDialog.Builder(DashboardActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.pref_sync_affiliate_dialog_title)
                                            .setItems(values.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //write selected affiliate id in preferences
                                                    StorageUtil.with(DashboardActivity.this).writeString(StorageUtil.Preference.FILTER_AFFILIATE_ID, finalValues.get(which));
                                                    // Once an affiliate is picked, an empty task table
                                                    // leads to the offer of a first full sync.
                                                    queryDataWithDialogIfNoDataIsPresent();
                                                }
                                            })
                                            .create().

                                            show();
                                    //update badge
                                    setupBadge();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                };


                AffiliateSyncer affiliateSyncer = AffiliateSyncer.with(DashboardActivity.this, callback);
                affiliateSyncer.start();
            } else {
                Log.d(TAG, "affiliates were found in the database; the synchronisation was canceled");
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to access local stored data", e);
            Toast.makeText(this, getText(R.string.error_unable_to_access_local_data), LENGTH_LONG).show();
        }
    }

    /**
     * Runs only after an affiliate is picked. If the local task table is empty, a dialog offers to
     * start a full sync in the background; if tasks are present, nothing is shown.
     */
    private void queryDataWithDialogIfNoDataIsPresent() {
        try {
            // prove, if tasks are available
            if (ManagerFactory.getTaskManager(this).getAll().size() == 0) {  //showing dialog during initial sync
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(DashboardActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.title_activity_synchronisation)
                                .setMessage(R.string.message_initial_sync)
                                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                                    // Accepting starts a FULLSYNC through SyncHelper with the
                                    // application context, which is not tied to this dialog or
                                    // activity.
                                    public void onClick(DialogInterface dialog, int which) {
                                        //sync data without any UI
                                        SyncHelper.syncWithoutUI(DashboardActivity.this.getApplicationContext(), SyncMode.FULLSYNC);
                                    }
                                })
                                .create()
                                .show();

                    }
                });
            }
        } catch (SQLException e) {
            Log.d(TAG, "failed to load tasks");
            Toast.makeText(this, getText(R.string.error_unable_to_access_local_data), LENGTH_LONG).show();
        }
    }

    /**
     * Try to query and set data.
     */
    private void tryToQueryAndSetData() {
        // Each automatic reload passes through this guard, including the calls from onCreate, the
        // sync receiver, updateSyncButton and a tap on a task that no longer exists, so none of
        // them runs once logout has begun.
        if (!loggingOut) {
            queryAndSetData();
        }
    }

    /**
     * When we are going to interact with the Activity, we want to start listening for incoming Broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag keeps two onResume calls without an onPause in between from registering the
        // receiver twice.
        if (!intentReceiverIsRegistered) {
            registerReceiver(intentReceiver, new IntentFilter(KEY_SYNC_INTENT));
            intentReceiverIsRegistered = true;
        }
        // Re-reads the last stored sync result, which may have changed while the receiver was
        // unregistered.
        updateSyncButton();


    }

    /**
     * Mirrors the receiver using the persisted LAST_SYNC_SUCCEDED value. Only the exact marker
     * string counts as success, which reloads the list and shows the active icon; any other value
     * shows the disabled icon. Nothing happens before the menu exists.
     */
    private void updateSyncButton() {
        if (menu != null) {
            String lastSyncSucceeded = StorageUtil.with(this).getString(StorageUtil.Preference.LAST_SYNC_SUCCEDED);
            if (lastSyncSucceeded.equals("LAST_SYNCRONISATION_SUCCESSFULL")) {
                tryToQueryAndSetData();
                menu.findItem(R.id.action_syncnow).setIcon(R.drawable.ic_autorenew_white_48dp);
            } else {
                menu.findItem(R.id.action_syncnow).setIcon(R.drawable.ic_autorenew_disabled_white_48dp);
            }
        }
    }

    /**
     * When we stop interacting with the Activity, we stop listening for sync broadcasts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (intentReceiverIsRegistered) {
            unregisterReceiver(intentReceiver);
            intentReceiverIsRegistered = false;
        }
    }


    public UUID getLatestQRScan() {
        return latestQRScan;
    }


    /**
     * Sets Latest Qr Scan.
     *
     * @param latestQRScan the Latest Qr Scan
     */
    public void setLatestQRScan(UUID latestQRScan) {
        this.latestQRScan = latestQRScan;
    }

    /**
     * Gets Button Group By Qr.
     *
     * @return the Button Group By Qr
     */
    public ImageView getButtonGroupByQR() {
        return buttonGroupByQR;
    }

    /**
     * Gets Toolbar.
     *
     * @return the Toolbar
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Most drawer entries open their screen, while logout and identity run in place. In every
        // case the drawer closes and the tap is reported as handled.
        if (id == R.id.drawer_nav_sync) {
            Intent dashboard = new Intent(this, SynchronisationActivity.class);
            startActivity(dashboard);
        } else if (id == R.id.drawer_nav_alert) {
            Intent alertScreen = new Intent(this, AlertActivity.class);
            startActivity(alertScreen);
        } else if (id == R.id.drawer_nav_settings) {
            Intent synchronisationSettings = new Intent(this, SynchronisationSettingsActivity.class);
            startActivity(synchronisationSettings);
        } else if (id == R.id.drawer_nav_inbox) {
            Intent inbox = new Intent(this, InboxActivity.class);
            startActivity(inbox);
        } else if (id == R.id.drawer_nav_dataprotection) {
            Intent data_protection = new Intent(this, DataProtectionActivity.class);
            startActivity(data_protection);
        } else if (id == R.id.drawer_nav_logout) {
            logoutAlert();
        } else if (id == R.id.drawer_nav_identity) {
            switchIdentity();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Handle Result.
     *
     * @param requestCode the Request Code
     * @param resultCode  the Result Code
     * @param intend      the Intend
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intend) {
        super.onActivityResult(requestCode, resultCode, intend);
        // Only QR results are processed. The scanned UUID goes into the field and the
        // LATEST_QR_SCAN preference, the QR button is shown, the grouping switches to QR and the
        // list is filtered at once on the UI thread.
        if (requestCode == REQUEST_CODE_QR) {
            try {
                // A null result intent or a missing extra throws NullPointerException here. The
                // catch below swallows it and the previous scan is left unchanged.
                UUID uuid = UUID.fromString(intend.getStringExtra(QR_UUID_EXTRA));
                this.setLatestQRScan(uuid);

                StorageUtil.with(this).writeString(StorageUtil.Preference.LATEST_QR_SCAN, this.getLatestQRScan().toString());

                this.getButtonGroupByQR().setVisibility(View.VISIBLE);
                // The QR grouping is set, so every later reload keeps the scanned list.
                setCurrentGrouping(Grouping.QR);
                // This path builds the list directly instead of through queryAndSetData, so no
                // loading overlay appears and the tasks are not re-sorted by due date.
                queryAndSetDataForFilter(uuid);
            } catch (NullPointerException | SQLException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "No request code found for this intend");
        }
    }

    /**
     * Stored alerts or controls count as pending data. The user can choose to sync first, and
     * logout then runs only from the full sync's success callback, or abort. With nothing pending,
     * logout happens at once.
     */
    private void logoutAlert() {
        if (isDataToUploadPresent()) {
            new AlertDialog.Builder(this).setTitle(R.string.menu_logout)
                    .setMessage(R.string.logout_warning)
                    .setPositiveButton(R.string.menu_sync_and_logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Runnable failRunnable = null;
                            Runnable successRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    logout();
                                }
                            };

                            // Only the success runnable calls logout, so a failed sync leaves the
                            // user logged in.
                            SyncHelper.syncWithoutUI(getApplicationContext(), SyncMode.FULLSYNC, successRunnable, failRunnable);
                        }
                    })
                    .setNegativeButton(R.string.menu_abort, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    }).create().show();
        } else {
            logout();
        }
    }

    /**
     * Counts all stored alert and control records; a single record of either kind makes this
     * return true.
     */
    private boolean isDataToUploadPresent() {
        AlertManager alertManager = new AlertManager(this);
        int amountAlerts = alertManager.getAll().size();
        ControlManager controlManager = new ControlManager(this);
        int amountControls = controlManager.getAll().size();
        if (amountAlerts > 0 || amountControls > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * loggingOut is set first so reloads triggered during the reset are skipped. Credentials and
     * the database are wiped, then the affiliate filter and identity id are set to "-1" and
     * IDENTITY_CHOSEN to "0". Those values make the next dashboard start rerun identity and
     * affiliate selection. The SYNCING flag is cleared before the login screen replaces this
     * activity.
     */
    private void logout() {
        loggingOut = true;

        //reset auth data
        AuthenticationHandler authenticationHandler = new AuthenticationHandler(getApplicationContext());
        authenticationHandler.wipeStoredCredentials();

        DatabaseHelper.resetDatabase();

        StorageUtil.with(this).writeString(StorageUtil.Preference.FILTER_AFFILIATE_ID, "-1");
        StorageUtil.with(this).writeString(StorageUtil.Preference.IDENTITY_ID, "-1");
        StorageUtil.with(this).writeString(StorageUtil.Preference.IDENTITY_CHOSEN, "0");

        StorageUtil.with(this).writeBoolean(StorageUtil.Preference.SYNCING, false);

        //show login
        Intent intent = new Intent(this, LoginActivity.class);
        // finish removes the dashboard from the back stack, so back from the login screen does not
        // return here.
        startActivity(intent);
        finish();
    }

    /**
     * Save Instance State.
     *
     * @param outState the Out State
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the grouping is saved; the QR scan is restored from its preference in onCreate
        // instead.
        outState.putString(KEY_CURRENT_GROUPING, getCurrentGrouping().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Create Options Menu.
     *
     * @param menu the Menu
     * @return the boolean
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_dashboard, menu);
        // Kept so the receiver and updateSyncButton can swap the sync icon later.
        this.menu = menu;
        final MenuItem menuItem = menu.findItem(R.id.action_nav_inbox);

        // The inbox item uses a custom action view, which does not pass its clicks to
        // onOptionsItemSelected by itself, so the click is forwarded below.
        View actionView = menuItem.getActionView();

        textInboxItemCount = actionView.findViewById(R.id.inbox);
        // textInboxItemCount exists from here on; setupBadge calls made before this point query
        // the count but update no view.
        setupBadge();

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        updateSyncButton();
        //for enabling icon for sync menuItem
        return true;
    }

    /**
     * Setup Badge.
     */
    public void setupBadge() {

        // Shows the number of inbox entries on the toolbar badge, capped at 99 (150 entries
        // display as "99"). The badge is hidden when the inbox is empty. Visibility is changed
        // only when it differs from the wanted state.
        try {
            int size = ManagerFactory.getInboxManager(this, null).getAll().size();
            if (textInboxItemCount != null) {
                if (size == 0) {
                    if (textInboxItemCount.getVisibility() != View.GONE) {
                        textInboxItemCount.setVisibility(View.GONE);
                    }
                } else {
                    textInboxItemCount.setText(String.valueOf(Math.min(size, 99)));
                    if (textInboxItemCount.getVisibility() != View.VISIBLE) {
                        textInboxItemCount.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_syncnow) {
            // The sync action always opens the synchronisation screen, whichever icon it currently
            // shows.
            Intent intent = new Intent(this, SynchronisationActivity.class);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SynchronisationSettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (item.getItemId() == R.id.action_nav_inbox) {
            Intent intent = new Intent(this, InboxActivity.class);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.action_qr) {
            // The QR action goes through the camera permission check in startQRActivity.
            startQRActivity();
            return true;
        }
        if (item.getItemId() == R.id.action_identity) {
            switchIdentity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Without camera permission this only requests it. onRequestPermissionsResult calls back here
     * once the permission is granted, and that second pass opens QRActivity for a result.
     */
    private void startQRActivity() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(DashboardActivity.this, QRActivity.class);
            startActivityForResult(intent, REQUEST_CODE_QR);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled. A grant (result 0, which is
        // PackageManager.PERMISSION_GRANTED) restarts the scan; a denial or empty result arrays do
        // nothing.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            if (permissions.length > 0 && grantResults.length > 0) {
                if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == 0) {
                    startQRActivity();
                }
            }
        }
    }

    /**
     * Gets Group Listener.
     *
     * @param value the Value
     * @return the Group Listener
     */
    public View.OnClickListener getGroupListener(final Grouping value) {
        // Each grouping button switches the grouping and reloads. CONTROLPOINT turns the loading
        // overlay on, and every other grouping turns it off.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentGrouping(value);
                if (value.equals(Grouping.CONTROLPOINT)) {
                    noLoadingScreen = false;
                } else {
                    noLoadingScreen = true;
                }
                queryAndSetData();
            }
        };
    }

    /**
     * Loads tasks due today or later for the chosen affiliate on a background thread, then builds
     * and shows the grouped list on the UI thread. An SQLException cancels the task; AsyncTask
     * then calls onCancelled instead of onPostExecute, so the list keeps its previous content.
     */
    private void queryAndSetData() {
        //show message if tasks should load from sqlite was failed
        if (new AsyncTask<Void, Void, List<Task>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The overlay view is looked up and faded in only when noLoadingScreen is false.
                if (!noLoadingScreen) {
                    loadingScreen = DashboardActivity.this.findViewById(R.id.loading_screen_dashboard);
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    loadingScreen.setAnimation(anim);
                    loadingScreen.setVisibility(View.VISIBLE);
                }

            }

            @Override
            protected List<Task> doInBackground(Void... voids) {
                // Starts as an empty list so a skipped or failed query still returns a usable
                // value.
                List<Task> tasks = Collections.emptyList();
                try {
                    // The CONTROLPOINT grouping skips this query. Its empty task list makes
                    // getListItems build the tiles, and getControlpointHeaderItems queries the
                    // counts itself.
                    if (!DashboardActivity.this.getCurrentGrouping().equals(Grouping.CONTROLPOINT)) {
                        tasks = ManagerFactory.getTaskManager(DashboardActivity.this.getContext()).getDueTodayAndLaterFilteredByAffiliate();
                    }
                } catch (SQLException e) {
                    cancel(true);
                }
                return tasks;
            }

            @Override
            protected void onPostExecute(List<Task> tasks) {
                // The model is built here on the UI thread because getListItems also sets the
                // toolbar title.
                List<TaskListItemModel> model = getListItems(tasks);
                getListAdapter().setItems(model);
                getDashboardList().smoothScrollToPosition(0);
                // Fades the overlay back out under the same flag used to show it.
                if (!noLoadingScreen) {
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    loadingScreen.setAnimation(anim);
                    loadingScreen.setVisibility(View.INVISIBLE);
                }

            }
        }.execute().isCancelled()) {
            Toast.makeText(DashboardActivity.this, getText(R.string.error_unable_to_access_local_data), LENGTH_LONG).show();
        }
    }

    /**
     * Synchronous path for a fresh QR scan: keeps only the tasks due today or later at the scanned
     * controlpoint and shows them. SQL errors go to the caller.
     */
    private void queryAndSetDataForFilter(UUID uuid) throws SQLException {
        List<Task> tasks = ManagerFactory.getTaskManager(DashboardActivity.this).getDueTodayAndLaterFilteredByAffiliate();
        List<TaskListItemModel> model = getListItemsFiltered(tasks, uuid);
        getListAdapter().setItems(model);
        getDashboardList().smoothScrollToPosition(0);
    }

    /**
     * Loads all tasks of controlpoints with the given name, which is the text of a tapped tile.
     * With the CONTROLPOINT grouping active, a non-empty result goes through
     * getControlpointHeaderWithTasks instead of back to the tiles. With no tasks the list is left
     * as is.
     */
    private void queryAndSetDataForFilterControlpointName(String controlpointName) throws SQLException {
        List<Task> tasks = ManagerFactory.getTaskManager(DashboardActivity.this).getAllByControlpointName(controlpointName);
        if (!tasks.isEmpty()) {
            List<TaskListItemModel> model = getListItems(tasks);
            getListAdapter().setItems(model);
            getDashboardList().smoothScrollToPosition(0);
        }
    }

    /**
     * Sets the QR title and keeps only the scanned controlpoint's section.
     */
    private List<TaskListItemModel> getListItemsFiltered(List<Task> tasks, UUID uuid) {
        DashboardActivity.this.getToolbar().setTitle(R.string.title_activity_dashboard_qr);
        return DashboardActivity.this.getListItemsGroupedByControlpointWithId(tasks, uuid);
    }

    /**
     * Sorts the tasks in place by due date so each section lists them in due order, then sets the
     * toolbar title and builds the sections for the current grouping. QR with no known scan breaks
     * out of the switch and ends in the RuntimeException below.
     */
    private List<TaskListItemModel> getListItems(List<Task> tasks) {
        Collections.sort(tasks, new Task.DueDateComparator());

        switch (getCurrentGrouping()) {
            case DATE:
                DashboardActivity.this.getToolbar().setTitle(R.string.title_activity_dashboard_date);
                return getListItemsGroupedByDate(tasks);
            case AFFILIATE:
                DashboardActivity.this.getToolbar().setTitle(R.string.title_activity_dashboard_affiliate);
                return getListItemsGroupedByAffiliate(tasks);
            case CONTROLPOINT:
                DashboardActivity.this.getToolbar().setTitle(R.string.title_activity_dashboard_controlpoint);
                return getListItemsGroupedByControlpoint(tasks);
            case QR:
                DashboardActivity.this.getToolbar().setTitle(R.string.title_activity_dashboard_qr);
                if (getLatestQRScan() != null) {
                    return getListItemsGroupedByControlpointWithId(tasks, getLatestQRScan());
                }
                break;
            case CONTROLPOINT_LIST:
                DashboardActivity.this.getToolbar().setTitle(R.string.title_activity_dashboard_controlpoint);
                return getListItemsGroupedByControlpointAsList(tasks);
        }
        throw new RuntimeException("invalid group option");
    }

    /**
     * Builds one section per day. The seven days starting today are always present, even without
     * tasks, and any other day with a due task is added once. Dates are cut to local midnight so
     * Date equality removes duplicates: tasks due at 08:00 and 17:30 on the same later day give
     * one header. The sorted list puts earlier days first.
     */
    private List<TaskListItemModel> getListItemsGroupedByDate(List<Task> tasks) {
        List<Date> dates = new ArrayList<>();

        Calendar date = new GregorianCalendar();
        date.set(HOUR_OF_DAY, 0);
        date.set(MINUTE, 0);
        date.set(SECOND, 0);
        date.set(MILLISECOND, 0);
        for (int i = 0; i < 7; i++) {
            dates.add(date.getTime());
            // DAY_OF_YEAR addition rolls into the next year, so a week starting late in the year
            // still gets seven consecutive days.
            date.add(DAY_OF_YEAR, 1);
        }

        for (Task task : tasks) {
            // setTime overwrites whatever the calendar held after the loop above.
            date.setTime(task.getDue());
            date.set(HOUR_OF_DAY, 0);
            date.set(MINUTE, 0);
            date.set(SECOND, 0);
            date.set(MILLISECOND, 0);
            if (!dates.contains(date.getTime())) {
                dates.add(date.getTime());
            }
        }
        Collections.sort(dates);

        List<TaskListItemModel> model = new ArrayList<>();
        // Tasks are matched to a day by year and day of year, not by the midnight value.
        for (Date d : dates) {
            model.add(new TaskListSectionHeader(prettyFormatDateHeader(d)));
            List<Task> taskGroup = new ArrayList<>();
            for (Task task : tasks) {
                if (isDueOnDay(task.getDue(), d)) {
                    taskGroup.add(task);
                }
            }
            addTaskGroupToList(model, taskGroup);
        }
        return model;
    }

    /**
     * One section per distinct affiliate among the tasks, ordered by Affiliate's natural ordering
     * and titled with its name. Tasks are matched to a section by affiliate id and keep the
     * due-date order from getListItems.
     */
    private List<TaskListItemModel> getListItemsGroupedByAffiliate(List<Task> tasks) {
        Set<Affiliate> setAffiliates = new HashSet<>();
        for (Task task : tasks) {
            setAffiliates.add(task.getAffiliate());
        }
        List<Affiliate> listAffiliates = new ArrayList<>(setAffiliates);
        Collections.sort(listAffiliates);

        List<TaskListItemModel> model = new ArrayList<>();
        for (Affiliate a : listAffiliates) {
            model.add(new TaskListSectionHeader(a.getName()));
            List<Task> taskGroup = new ArrayList<>();
            for (Task task : tasks) {
                if (task.getAffiliate().getId() == a.getId()) {
                    taskGroup.add(task);
                }
            }
            addTaskGroupToList(model, taskGroup);
        }
        return model;
    }

    /**
     * Keeps only the controlpoint whose UUID equals the scanned one and matches its tasks by UUID
     * as well. If no task belongs to that controlpoint, the result is an empty list with no
     * placeholder row.
     */
    private List<TaskListItemModel> getListItemsGroupedByControlpointWithId(List<Task> tasks, UUID uuid) {
        List<Controlpoint> listControlpoints = prepareForGetListItemsByControlpoint(tasks);

        List<TaskListItemModel> model = new ArrayList<>();
        for (Controlpoint c : listControlpoints) {
            if (c.getUuid().compareTo(uuid) == 0) {
                model.add(new TaskListSectionHeader(c.getName()));
                List<Task> taskGroup = new ArrayList<>();
                for (Task task : tasks) {
                    try {
                        if (uuid.compareTo(task.getControlpoint().getUuid()) == 0) {
                            taskGroup.add(task);
                        }
                    } catch (NullPointerException e) {
                        throw new NullPointerException("Missing UUID");
                    }
                }
                addTaskGroupToList(model, taskGroup);
            }
        }
        return model;
    }

    /**
     * Collects the distinct controlpoints of the tasks, using Controlpoint's equality, and sorts
     * them by their natural ordering.
     */
    private List<Controlpoint> prepareForGetListItemsByControlpoint(List<Task> tasks) {
        Set<Controlpoint> setControlpoints = new HashSet<>();
        for (Task task : tasks) {
            setControlpoints.add(task.getControlpoint());
        }
        List<Controlpoint> listControlpoints = new ArrayList<>(setControlpoints);
        Collections.sort(listControlpoints);
        return listControlpoints;
    }

    /**
     * An empty task list, which queryAndSetData always passes for the CONTROLPOINT grouping,
     * produces the overview tiles. A non-empty list, as after a tapped tile, produces headers with
     * tasks.
     */
    private List<TaskListItemModel> getListItemsGroupedByControlpoint(List<Task> tasks) {
        if (tasks.isEmpty()) {
            return getControlpointHeaderItems();
        } else {
            return getControlpointHeaderWithTasks(tasks);
        }
    }

    private List<TaskListItemModel> getListItemsGroupedByControlpointAsList(List<Task> tasks) {
        return getControlpointHeaderWithTasksForList(tasks);
    }

    private List<TaskListItemModel> getControlpointHeaderWithTasks(List<Task> tasks) {
        List<Controlpoint> listControlpoints = prepareForGetListItemsByControlpoint(tasks);

        List<TaskListItemModel> model = new ArrayList<>();
        for (Controlpoint c : listControlpoints) {
            model.add(new TaskListSectionHeader(c.getName()));
            addTaskGroupToList(model, tasks);
        }
        return model;
    }

    /**
     * Used by CONTROLPOINT_LIST: a header per controlpoint, followed by that controlpoint's tasks
     * matched by id in due order. Unlike the tile view, it needs no extra database query.
     */
    private List<TaskListItemModel> getControlpointHeaderWithTasksForList(List<Task> tasks) {
        List<Controlpoint> listControlpoints = prepareForGetListItemsByControlpoint(tasks);
        List<TaskListItemModel> model = new ArrayList<>();
        for (Controlpoint c : listControlpoints) {
            model.add(new TaskListSectionHeader(c.getName()));
            List<Task> taskGroup = new ArrayList<>();
            for (Task task : tasks) {
                if (task.getControlpoint().getId() == c.getId()) {
                    taskGroup.add(task);
                }
            }
            addTaskGroupToList(model, taskGroup);
        }
        return model;
    }

    /**
     * Builds one tile for each stored controlpoint, including those without tasks, sorted by
     * natural order. Each tile gets a rotating color and its task count from the task manager. On
     * a database error a toast is shown and the tiles built so far are returned.
     */
    private List<TaskListItemModel> getControlpointHeaderItems() {
        Dao<Controlpoint, Long> controlpointDAO;
        List<Controlpoint> controlpoints;
        List<TaskListItemModel> dummy = new ArrayList<>();
        try {
            controlpointDAO = DaoManager.createDao(InitActivity.getConnectionSource(), Controlpoint.class);
            controlpoints = controlpointDAO.queryForAll();
            Collections.sort(controlpoints);
            for (int i = 0; i < controlpoints.size(); i++) {
                int taskCount = ManagerFactory.getTaskManager(this).getTaskCountForControlpoint(controlpoints.get(i));
                // The color index wraps around: with four colors, the controlpoint at index 5 gets
                // colors[1].
                dummy.add(new ControlpointTaskSelection(controlpoints.get(i).getName(), colors[i % colors.length], taskCount));
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to access local stored data 2", e);
            Toast.makeText(this, getText(R.string.error_unable_to_access_local_data), LENGTH_LONG).show();
        }
        return dummy;
    }

    /**
     * An empty group becomes a single "no tasks" row. Otherwise each task row carries the ids of
     * the tasks after it in the same group, which the tap handler passes to TaskRedirectHelper
     * with the task. For ids 7, 3, 9 the rows get [3, 9], [9] and [].
     */
    private void addTaskGroupToList(List<TaskListItemModel> model, List<Task> taskGroup) {
        if (taskGroup.isEmpty()) {
            model.add(new TaskListNoTasks());
        } else {
            for (int i = 0; i < taskGroup.size(); i++) {
                // add all other furtherIds in string
                ArrayList<Long> furtherTaskIds = new ArrayList<>();
                for (int j = i + 1; j < taskGroup.size(); j++) {
                    furtherTaskIds.add(taskGroup.get(j).getId());
                }
                model.add(new TaskListTask(taskGroup.get(i), furtherTaskIds));
            }
        }
    }

    /**
     * Compares the calendar day in the default time zone and ignores the time of day.
     */
    private boolean isDueOnDay(Date due, Date day) {
        Calendar calTask = new GregorianCalendar();
        calTask.setTime(due);

        Calendar calDay = new GregorianCalendar();
        calDay.setTime(day);

        return isEqualDay(calTask, calDay);
    }

    /**
     * Header text is the localized "today" label for today, the tomorrow label with the date for
     * tomorrow, and the bare dd.MM.yyyy date for any other day.
     */
    private String prettyFormatDateHeader(Date day) {
        DateFormat normalDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()); //TODO add support for more common locale date formats
        String normalFormattedDate = normalDateFormat.format(day);

        if (isToday(day)) {
            return this.getString(R.string.today);
        } else if (isTomorrow(day)) {
            return this.getString(R.string.tomorrow_with_date, normalFormattedDate);
        } else {
            return normalFormattedDate; //for all other days
        }
    }

    private boolean isToday(Date date) {
        Calendar calDay = new GregorianCalendar();
        calDay.setTime(date);

        Calendar calToday = new GregorianCalendar();
        return isEqualDay(calDay, calToday);
    }

    /**
     * Calendar.add on DAY_OF_MONTH rolls over month and year ends, so on the last day of a month
     * the first of the next month still counts as tomorrow.
     */
    private boolean isTomorrow(Date date) {
        Calendar calDay = new GregorianCalendar();
        calDay.setTime(date);

        Calendar calTomorrow = new GregorianCalendar();
        calTomorrow.add(DAY_OF_MONTH, 1);

        return isEqualDay(calDay, calTomorrow);
    }

    /**
     * Two calendars fall on the same day when both YEAR and DAY_OF_YEAR match; both use the
     * default time zone, so the check follows local dates.
     */
    private boolean isEqualDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private GroupedTaskListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * The default until an intent preset, saved state or grouping button changes it. It decides
     * both the toolbar title and the section layout in getListItems.
     */
    private Grouping currentGrouping = Grouping.DATE;

    private Grouping getCurrentGrouping() {
        return currentGrouping;
    }

    private void setCurrentGrouping(Grouping currentGrouping) {
        this.currentGrouping = currentGrouping;
    }

    private ListView getDashboardList() {
        return dashboardList;
    }


    @Override
    public void onBackPressed() {
        // Back reloads the list with the current grouping instead of calling super, so it never
        // leaves the dashboard. After a tapped controlpoint tile this brings the tiles back.
        setCurrentGrouping(getCurrentGrouping());
        queryAndSetData();
    }

    /**
     * Setup Controlpoint Badge.
     *
     * @param sizeTasks  the Size Tasks
     * @param controlpointListItem the Controlpoint List Item
     */
    public void setupControlpointBadge(int sizeTasks, TextView controlpointListItem) {
        // A zero count shows an empty badge on the check background; any other count is shown as a
        // number on the count background. A null badge view is ignored.
        Drawable background1 = ContextCompat.getDrawable(this, R.drawable.item_count);
        Drawable background2 = ContextCompat.getDrawable(this, R.drawable.item_check);

        if (controlpointListItem != null) {
            if (sizeTasks == 0) {
                controlpointListItem.setText("");
                controlpointListItem.setBackground(background2);
            } else {
                controlpointListItem.setText(String.valueOf(sizeTasks));
                controlpointListItem.setBackground(background1);
            }
        }
    }

    /**
     * Lets the anonymous AsyncTask hand the activity to the task manager as a Context.
     */
    private Context getContext() {
        return this;
    }

    /**
     * The enum Grouping.
     */
    enum Grouping {
        /**
         * DATE grouping grouping.
         */
        DATE,
        /**
         * AFFILIATE grouping grouping.
         */
        AFFILIATE,
        /**
         * CONTROLPOINT grouping grouping.
         */
        CONTROLPOINT,
        /**
         * CONTROLPOINT_LIST grouping grouping.
         */
        CONTROLPOINT_LIST,
        /**
         * QR Code grouping grouping.
         */
        QR
    }

    /**
     * Header row model that holds only its display text.
     */
    private class TaskListSectionHeader implements TaskListItemModel {
        private final String name;

        TaskListSectionHeader(String name) {
            this.name = name;
        }

        /**
         * Gets Name.
         *
         * @return the Name
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Task row model wrapping the task and the ids of the tasks after it in its section. The
     * getters return the task's name, due date and cycle text, and the names of its affiliate and
     * controlpoint.
     */
    private class TaskListTask implements TaskListItemModel {
        private final Task task;
        /**
         * Built in addTaskGroupToList, stored as given and handed on when the row is tapped.
         */
        private final ArrayList<Long> furtherTaskIds;

        TaskListTask(Task task, ArrayList<Long> furtherTaskIds) {
            this.task = task;
            this.furtherTaskIds = furtherTaskIds;
        }

        /**
         * Gets Description.
         *
         * @return the Description
         */
        String getDescription() {
            return task.getName();
        }

        /**
         * Gets Due.
         *
         * @return the Due
         */
        Date getDue() {
            return task.getDue();
        }

        /**
         * Gets Cycle.
         *
         * @return the Cycle
         */
        String getCycle() {
            return task.getCycleText();
        }

        /**
         * Gets Affiliate.
         *
         * @return the Affiliate
         */
        String getAffiliate() {
            return task.getAffiliate().getName();
        }

        /**
         * Gets Controlpoint.
         *
         * @return the Controlpoint
         */
        String getControlpoint() {
            return task.getControlpoint().getName();
        }

        /**
         * Gets Task.
         *
         * @return the Task
         */
        Task getTask() {
            return task;
        }

        /**
         * Gets Further Task Ids.
         *
         * @return the Further Task Ids
         */
        ArrayList<Long> getFurtherTaskIds() {
            return this.furtherTaskIds;
        }
    }

    /**
     * Placeholder row shown for a section without tasks; it carries no data.
     */
    private class TaskListNoTasks implements TaskListItemModel {
    }


    /**
     * Tile model for the CONTROLPOINT overview: the controlpoint name, a color string for
     * Color.parseColor and the task count shown in the badge.
     */
    private class ControlpointTaskSelection implements TaskListItemModel {
        private final String text;

        private final String color;

        private final int sizeTasks;

        ControlpointTaskSelection(String text, String color, int sizeTasks) {
            this.text = text;
            this.color = color;
            this.sizeTasks = sizeTasks;
        }

        /**
         * Gets Text.
         *
         * @return the Text
         */
        public String getText() {
            return text;
        }

        /**
         * Gets Color.
         *
         * @return the Color
         */
        public String getColor() {
            return color;
        }

        /**
         * Gets Size Tasks.
         *
         * @return the Size Tasks
         */
        int getSizeTasks() {
            return sizeTasks;
        }
    }

    /**
     * Renders the flat model list in the dashboard ListView, choosing a layout and binding by
     * model class.
     */
    private class GroupedTaskListAdapter extends BaseAdapter {
        /**
         * View type codes, one per model class; ListView uses them to hand back a recycled view of
         * the same type.
         */
        private static final int ITEM_TYPE_SECTIONHEADER = 0;
        private static final int ITEM_TYPE_TASK = 1;
        private static final int ITEM_TYPE_NO_TASKS = 2;
        private static final int ITEM_TYPE_CONTROLPOINT = 3;
        private static final int ITEM_TYPE_CONTROLPOINT_LIST = 4;


        private final List<TaskListItemModel> items = new ArrayList<>();
        /**
         * Obtained from the activity when the adapter is constructed, which happens in onCreate
         * after super.onCreate.
         */
        private final LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        /**
         * Sets Items.
         *
         * @param newItems the New Items
         */
        void setItems(List<TaskListItemModel> newItems) {
            // Copies the new items into the adapter's own list, so later changes to the passed
            // list do not affect it, then tells the ListView to redraw.
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Gets Count.
         *
         * @return the Count
         */
        @Override
        public int getCount() {
            return getItems().size();
        }

        /**
         * Gets Item.
         *
         * @param position the Position
         * @return the Item
         */
        @Override
        public TaskListItemModel getItem(int position) {
            return getItems().get(position);
        }

        /**
         * Gets Item Id.
         *
         * @param position the Position
         * @return the Item Id
         */
        @Override
        public long getItemId(int position) {
            // Positions double as ids, so they change whenever setItems replaces the list.
            return position;
        }

        /**
         * Gets View Type Count.
         *
         * @return the View Type Count
         */
        @Override
        public int getViewTypeCount() {
            // Covers the four codes getItemViewType can return, 0 to 3.
            return 4;
        }

        /**
         * Gets Item View Type.
         *
         * @param position the Position
         * @return the Item View Type
         */
        @Override
        public int getItemViewType(int position) {
            // Maps the model class to a view type; an unknown model class throws.
            TaskListItemModel item = getItem(position);
            int type;
            if (item instanceof TaskListSectionHeader) {
                type = ITEM_TYPE_SECTIONHEADER;
            } else if (item instanceof TaskListTask) {
                type = ITEM_TYPE_TASK;
            } else if (item instanceof TaskListNoTasks) {
                type = ITEM_TYPE_NO_TASKS;
            } else if (item instanceof ControlpointTaskSelection) {
                type = ITEM_TYPE_CONTROLPOINT;
            } else
                throw new RuntimeException("invalid item type");
            return type;
        }

        /**
         * Is Enabled.
         *
         * @param position the Position
         * @return the boolean
         */
        @Override
        public boolean isEnabled(int position) {
            // Only task rows respond as list items. Headers, placeholders and tiles do not, which
            // is why areAllItemsEnabled reports false; tiles take taps through their own text view
            // listener.
            int type = getItemViewType(position);
            return type == ITEM_TYPE_TASK;
        }

        /**
         * Are All Items Enabled.
         *
         * @return the boolean
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Gets View.
         *
         * @param position    the Position
         * @param convertView the Convert View
         * @param parent      the Parent
         * @return the View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view;
            // A recycled view is reused as it is: ListView only passes views of the same view
            // type, so the layout matches.
            if (convertView == null) {
                int listItemLayout = getLayoutByTaskType(type);
                // Inflated without a parent, so layout parameters from the row layout's root
                // element are not applied.
                view = getLayoutInflater().inflate(listItemLayout, null);
            } else {
                view = convertView;
            }

            if (type == ITEM_TYPE_SECTIONHEADER) {
                TextView first = view.findViewById(R.id.textFirst);
                TaskListSectionHeader sectionHeader = (TaskListSectionHeader) getItem(position);
                first.setText(sectionHeader.getName());
            } else if (type == ITEM_TYPE_TASK) {
                TextView title = view.findViewById(R.id.textFirstline);
                TextView line1 = view.findViewById(R.id.textSecondLine);
                TextView line2 = view.findViewById(R.id.textThirdline);
                CircleImageView thumbnail = view.findViewById(R.id.contolpointImage);
                TaskListTask taskItem = (TaskListTask) getItem(position);

                // A new formatter is created for each bind; it shows the due date as day, month,
                // year and 24-hour time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()); //TODO add support for more common locale date formats
                String formattedDate = dateFormat.format(taskItem.getDue());
                String cycle = taskItem.getCycle();

                title.setText(taskItem.getDescription());
                line1.setText(getString(R.string.dashboard_listview_duestring,
                        formattedDate, cycle));
                line2.setText(getString(R.string.dashboard_listview_locationstring,
                        taskItem.getAffiliate(), taskItem.getControlpoint()));

                // A non-empty upload path is loaded as an image file for the thumbnail; an empty
                // or null path gets the default picture.
                if (!Objects.equals(taskItem.getTask().getControlpoint().getFileuploadPath(), "") && taskItem.getTask().getControlpoint().getFileuploadPath() != null) {
                    thumbnail.setImageDrawable(Drawable.createFromPath(taskItem.getTask().getControlpoint().getFileuploadPath()));
                } else {
                    thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_kitchen_grey_bg));
                }
                //Adding task and furtherTaskIds for all tasks for redirecting to ControlActivity
                final Task t = taskItem.getTask();
                final ArrayList<Long> furtherTaskIds = taskItem.getFurtherTaskIds();

                // The listener goes on the inner view with this id, not on the row. The task and
                // id list it captures belong to this binding.
                view.findViewById(R.id.listitem_threeline_with_action_picture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskManager taskManager = new TaskManager(DashboardActivity.this);
                        // The task may no longer exist when it is tapped; in that case the user
                        // gets a toast and the list reloads instead of redirecting.
                        if (taskManager.taskExists(t.getId())) {
                            Log.d(TAG, "task with id " + t.getId() + " exists, redirecting to ControlActivity");
                            TaskRedirectHelper.redirectToHandleTask(DashboardActivity.this, t, furtherTaskIds);
                        } else {
                            Log.e(TAG, "task with id " + t.getId() + "does not exists, redirecting to DashboardActivity");
                            Toast.makeText(DashboardActivity.this, R.string.message_error_task_does_not_exit, Toast.LENGTH_LONG).show();
                            tryToQueryAndSetData();

                        }
                    }
                });
            } else if (type == ITEM_TYPE_NO_TASKS) {
                TextView msg = view.findViewById(R.id.textFirst);
                msg.setText(R.string.dashboard_listview_no_tasks);
            } else if (type == ITEM_TYPE_CONTROLPOINT) {
                final TextView controlpointTextView = view.findViewById(R.id.controlpoint_text_item);
                ControlpointTaskSelection data = (ControlpointTaskSelection) getItem(position);
                //set margin so you recognize to which group the elements belongs
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlpointTextView.getLayoutParams();
                // The cast requires the text view's parent in the tile layout to be a
                // RelativeLayout; setMargins takes pixel values.
                lp.setMargins(20, 20, 20, 20);
                controlpointTextView.setLayoutParams(lp);

                controlpointTextView.setPaintFlags(controlpointTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                controlpointTextView.setText(data.getText());
                // The color strings come from the colors array in #RRGGBB form, which
                // Color.parseColor accepts.
                controlpointTextView.setBackgroundColor(Color.parseColor(data.getColor()));

                TextView controlpointListItem = view.findViewById(R.id.badge);
                setupControlpointBadge(data.getSizeTasks(), controlpointListItem);
                controlpointTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // The tile's visible text is used as the controlpoint name for the
                            // lookup, so the text set above must stay the plain name.
                            TextView clickedView = ((TextView) v);
                            queryAndSetDataForFilterControlpointName(clickedView.getText().toString());
                            // Set after the filtered list is shown, so later reloads run without
                            // the overlay until the CONTROLPOINT button clears the flag again.
                            DashboardActivity.this.noLoadingScreen = true;

                        } catch (SQLException e) {
                            Log.e(TAG, "unable to access local stored data 2", e);
                            Toast.makeText(DashboardActivity.this, DashboardActivity.this.getText(R.string.error_unable_to_access_local_data), LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                throw new RuntimeException("invalid list item type");
            }

            return view;
        }

        /**
         * Layout per view type, using the same codes as getItemViewType; any other value is
         * rejected.
         */
        private int getLayoutByTaskType(int type) {
            int listItemLayout;
            if (type == ITEM_TYPE_SECTIONHEADER) {
                listItemLayout = R.layout.listitem_oneline;
            } else if (type == ITEM_TYPE_TASK) {
                listItemLayout = R.layout.listitem_threeline_with_action_picture;
            } else if (type == ITEM_TYPE_NO_TASKS) {
                listItemLayout = R.layout.listitem_oneline_light;
            } else if (type == ITEM_TYPE_CONTROLPOINT) {
                listItemLayout = R.layout.listitem_controlpoint;
            } else
                throw new RuntimeException("invalid type");
            return listItemLayout;
        }

        private List<TaskListItemModel> getItems() {
            return items;
        }

        LayoutInflater getLayoutInflater() {
            return inflater;
        }
    }


    /**
     * The interface Task list item model.
     */
    private interface TaskListItemModel {
    }


}
