/*
 * A base screen for recording a control on one task. It loads the task and any partially done
 * control, builds the header, freetext field and file links, and shows the save buttons once
 * isInputComplete reports true. Subclasses supply the layout and view ids and load the task in
 * setTask. They also build the concrete control in save and savePartially, which fill the shared
 * fields through applyValues. Both save buttons follow one path: ensure the task exists locally,
 * persist the control, store each captured photo against the control id, start an upload-only
 * sync, then open the next queued task or the dashboard.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Control;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlFileupload;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Fileupload;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Rating;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Task;
import de.dalvero.leanapps.leanqm.app.data.local.domain.UploadFile;
import de.dalvero.leanapps.leanqm.app.data.local.manager.TaskManager;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.helpers.SyncHelper;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.flywaydb.core.api.android.ContextHolder;

public abstract class ControlActivity<T extends Task, C extends Control> extends InputActivity {
    private static final String TAG = ControlActivity.class.getCanonicalName();

    /**
     * Set by setPartiallyDoneControlIfPresent when an earlier partial save exists, otherwise null.
     * It is used to prefill the freetext field, and subclasses use it to restore their own input.
     */
    C partiallyDoneControl;

    /**
     * Assigned by the subclass in setTask during onCreate; most of onCreate and the save path read
     * it through getTask.
     */
    T task;

    private FloatingActionButton buttonSave;

    private FloatingActionButton buttonSavePartially;

    private LinearLayout imageUploadContainer;

    private TextView textHeadlineImageUpload;

    /**
     * Photos taken in this session, appended by onActivityResult. They reach the database only
     * when one of the save buttons runs.
     */
    private List<UploadFile> imageUploads;

    /**
     * Ids of tasks still to be handled after this one, taken from the launching intent.
     * redirectToNextOrDashboard consumes them from the front.
     */
    private List<Long> furtherTaskIds;

    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenuIfPossible checks it before use.
     */
    private MenuItem takePhoto;

    /**
     * returns the R.layout.* for the main content
     */
    protected abstract int getLayoutId();

    protected abstract int getFreetextViewId();

    protected abstract int getFirstTextViewLineId();

    protected abstract int getSecondTextViewLineId();

    @Override
    protected String getRelativeBasePath() {
        // Overrides InputActivity's relative base path with one constant directory name, shared by
        // every control screen.
        return "control_images";
    }

    protected abstract int getFileuploadContainerId();

    protected abstract int getFreetextContainerId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the task cannot be loaded, the dashboard is started but onCreate keeps running;
            // the taskExists check below then decides whether the screen is built.
            setTask();
        } catch (SQLException e) {
            Log.e(TAG, "----- SQL ERROR: -----", e);
            startActivity(new Intent(ControlActivity.this, DashboardActivity.class));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "could not find task");
            startActivity(new Intent(ControlActivity.this, DashboardActivity.class));
        }

        try {
            // Having no partially done control is normal, so a failed lookup is only logged. An
            // SQL error still starts the dashboard.
            setPartiallyDoneControlIfPresent();
        } catch (SQLException e) {
            Log.e(TAG, "----- SQL ERROR: -----", e);
            startActivity(new Intent(ControlActivity.this, DashboardActivity.class));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "could not find partially Done control");
        }


        Intent intent = getIntent();
        // -1 is the fallback when the extra is missing, and taskExists then decides between
        // building the screen and falling back to the dashboard.
        long taskId = intent.getLongExtra("control_task_id", -1);

        TaskManager taskManager = new TaskManager(this);
        if (taskManager.taskExists(taskId)) {
            // initiate the next tasks
            setFurtherTaskIds((ArrayList<Long>) intent.getSerializableExtra("control_further_task_ids"));

            // The intent extra is cast to ArrayList<Long>. A missing extra leaves the field null,
            // which getFurtherTaskIds later treats as an empty queue.
            setTitle(getTask().getName());


            // set layout
            setContentView(getLayoutId());

            // set descriptive text
            String affiliate = getTask().getAffiliate().getName();
            String controlpoint = getTask().getControlpoint().getName();
            // Day.month.year followed by 24-hour hours and minutes, in the device's default
            // locale.
            DateFormat preferredDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            String due = preferredDateFormat.format(getTask().getDue());
            // Only tasks with freetext input reveal the freetext container, and a partial
            // control's saved text is restored into it.
            if (getTask().isWithFreetextInput()) {
                findViewById(getFreetextContainerId()).setVisibility(View.VISIBLE);
                if (partiallyDoneControl != null) {
                    ((EditText) findViewById(getFreetextViewId())).setText(partiallyDoneControl.getText());
                }
            }

            // The task is known by now, so if the menu already exists the photo action's
            // visibility is corrected here. onCreateOptionsMenu covers the case where the menu is
            // built afterwards.
            updateMenuIfPossible();
            ((TextView) findViewById(getFirstTextViewLineId())).setText(affiliate + " - " + controlpoint);
            ((TextView) findViewById(getSecondTextViewLineId())).setText(due);

            //create fileupload elements
            if (task.getTasktemplate().getFileuploads().size() > 0) {
                // The file section is revealed only when the task template lists at least one
                // file.
                findViewById(getFileuploadContainerId()).setVisibility(View.VISIBLE);
            }

            for (Fileupload fileupload : task.getTasktemplate().getFileuploads()) {
                TextView fileView = new TextView(this);
                fileView.setText(fileupload.getName());
                fileView.setLayoutParams(new LinearLayout.LayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                ));
                // setTextSize with COMPLEX_UNIT_SP scales by scaledDensity, so the pixel dimension
                // is divided by it first. For example, 42 px at scaledDensity 3 gives 14 sp, which
                // renders back as 42 px.
                fileView.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        getResources().getDimensionPixelSize(R.dimen.control_fileupload_element_text_size)
                                / getResources().getDisplayMetrics().scaledDensity
                );

                // Copied into a final local so the anonymous click listener can capture each
                // file's own path.
                final String savePath = fileupload.getSavePath();
                fileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFile(new File(savePath));
                    }
                });
                ((LinearLayout) findViewById(getFileuploadContainerId())).addView(fileView);
            }


            // prepare image upload stuff
            imageUploadContainer = findViewById(R.id.control_imageuploads_container);
            textHeadlineImageUpload = findViewById(R.id.text_headline_imageuploads);

            // activate fab for saving control
            buttonSave = findViewById(R.id.control_button_save);
            buttonSavePartially = findViewById(R.id.control_button_save_partially);

            // Saving is allowed once the due time has passed or when the task may be done early.
            // In the else branch isDoableBefore is false, so both buttons are disabled and the
            // hint text is shown.
            if (new Date().getTime() > task.getDue().getTime() || task.isDoableBefore()) {
                // task is due or may be done before its due date
            } else {
                getButtonSave().setEnabled(task.isDoableBefore());
                getButtonSavePartially().setEnabled(task.isDoableBefore());
                findViewById(R.id.text_not_doable_before).setVisibility(View.VISIBLE);
            }

            // Any exception from saving is only logged. This includes the RuntimeException that
            // save implementations throw when input is incomplete, so the activity stays open
            // instead of crashing.
            getButtonSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        saveControlAndUploads();
                    } catch (Exception e) {
                        Log.e(TAG, "SQL", e);
                    }
                }
            });

            getButtonSavePartially().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        saveControlAndUploadsPartially();
                    } catch (Exception e) {
                        Log.e(TAG, "SQL", e);
                    }
                }
            });

            // Sets the initial visibility of the buttons. Subclasses call updateSaveButtons again
            // whenever their input changes.
            updateSaveButtons();
        } else {
            // The task id is unknown locally: the user is sent to the dashboard with a toast, and
            // no layout is set for this activity.
            Log.e(TAG, getResources().getString(R.string.message_error_task_does_not_exit));
            startActivity(new Intent(ControlActivity.this, DashboardActivity.class));
            Toast.makeText(this, R.string.message_error_task_does_not_exit, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * this is a callback from the {@link #onCreate} method
     * <p>
     * implementations set the {@link #task} class-field
     */
    protected abstract void setTask() throws SQLException;

    /**
     * this is a callback from the {@link #onCreate} method
     */
    protected abstract void setPartiallyDoneControlIfPresent() throws SQLException;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the dashboard is started explicitly and this activity
        // finishes.
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    /**
     * The task row is created first if it is missing. If saving the control fails, the user is
     * redirected without storing any photos. If storing a photo fails, a toast is shown and the
     * redirect still happens.
     */
    private void saveControlAndUploads() {
        new TaskManager(this).createTaskIfNotExists(getTask());

        Control savedControl = null;

        Log.d(TAG, "saving control and uploads");
        try {
            savedControl = save();
            Log.d(TAG, "control saved, id: " + savedControl.getId());
        } catch (SQLException e) {
            Log.w(TAG, "failed to save control", e);
            redirectToNextOrDashboard();
            return;
        }

        try {
            // save imageUploads
            Dao<ControlFileupload, Long> uploadDao = DaoManager.createDao(InitActivity.getConnectionSource(), ControlFileupload.class);
            for (UploadFile uploadFile : getImageUploads()) {
                Log.d(TAG, "saving imageupload " + uploadFile.getRelativePath());
                // The cast holds because onActivityResult is the only place that adds to the list,
                // and it always adds ControlFileupload objects. Each one is linked to the new
                // control through its id.
                ControlFileupload controlFileupload = (ControlFileupload) uploadFile;
                controlFileupload.setControlId(savedControl.getId());
                uploadDao.create(controlFileupload);
                Log.d(TAG, "imageupload saved " + controlFileupload.getId());
            }

            // try to sync it right here
            SyncHelper.syncWithoutUI(getApplicationContext(), SyncFactory.SyncMode.UPLOAD_ONLY);
        } catch (SQLException e) {
            Log.e(TAG, "error saving image uploads", e);
            Toast.makeText(this, R.string.message_error_image_uploads_not_saved, Toast.LENGTH_LONG).show();
        }

        // next or dashboard
        redirectToNextOrDashboard();


    }

    /**
     * Same flow as saveControlAndUploads, but the control comes from savePartially, so the task
     * can be reopened later with its input restored.
     */
    private void saveControlAndUploadsPartially() {
        new TaskManager(this).createTaskIfNotExists(getTask());

        Control savedControl = null;

        Log.d(TAG, "saving control and uploads");
        try {
            savedControl = savePartially();
            Log.d(TAG, "task saved partially, id: " + savedControl.getId());
        } catch (SQLException e) {
            Log.w(TAG, "failed to save task partially", e);
            redirectToNextOrDashboard();
            return;
        }

        try {
            // save imageUploads
            Dao<ControlFileupload, Long> uploadDao = DaoManager.createDao(InitActivity.getConnectionSource(), ControlFileupload.class);
            for (UploadFile uploadFile : getImageUploads()) {
                Log.d(TAG, "saving imageupload " + uploadFile.getRelativePath());
                ControlFileupload controlFileupload = (ControlFileupload) uploadFile;
                controlFileupload.setControlId(savedControl.getId());
                uploadDao.create(controlFileupload);
                Log.d(TAG, "imageupload saved " + controlFileupload.getId());
            }

            // try to sync it right here
            SyncHelper.syncWithoutUI(getApplicationContext(), SyncFactory.SyncMode.UPLOAD_ONLY);
        } catch (SQLException e) {
            Log.e(TAG, "error saving image uploads", e);
            Toast.makeText(this, R.string.message_error_image_uploads_not_saved, Toast.LENGTH_LONG).show();
        }

        // next or dashboard
        redirectToNextOrDashboard();

    }

    /**
     * The head of the queue is opened next and the rest is passed along as a fresh ArrayList
     * rather than the subList view. For example, [7, 9, 12] opens task 7 with [9, 12] still
     * queued, and an empty queue returns to the dashboard.
     */
    private void redirectToNextOrDashboard() {
        if (getFurtherTaskIds().isEmpty()) {
            TaskRedirectHelper.redirectToDashboard(this);
        } else {
            TaskRedirectHelper.redirectToHandleTask(
                    this,
                    getFurtherTaskIds().get(0),
                    new ArrayList<>(getFurtherTaskIds().subList(1, getFurtherTaskIds().size()))
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_control, menu);
        takePhoto = menu.findItem(R.id.action_capturephoto);
        updateMenuIfPossible();
        return true;
    }

    /**
     * Runs from both onCreate and onCreateOptionsMenu, and acts only once both the menu item and
     * the task exist. The photo action is visible only for tasks that allow image upload.
     */
    private void updateMenuIfPossible() {
        if (getTakePhoto() != null && getTask() != null) {
            getTakePhoto().setVisible(getTask().isWithImageUpload());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1: photo taken
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ControlFileupload controlFileupload = new ControlFileupload();
            controlFileupload.setRelativePath(getCurrentImageUpload());
            getImageUploads().add(controlFileupload);
            // refresh image upload container
            refreshImageUploads(imageUploadContainer, textHeadlineImageUpload, imageUploads);
        }
    }

    /**
     * Both buttons are always shown or hidden together, based on the subclass's isInputComplete.
     */
    void updateSaveButtons() {
        if (isInputComplete()) {
            getButtonSave().show();
            getButtonSavePartially().show();
        } else {
            getButtonSave().hide();
            getButtonSavePartially().hide();
        }
    }

    /**
     * returns true if all required inputs have values, mostly in conjunction with {@link #updateSaveButtons}
     */
    protected abstract boolean isInputComplete();

    /**
     * save the control, may throw {@link RuntimeException} if called in an invalid state
     * implementations should call {@link #applyValues}, eg.
     * <p>
     * ControlDecision decision = applyValues(new ControlDecision());
     * decision.setYesChosen(yesSelected);
     */
    protected abstract C save() throws SQLException;

    /**
     * save the control in a partially done state, may throw {@link RuntimeException} if called in an invalid state
     */
    protected abstract C savePartially() throws SQLException;

    /**
     * Supplies the rating string that applyValues writes into every control.
     */
    protected abstract Rating getRating();

    <S extends Control> S applyValues(S control) {
        // all controls use the same set of values, put them here
        control.setRating(getRating().toString());
        // The completion time is the current moment, converted to java.sql.Date for storage.
        control.setCompleted(new java.sql.Date(new Date().getTime()));
        control.setTaskId(getTask().getId());
        // The control reuses the task's id as its own id, so each stored control is keyed by the
        // task it belongs to.
        control.setId(getTask().getId());
        if (getTask().isWithFreetextInput()) {
            control.setText(((EditText) findViewById(getFreetextViewId())).getText().toString());
        }
        control.setUserId(StorageUtil.with(this).getString(StorageUtil.Preference.USER_ID));
        control.setUserName(StorageUtil.with(this).getString(StorageUtil.Preference.USER_NAME));
        // The identity starts as null and is set only when the stored preference parses to
        // something other than -1. The preference is read through ContextHolder's context rather
        // than this activity.
        control.setIdentityId(null);
        Long identityId = Long.valueOf(
                StorageUtil.with(ContextHolder.getContext()).
                        getString(StorageUtil.Preference.IDENTITY_ID)
        );
        if (identityId != -1) {
            control.setIdentityId(identityId);
        }
        return control;
    }

    T getTask() {
        return task;
    }

    /**
     * An unknown MIME type, a missing file or the absence of any viewer app each end in a toast
     * instead of opening the file.
     */
    private void openFile(File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);


        // The extension is looked up from the file name with its first character removed.
        String extension = extractEnding(file.getName().substring(1));
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!file.exists()) {
            Toast.makeText(ControlActivity.this, String.format(getResources().getString(R.string.cannot_find_file), file.getName()), Toast.LENGTH_LONG).show();
            return;
        }
        if (mimeType == null) {
            Toast.makeText(ControlActivity.this, String.format(getResources().getString(R.string.cannot_open_file), file.getName()), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ControlActivity.this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * extracts the extension of a conventional Url string
     */
    private String extractEnding(String urlString) {
        // Drops any query part, takes the text after the last dot, and cuts it at the first '%' or
        // '/'. For example, "report.PDF?x=1" gives "pdf" and "photo.JPG%20copy" gives "jpg". A
        // name with no dot gives null.
        if (urlString.contains("?")) {
            urlString = urlString.substring(0, urlString.indexOf("?"));
        }

        if (urlString.lastIndexOf(".") == -1) {
            return null;
        } else {
            String extension = urlString.substring(urlString.lastIndexOf(".") + 1);
            if (extension.contains("%")) {
                extension = extension.substring(0, extension.indexOf("%"));
            }
            if (extension.contains("/")) {
                extension = extension.substring(0, extension.indexOf("/"));
            }
            return extension.toLowerCase();

        }
    }

    MenuItem getTakePhoto() {
        return takePhoto;
    }

    /**
     * Created lazily so onActivityResult and the save methods never see null.
     */
    List<UploadFile> getImageUploads() {
        if (imageUploads == null) {
            imageUploads = new ArrayList<>();
        }
        return imageUploads;
    }

    private FloatingActionButton getButtonSave() {
        return buttonSave;
    }

    private FloatingActionButton getButtonSavePartially() {
        return buttonSavePartially;
    }

    void setFurtherTaskIds(ArrayList<Long> furtherTaskIds) {
        this.furtherTaskIds = furtherTaskIds;
    }

    /**
     * A null queue becomes an immutable empty list. It is only read afterwards, so the redirect
     * goes to the dashboard.
     */
    List<Long> getFurtherTaskIds() {
        if (furtherTaskIds == null) {
            furtherTaskIds = Collections.emptyList();
        }
        return furtherTaskIds;
    }

    /**
     * Posts the toast to the main looper so callers on any thread can use it; a null context shows
     * nothing.
     */
    public static void successToast(Context context) {
        if (context != null) {
            final String errmsg = context.getResources().getString(R.string.success_control);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


}
