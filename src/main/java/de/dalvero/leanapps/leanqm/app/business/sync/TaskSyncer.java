/*
 * Fetches the tasks due within the next eight days for the selected affiliate from the REST
 * service and mirrors them into the local ORMLite database, reporting progress through a
 * SyncCallback. start computes the due cutoff and enqueues the request with this object as the
 * Retrofit callback. onResponse passes the body to a background HeavyLoadHandler that runs
 * updateTasks. updateTasks writes each server task through updateTask and applyValues into its
 * type-specific table, then removes templates and files that no remaining task uses. The caller
 * hears syncStarted, then elementProcessed once per task, then syncSucceeded or syncFailed.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Affiliate;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Control;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Controlpoint;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Fileupload;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Rating;
import de.dalvero.leanapps.leanqm.app.data.local.domain.SelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Task;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskSelection;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Tasktemplate;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;
import de.dalvero.leanapps.leanqm.app.data.local.manager.TaskManager;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmSelectableItem;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmTask;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmTasktemplate;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmTasktemplateFileupload;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds only the context and callback of a single sync run; a new instance is created by with for
 * each run and serves as the Retrofit callback for its own request.
 */
class TaskSyncer implements Callback<List<LeanQmTask>> {

    private static final String TAG = TaskSyncer.class.getCanonicalName();
    /**
     * Days added to today's midnight to form the latest due date requested from the server.
     */
    private static final int SYNC_TASKS_IN_FUTURE = 8;
    /**
     * Pattern has no zone part, so the string is in the device's default time zone, as set in
     * start.
     */
    private static final String ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private final Context context;
    private final SyncCallback callback;

    private TaskSyncer(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static TaskSyncer with(Context context, SyncCallback callback) {
        return new TaskSyncer(context, callback);
    }

    /**
     * Builds the due cutoff and enqueues the request; its outcome arrives asynchronously in
     * onResponse or onFailure. Example: at 14:30 on 10 March the calendar is set to 10 March
     * 00:00:00, plus 8 days gives 18 March 00:00:00, formatted with the time part "T00:00:00".
     * Leftover milliseconds are not cleared but the pattern drops them.
     */
    public void start() {
        Log.d(TAG, "start syncing tasks");

        Calendar myCal = Calendar.getInstance();
        myCal.set(myCal.get(Calendar.YEAR), myCal.get(Calendar.MONTH), myCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        myCal.add(Calendar.DAY_OF_YEAR, SYNC_TASKS_IN_FUTURE);
        final Date max = myCal.getTime();
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_TIME, Locale.GERMAN);
        format.setTimeZone(TimeZone.getDefault());
        String maxDueString = format.format(max);
        try {
            // A missing or non-numeric preference makes Long.valueOf throw NumberFormatException,
            // which the RuntimeException handler below reports as syncFailed.
            final String affiliateIdString = StorageUtil.with(getContext()).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID);
            Long affiliateId = Long.valueOf(affiliateIdString);
            // The stored value -1 stands for no affiliate chosen and is reported as a failure
            // before any request is made.
            if (affiliateId == -1L) {
                affiliateId = null;
            }
            if (affiliateId == null) {
                getCallback().syncFailed("Einsatzort nicht gesetzt");
                return;
            }
            // The first query argument is passed as null; only the due cutoff and affiliate filter
            // the request.
            RestServiceFactory.with(getContext()).createDataservice().tasks(null, maxDueString, affiliateId).enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            getCallback().syncFailed(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call<List<LeanQmTask>> call, final Response<List<LeanQmTask>> response) {
        // Runs once per enqueued request; a non-2xx status goes straight to syncFailed with the
        // HTTP code and message.
        Log.d(TAG, "service responded with status " + response.code());
        if (response.isSuccessful()) {
            final List<LeanQmTask> tasks = response.body();
            if (tasks != null) {
                // Database work runs off the calling thread. syncSucceeded is reported from there
                // once everything is stored; an SQLException is reported as syncFailed.
                new HeavyLoadHandler() {
                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            updateTasks(tasks);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // syncSucceeded is the last statement of updateTasks, so after an
                            // SQLException the caller receives only this failure.
                            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
                        }
                        // The returned string is only a marker; results travel through the
                        // callback.
                        return "LongOperation Sync Done";
                    }
                }.execute();
            }
            // Called on the responding thread right after the background work is queued, so it may
            // arrive after updates have begun. With a null body only this call is made.
            getCallback().syncStarted();
        } else {
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_http, response.code(), response.message()));
        }
    }

    /**
     * Steps must run in order: clear or keep local tasks, write each server task, then prune
     * templates that lost all tasks, since pruning reads the tasks written just before.
     */
    private void updateTasks(List<LeanQmTask> tasks) throws SQLException {
        final TaskManager taskManager = ManagerFactory.getTaskManager(getContext());
        // Tasks are replaced by the server's only while no done control waits for upload; else the
        // known tasks are updated below and keep their completed flag.
        boolean doneControlPending = false;
        for (Control control : new ControlManager(getContext()).getAll()) {
            // A control counts as done when isPartiallyDone is false; one done control is enough
            // to keep the known tasks. Example: controls partially done, done give true, so
            // deleteAll is skipped.
            doneControlPending |= !control.isPartiallyDone();
        }
        if (!doneControlPending) {
            taskManager.deleteAll();
        }
        // Runs in both branches, before any server task is written.
        taskManager.deleteUnfinishedAndOutdatedTasks();
        Log.d(TAG, "updating " + tasks.size() + " tasks");
        for (LeanQmTask leanQmTask : tasks) {
            // The type is mapped before either branch, so an unknown template type throws
            // IllegalStateException and stops the whole loop. Known tasks go through
            // resetOrUpdateTaskOutdated, which also clears their outdated flag.
            if (taskManager.getById(leanQmTask.getId()) == null) {
                final Class<? extends Task> taskClass = getClassByType(leanQmTask.getTaskScheduling().getTasktemplate().getType());
                updateTask(leanQmTask, taskClass);
            } else {
                final Class<? extends Task> taskClass = getClassByType(leanQmTask.getTaskScheduling().getTasktemplate().getType());
                resetOrUpdateTaskOutdated(leanQmTask, taskClass);
            }
            // Reported once per server task after it has been stored.
            getCallback().elementProcessed();
        }

        // Collects the templates still referenced by stored tasks; the contains check keeps each
        // one once.
        List<Tasktemplate> usedTasktemplates = new ArrayList<>();
        for (Task task : taskManager.getAll()) {
            if (!usedTasktemplates.contains(task.getTasktemplate())) {
                usedTasktemplates.add(task.getTasktemplate());
            }
        }
        Dao tasktemplateDao = DaoManager.createDao(InitActivity.getConnectionSource(), Tasktemplate.class);
        Dao fileuploadDao = DaoManager.createDao(InitActivity.getConnectionSource(), Fileupload.class);
        final List<Tasktemplate> tasktemplates = tasktemplateDao.queryForAll();
        for (Tasktemplate tasktemplate : tasktemplates) {
            // For an unused template each stored file is deleted from disk, and its row is removed
            // whether or not the file delete succeeded; the template row goes last.
            if (!usedTasktemplates.contains(tasktemplate)) {
                final List<Fileupload> fileuploads = fileuploadDao.queryForEq("tasktemplate_id", tasktemplate.getId());
                for (Fileupload fileupload : fileuploads) {
                    if (new File(fileupload.getSavePath()).delete()) {
                        Log.d(TAG, fileupload.getName() + " was successfully deleted");
                    } else {
                        Log.e(TAG, "failed to delete " + fileupload.getName());
                    }
                    fileuploadDao.delete(fileupload);
                }
                tasktemplateDao.delete(tasktemplate);
                Log.d(TAG, "tasktemplate with  id " + tasktemplate.getId() + " was successfully deleted");
            }
        }

        // Reached only when every step above completed without an exception.
        getCallback().syncSucceeded();
    }

    /**
     * Writes the task first, then reloads it by id and stores it again with outdated set to false.
     */
    private <T extends Task> void resetOrUpdateTaskOutdated(LeanQmTask leanQmTask, Class<T> taskClass) throws SQLException {
        updateTask(leanQmTask, taskClass);
        final Dao<T, Long> taskDao = DaoManager.createDao(InitActivity.getConnectionSource(), taskClass);
        final T local = taskDao.queryForId(leanQmTask.getId());
        if (local != null) {
            local.setOutdated(false);
            taskDao.createOrUpdate(local);
        }
    }

    /**
     * An existing row is loaded so fields that applyValues does not set keep their stored values;
     * otherwise a fresh instance gets the server id. createOrUpdate then inserts or updates by
     * that id.
     */
    private <T extends Task> void updateTask(LeanQmTask leanQmTask, Class<T> clazz) throws SQLException {
        Log.d(TAG, "update single task with id " + leanQmTask.getId());
        final Dao<T, Long> taskDao = DaoManager.createDao(InitActivity.getConnectionSource(), clazz);
        T instance;
        if (taskDao.idExists(leanQmTask.getId())) {
            instance = taskDao.queryForId(leanQmTask.getId());
        } else {
            instance = getInstanceByClass(clazz);
            instance.setId(leanQmTask.getId());
        }
        applyValues(instance, leanQmTask);
        taskDao.createOrUpdate(instance);
        Log.d(TAG, "task with id " + instance.getId() + " processed successfully");
    }

    // maps the task type sent by the server to the local task class
    private Class<? extends Task> getClassByType(String type) {
        // Both radio and checkboxes map to TaskSelection; applyValues tells them apart through the
        // multiselect flag. A null type makes the String switch throw NullPointerException.
        switch (type) {
            case "radio":
            case "checkboxes":
                return TaskSelection.class;
            case "decision":
                return TaskDecision.class;
            case "measuring":
                return TaskMeasuring.class;
            default:
                throw new IllegalStateException("invalid type passed");
        }
    }

    /**
     * Needs an accessible no-argument constructor; reflection failures are rethrown unchecked.
     */
    private <T extends Task> T getInstanceByClass(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Local affiliate and controlpoint rows are looked up by the server ids; if none exists
     * queryForId returns null and the task holds no reference.
     */
    private <T extends Task> void applyValues(T instance, LeanQmTask leanQmTask) throws SQLException {
        final Dao<Affiliate, Long> affiliateDao = DaoManager.createDao(InitActivity.getConnectionSource(), Affiliate.class);
        final Dao<Controlpoint, Long> controlpointDao = DaoManager.createDao(InitActivity.getConnectionSource(), Controlpoint.class);
        final Dao<Tasktemplate, Long> tasktemplateDao = DaoManager.createDao(InitActivity.getConnectionSource(), Tasktemplate.class);
        final Dao<Fileupload, Long> fileuploadDao = DaoManager.createDao(InitActivity.getConnectionSource(), Fileupload.class);
        instance.setWithImageUpload(leanQmTask.getTaskScheduling().getTasktemplate().isImageUploadPossible());
        instance.setName(leanQmTask.getTaskScheduling().getTasktemplate().getName());
        instance.setAffiliate(affiliateDao.queryForId(leanQmTask.getAffiliate().getId()));
        instance.setControlpoint(controlpointDao.queryForId(leanQmTask.getControlpoint().getId()));
        // RestServiceFactory's adapter has already turned the Unix seconds into milliseconds.
        instance.setDue(new java.sql.Date(leanQmTask.getDue().getTime()));
        instance.setWithFreetextInput(leanQmTask.getTaskScheduling().getTasktemplate().isFreetextInputPossible());
        instance.setCycleText(leanQmTask.getTaskScheduling().getCycleText());
        instance.setSchedulingId(leanQmTask.getTaskScheduling().getId());
        // A template built from just the server id is upserted so the task's foreign key points to
        // an existing row.
        final Tasktemplate tasktemplate = new Tasktemplate(leanQmTask.getTaskScheduling().getTasktemplate().getId());
        tasktemplateDao.createOrUpdate(tasktemplate);
        instance.setTasktemplate(tasktemplate);
        instance.setDoableBefore(leanQmTask.getDoableBefore());

        // Reconciles stored uploads for this template with the server's list. Example: server
        // lists 5 and 7; local rows are 5 with its file missing and 9. Row 5 is deleted so it can
        // be fetched again, and row 9 loses both file and row.
        List<Fileupload> fromInternalStorage = fileuploadDao.queryForEq("tasktemplate_id", tasktemplate.getId());
        for (Fileupload fileupload : fromInternalStorage) {
            if (tasktemplateHasFileupload(leanQmTask.getTaskScheduling().getTasktemplate(), fileupload)) {
                if (!new File(fileupload.getSavePath()).exists()) {
                    fileuploadDao.delete(fileupload);
                    Log.d(TAG, fileupload.getName() + " was not found and will be downloaded again");
                }
            } else {
                if (new File(fileupload.getSavePath()).delete()) {
                    Log.d(TAG, fileupload.getName() + " was removed successfully");
                }
                fileuploadDao.delete(fileupload);
            }
        }

        // A download is requested for every upload the server lists, including ones already on
        // disk, with the name "/" plus the upload id.
        for (LeanQmTasktemplateFileupload leanQmTasktemplateFileupload : leanQmTask.getTaskScheduling().getTasktemplate().getFileuploads()) {
            FileDownloader.with(getContext()).download(leanQmTasktemplateFileupload, "/" + leanQmTasktemplateFileupload.getId(), tasktemplate);
        }
        // Type-specific values follow; rating ids are parsed by getRatingFromString, which throws
        // for null or unknown values.
        if (instance instanceof TaskDecision) {
            final TaskDecision taskDecision = (TaskDecision) instance;
            taskDecision.setNoRating(getRatingFromString(leanQmTask.getTaskScheduling().getTasktemplate().getNoRatingId()));
            taskDecision.setYesRating(getRatingFromString(leanQmTask.getTaskScheduling().getTasktemplate().getYesRatingId()));
        } else if (instance instanceof TaskSelection) {
            if (tasktemplate.getSelectableItems() == null) {
                // ensure the foreign collection exists before items are added
                tasktemplateDao.assignEmptyForeignCollection(tasktemplate, "selectableItems");
            }
            ((TaskSelection) instance).setMultiselect(leanQmTask.getTaskScheduling().getTasktemplate().getType().equals("checkboxes"));
            // Only when the server sends items: all stored items of this template are deleted and
            // then recreated. Example: stored 1, 2, 3 and server sends 2, 4 leaves exactly 2 and
            // 4.
            if (leanQmTask.getTaskScheduling().getTasktemplate().getSelectableItems() != null) {
                final Dao<SelectableItem, ?> selectableItemDao = DaoManager.createDao(InitActivity.getConnectionSource(),
                        SelectableItem.class);
                final QueryBuilder<SelectableItem, ?> queryBuilder = selectableItemDao.queryBuilder();
                queryBuilder.where().eq("tasktemplate_id", tasktemplate.getId());
                selectableItemDao.delete(queryBuilder.query());
                for (LeanQmSelectableItem leanQmSelectableItem : leanQmTask.getTaskScheduling().getTasktemplate().getSelectableItems()) {
                    SelectableItem selectableItem = new SelectableItem();
                    selectableItem.setId(leanQmSelectableItem.getId());
                    selectableItem.setRating(getRatingFromString(leanQmSelectableItem.getRatingId()));
                    selectableItem.setText(leanQmSelectableItem.getText());
                    // The item is added to the template's in-memory collection as well as written
                    // through its DAO.
                    instance.getTasktemplate().getSelectableItems().add(selectableItem);
                    selectableItemDao.createOrUpdate(selectableItem);
                }
            }
        } else if (instance instanceof TaskMeasuring) {
            final TaskMeasuring taskMeasuring = (TaskMeasuring) instance;
            taskMeasuring.setMaximumOptimal(leanQmTask.getTaskScheduling().getTasktemplate().getMaximumOptimal());
            taskMeasuring.setMinimumOptimal(leanQmTask.getTaskScheduling().getTasktemplate().getMinimumOptimal());
            taskMeasuring.setMaximumAbsolute(leanQmTask.getTaskScheduling().getTasktemplate().getMaximumAbsolute());
            taskMeasuring.setMinimumAbsolute(leanQmTask.getTaskScheduling().getTasktemplate().getMinimumAbsolute());
            // Without a unit from the server the instance keeps whatever unit it already had.
            if (leanQmTask.getTaskScheduling().getTasktemplate().getUnit() != null) {
                taskMeasuring.setUnit(leanQmTask.getTaskScheduling().getTasktemplate().getUnit().getType());
            }
        } else {
            throw new RuntimeException("unexpected task type");
        }
    }

    private boolean tasktemplateHasFileupload(LeanQmTasktemplate leanQmTasktemplate, Fileupload fileupload) {
        for (LeanQmTasktemplateFileupload leanQmFileupload : leanQmTasktemplate.getFileuploads()) {
            // Returns true at the first matching id; an empty server list yields false, so the
            // stored upload is removed.
            if (leanQmFileupload.getId() == fileupload.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts exactly three rating strings; null throws NullPointerException and any other value
     * RuntimeException, both aborting the current update.
     */
    private Rating getRatingFromString(String ratingAsString) {

        switch (Objects.requireNonNull(ratingAsString)) {
            case "rating.green":
                return Rating.GREEN;
            case "rating.yellow":
                return Rating.YELLOW;
            case "rating.red":
                return Rating.RED;
            default:
                throw new RuntimeException("invalid ratingId: " + ratingAsString);
        }
    }

    @Override
    public void onFailure(Call<List<LeanQmTask>> call, Throwable t) {
        Log.e(TAG, "service call failed", t);
        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
    }

    private Context getContext() {
        return this.context;
    }

    private SyncCallback getCallback() {
        return callback;
    }

}
