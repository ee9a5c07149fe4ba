/*
 * Reads, creates and removes tasks that live in three separate tables, one per subtype (decision,
 * selection, measuring), each reached through its own ORMLite DAO. Most read methods build the
 * same query once per table and append the results in a fixed order, so callers get one mixed Task
 * list. The filtered queries match only rows whose affiliate_id equals the filter stored in
 * preferences and that are neither completed nor outdated. Outdated flags come from
 * deleteUnfinishedAndOutdatedTasks, which marks older tasks of each scheduling and then deletes
 * every flagged row; the "today and later" listing runs it first.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.data.local.domain.Controlpoint;
import de.dalvero.leanapps.leanqm.app.data.local.domain.SelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Task;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.domain.TaskSelection;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

public class TaskManager extends Manager<Task> {

    public TaskManager(final Context context) {
        super(context);
    }


    /**
     * Picks the DAO from the runtime subtype, since each subtype has its own table.
     * createIfNotExists inserts only when no row with the task's id exists, and each successful
     * branch returns. A logged SQLException falls through to the IllegalStateException, as does a
     * Task that is none of the three subtypes.
     */
    public void createTaskIfNotExists(Task task) {
        try {
            if (task instanceof TaskSelection) {

                Dao<TaskSelection, Long> taskDao = DaoManager.createDao(InitActivity.getConnectionSource(), TaskSelection.class);
                taskDao.createIfNotExists((TaskSelection) task);
                return;

            } else if (task instanceof TaskDecision) {

                Dao<TaskDecision, Long> taskDao = DaoManager.createDao(InitActivity.getConnectionSource(), TaskDecision.class);
                taskDao.createIfNotExists((TaskDecision) task);
                return;

            } else if (task instanceof TaskMeasuring) {

                Dao<TaskMeasuring, Long> taskDao = DaoManager.createDao(InitActivity.getConnectionSource(), TaskMeasuring.class);
                taskDao.createIfNotExists((TaskMeasuring) task);
                return;

            }
        } catch (SQLException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage());
        }
        throw new IllegalStateException("invalid type passed");
    }


    private <T extends Task> void createTaskIfNotExists(T task, Class<T> taskClass) {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao<T, Long> dao = DaoManager.createDao(connectionSource, taskClass);
            dao.createIfNotExists(task);

        } catch (SQLException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage());
        } finally {
            connectionSource.closeQuietly();
        }

        createTaskIfNotExists(task, taskClass);
    }

    /**
     * Returns every task whose completed flag is false, with no filter on affiliate, due date or
     * outdated flag. Decisions come first, then selections, then measurings.
     */
    public List<Task> getAll() throws SQLException {

        List<Task> tasks;
        ConnectionSource connectionSource = buildConnectionSource();

        Dao<TaskDecision, Long> daoDecision = DaoManager.createDao(connectionSource, TaskDecision.class);
        Dao<TaskSelection, Long> daoSelection = DaoManager.createDao(connectionSource, TaskSelection.class);
        Dao<TaskMeasuring, Long> daoMeasuring = DaoManager.createDao(connectionSource, TaskMeasuring.class);

        tasks = new ArrayList<>();

        tasks.addAll(daoDecision.queryForEq("completed", false));
        tasks.addAll(daoSelection.queryForEq("completed", false));
        tasks.addAll(daoMeasuring.queryForEq("completed", false));

        connectionSource.closeQuietly();

        return tasks;
    }


    /**
     * Places no condition on the due column itself. Past tasks drop out only because the cleanup
     * call below marks and deletes them, so that call must stay ahead of the queries.
     */
    public List<Task> getDueTodayAndLaterFilteredByAffiliate() throws SQLException {
        deleteUnfinishedAndOutdatedTasks();
        ConnectionSource connectionSource = buildConnectionSource();

        Dao<TaskDecision, Long> daoDecision = DaoManager.createDao(connectionSource, TaskDecision.class);
        Dao<TaskSelection, Long> daoSelection = DaoManager.createDao(connectionSource, TaskSelection.class);
        Dao<TaskMeasuring, Long> daoMeasuring = DaoManager.createDao(connectionSource, TaskMeasuring.class);

        QueryBuilder<TaskDecision, Long> quereBuilderDecision = daoDecision.queryBuilder();
        applyGetDueTodayAndLaterFilterParams(quereBuilderDecision);
        QueryBuilder<TaskSelection, Long> quereBuilderSelection = daoSelection.queryBuilder();
        applyGetDueTodayAndLaterFilterParams(quereBuilderSelection);
        QueryBuilder<TaskMeasuring, Long> quereBuilderMeasuring = daoMeasuring.queryBuilder();
        applyGetDueTodayAndLaterFilterParams(quereBuilderMeasuring);


        List<Task> tasks = new ArrayList<>();
        tasks.addAll(daoDecision.query(quereBuilderDecision.prepare()));
        tasks.addAll(daoSelection.query(quereBuilderSelection.prepare()));
        tasks.addAll(daoMeasuring.query(quereBuilderMeasuring.prepare()));

        connectionSource.closeQuietly();

        return tasks;
    }


    /**
     * Like the filtered listing, but limited to tasks due within the current local day and ordered
     * by controlpoint, then due, then name within each table.
     */
    public List<Task> getDueToday() throws SQLException {
        // The Calendar results are wrapped as java.sql.Date from their millisecond values, so the
        // time of day is kept in the query arguments.
        Date startOfToday = new Date(getStartOfDay().getTime());
        Date endOfToday = new Date(getEndOfDay().getTime());
        ConnectionSource connectionSource = buildConnectionSource();

        Dao<TaskDecision, Long> daoDecision = DaoManager.createDao(connectionSource, TaskDecision.class);
        Dao<TaskSelection, Long> daoSelection = DaoManager.createDao(connectionSource, TaskSelection.class);
        Dao<TaskMeasuring, Long> daoMeasuring = DaoManager.createDao(connectionSource, TaskMeasuring.class);

        QueryBuilder<TaskDecision, Long> quereBuilderDecision = daoDecision.queryBuilder();
        applyGetDueTodayAFilterParams(quereBuilderDecision, startOfToday, endOfToday);
        QueryBuilder<TaskSelection, Long> quereBuilderSelection = daoSelection.queryBuilder();
        applyGetDueTodayAFilterParams(quereBuilderSelection, startOfToday, endOfToday);
        QueryBuilder<TaskMeasuring, Long> quereBuilderMeasuring = daoMeasuring.queryBuilder();
        applyGetDueTodayAFilterParams(quereBuilderMeasuring, startOfToday, endOfToday);

        List<Task> tasks = new ArrayList<>();
        tasks.addAll(daoDecision.query(quereBuilderDecision.prepare()));
        tasks.addAll(daoSelection.query(quereBuilderSelection.prepare()));
        tasks.addAll(daoMeasuring.query(quereBuilderMeasuring.prepare()));

        connectionSource.closeQuietly();

        return tasks;
    }

    /**
     * Midnight at the start of today in the device's default time zone, with milliseconds cleared
     * so the lower bound is exact.
     */
    private java.util.Date getStartOfDay() {
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * Last millisecond of today, 23:59:59.999, so a task due at any moment of the day falls inside
     * the range.
     */
    private java.util.Date getEndOfDay() {
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(endOfDay.get(Calendar.YEAR), endOfDay.get(Calendar.MONTH), endOfDay.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        endOfDay.set(Calendar.MILLISECOND, 999);
        return endOfDay.getTime();
    }

    /**
     * SQL BETWEEN includes both ends, so tasks due exactly at 00:00:00.000 or 23:59:59.999 are
     * matched. The ordering groups tasks by controlpoint, but only within each table, because the
     * three result lists are appended one after another.
     */
    private <T> void applyGetDueTodayAFilterParams(QueryBuilder<T, Long> qb, Date startOfToday, Date endOfToday) throws SQLException {
        qb
                .orderBy("controlpoint_id", true)
                .orderBy("due", true)
                .orderBy("name", true)
                .where()
                .between("due", startOfToday, endOfToday)
                .and()
                .eq("completed", false)
                .and()
                .eq("outdated", false)
                .and()
                .eq("affiliate_id", getFilterAffiliateId());
    }

    /**
     * Reads the affiliate filter from preferences each time it is applied, so one listing reads it
     * three times.
     */
    private <T> void applyGetDueTodayAndLaterFilterParams(QueryBuilder<T, Long> qb) throws SQLException {
        qb
                .orderBy("due", true)
                .orderBy("name", true)
                .where()
                .eq("completed", false)
                .and()
                .eq("outdated", false)
                .and()
                .eq("affiliate_id", getFilterAffiliateId());
    }

    /**
     * Empties all three task tables. Decision and measuring rows are deleted in bulk, while
     * selection tasks are handled one at a time so their template's selectable items can be
     * removed first.
     */
    public void deleteAll() throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();

        Dao<TaskDecision, Long> daoDecision = DaoManager.createDao(connectionSource, TaskDecision.class);
        Dao<TaskSelection, Long> daoSelection = DaoManager.createDao(connectionSource, TaskSelection.class);
        Dao<TaskMeasuring, Long> daoMeasuring = DaoManager.createDao(connectionSource, TaskMeasuring.class);
        Dao<SelectableItem, Long> daoSelectableItem = DaoManager.createDao(connectionSource, SelectableItem.class);

        daoDecision.delete(daoDecision.queryForAll());
        daoMeasuring.delete(daoMeasuring.queryForAll());
        for (TaskSelection task :
                daoSelection.queryForAll()) {
            // A template with a null or empty item list is skipped, because only the task row
            // itself needs deleting then.
            if (task.getTasktemplate().getSelectableItems() != null && !task.getTasktemplate().getSelectableItems().isEmpty()) {
                daoSelectableItem.delete(task.getTasktemplate().getSelectableItems());
            }
            daoSelection.delete(task);
        }
        connectionSource.closeQuietly();
    }

    /**
     * Phase one collects every scheduling id and, for each one, marks the older tasks outdated.
     * Phase two deletes every row whose outdated flag is set, including rows flagged by earlier
     * runs.
     */
    public void deleteUnfinishedAndOutdatedTasks() throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();

        Dao<TaskDecision, Long> daoDecision = DaoManager.createDao(connectionSource, TaskDecision.class);
        Dao<TaskSelection, Long> daoSelection = DaoManager.createDao(connectionSource, TaskSelection.class);
        Dao<TaskMeasuring, Long> daoMeasuring = DaoManager.createDao(connectionSource, TaskMeasuring.class);
        Dao<SelectableItem, Long> daoSelectableItem = DaoManager.createDao(connectionSource, SelectableItem.class);

        Calendar c = new GregorianCalendar();

        // Captured once so that every scheduling is compared against the same instant.
        Date currentDateTime = new Date(c.getTime().getTime());

        QueryBuilder<TaskDecision, Long> schedulingQueryBuilderDecision = daoDecision.queryBuilder();
        QueryBuilder<TaskSelection, Long> schedulingQueryBuilderSelection = daoSelection.queryBuilder();
        QueryBuilder<TaskMeasuring, Long> schedulingQueryBuilderMeasuring = daoMeasuring.queryBuilder();


        // The set merges ids across all three tables. For example, two decision tasks and one
        // measuring task with scheduling id 7 yield a single 7, so each scheduling is processed
        // once.
        HashSet<Long> schedulingIds = new HashSet<>();
        List<TaskDecision> decisions = daoDecision.queryForAll();
        List<TaskSelection> selections = daoSelection.queryForAll();
        List<TaskMeasuring> measurings = daoMeasuring.queryForAll();

        addSchedulingIdsFromDecisionTaskToSet(decisions, schedulingIds);
        addSchedulingIdsFromSelectionTaskToSet(selections, schedulingIds);
        addSchedulingIdsFromMeasuringTaskToSet(measurings, schedulingIds);

        // Each table is queried and passed to setOutdated separately, newest due first. The rule
        // that keeps the latest past-due task therefore applies within each table, not across the
        // three tables of one scheduling.
        for (long schedulingId :
                schedulingIds) {
            List<TaskDecision> schedulingDecision = schedulingQueryBuilderDecision
                    .orderBy("due", false)
                    .where()
                    .eq("task_scheduling_id", schedulingId)
                    .query();
            List<TaskSelection> schedulingSelection = schedulingQueryBuilderSelection
                    .orderBy("due", false)
                    .where()
                    .eq("task_scheduling_id", schedulingId)
                    .query();
            List<TaskMeasuring> schedulingMeasuring = schedulingQueryBuilderMeasuring
                    .orderBy("due", false)
                    .where()
                    .eq("task_scheduling_id", schedulingId)
                    .query();

            setOutdated(daoDecision, schedulingDecision, currentDateTime);
            setOutdated(daoSelection, schedulingSelection, currentDateTime);
            setOutdated(daoMeasuring, schedulingMeasuring, currentDateTime);
        }


        // Built after the marking loop so the deletions below see the flags just written.
        QueryBuilder<TaskDecision, Long> outdatedQueryBuilderDecision = daoDecision.queryBuilder();
        outdatedQueryBuilderDecision.where().eq("outdated", true);
        QueryBuilder<TaskSelection, Long> outdatedQueryBuilderSelection = daoSelection.queryBuilder();
        outdatedQueryBuilderSelection.where().eq("outdated", true);
        QueryBuilder<TaskMeasuring, Long> outdatedQueryBuilderMeasuring = daoMeasuring.queryBuilder();
        outdatedQueryBuilderMeasuring.where().eq("outdated", true);


        daoDecision.delete(outdatedQueryBuilderDecision.query());
        daoMeasuring.delete(outdatedQueryBuilderMeasuring.query());

        // Selection tasks are deleted one by one, removing their template's selectable items
        // first, in the same way as deleteAll.
        List<TaskSelection> selectionTasks = outdatedQueryBuilderSelection.query();
        for (TaskSelection task :
                selectionTasks) {
            if (task.getTasktemplate().getSelectableItems() != null && !task.getTasktemplate().getSelectableItems().isEmpty()) {
                daoSelectableItem.delete(task.getTasktemplate().getSelectableItems());
            }
            daoSelection.delete(task);
        }

        connectionSource.closeQuietly();
    }


    /**
     * Boxes each task's scheduling id into the shared set. The three helpers differ only in the
     * element type of the list they read.
     */
    private void addSchedulingIdsFromDecisionTaskToSet(List<TaskDecision> decisions, HashSet<Long> schedulingIds) {
        for (TaskDecision task : decisions) {
            schedulingIds.add(task.getSchedulingId());
        }
    }

    private void addSchedulingIdsFromSelectionTaskToSet(List<TaskSelection> selections, HashSet<Long> schedulingIds) {
        for (TaskSelection task : selections) {
            schedulingIds.add(task.getSchedulingId());
        }
    }

    private void addSchedulingIdsFromMeasuringTaskToSet(List<TaskMeasuring> measurings, HashSet<Long> schedulingIds) {
        for (TaskMeasuring task : measurings) {
            schedulingIds.add(task.getSchedulingId());
        }
    }

    // Tasks come sorted by due date descending; every task after the first one due before fromDate is marked outdated.
    private <T extends Task> void setOutdated(Dao<T, Long> dao, List<T> tasks, Date fromDate) {
        // Trace with "now" as fromDate and tasks due tomorrow, yesterday and two days ago.
        // Tomorrow is not before now, so the flag stays false. Yesterday is before now and sets
        // the flag, but it was checked first, so yesterday's task is not marked. Two days ago is
        // marked outdated and updated. An update failure is printed and the loop goes on.
        boolean nextTasks = false;

        for (T task : tasks) {
            if (nextTasks) {
                task.setOutdated(true);
                try {
                    dao.update(task);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (task.getDue().before(fromDate)) {
                nextTasks = true;
            }
        }
    }

    /**
     * Looks up the same id in all three tables, because ids are only unique per table. Returns the
     * single match, or null when none of the tables has it.
     */
    public Task getById(long id) throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();

        Dao<TaskDecision, Long> daoDecision = DaoManager.createDao(connectionSource, TaskDecision.class);
        Dao<TaskSelection, Long> daoSelection = DaoManager.createDao(connectionSource, TaskSelection.class);
        Dao<TaskMeasuring, Long> daoMeasuring = DaoManager.createDao(connectionSource, TaskMeasuring.class);

        List<Task> tasks = new ArrayList<>();

        TaskDecision decision = daoDecision.queryForId(id);
        TaskMeasuring measuring = daoMeasuring.queryForId(id);
        TaskSelection selection = daoSelection.queryForId(id);

        if (decision != null) tasks.add(decision);
        if (measuring != null) tasks.add(measuring);
        if (selection != null) tasks.add(selection);

        // A match in more than one table cannot be resolved to one task, so it is reported as an
        // SQLException with state "Bad Request" and vendor code 400.
        if (tasks.size() == 1) {
            connectionSource.closeQuietly();
            return tasks.get(0);
        }
        if (tasks.size() > 1) {
            connectionSource.closeQuietly();
            throw new SQLException("TaskId is not distinct", "Bad Request", 400);
        }

        connectionSource.closeQuietly();
        return null;
    }

    /**
     * Both a missing id and a lookup error return false. For example, an id present in two tables
     * makes getById throw, and the exception is logged here instead of propagating.
     */
    public boolean taskExists(long id) {
        try {
            return getById(id) != null;
        } catch (SQLException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage());
        }
        return false;
    }

    /**
     * Parses the preference as a decimal int. A null or non-numeric value throws
     * NumberFormatException, which escapes every query built with this filter.
     */
    private int getFilterAffiliateId() {
        return Integer.parseInt(StorageUtil.with(getContext()).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID));
    }

    /**
     * Only tasks from getDueToday are candidates, so the due-today, affiliate and not-completed,
     * not-outdated filters apply. Matching compares controlpoint names as strings. When no
     * controlpoint row has the given name, the result is empty.
     */
    public List<Task> getAllByControlpointName(String name) throws SQLException {

        // InitActivity hands out a new connection source, which is closed at the end of this method.
        ConnectionSource connectionSource = InitActivity.getConnectionSource();

        List<Task> dueTodayTasks = getDueToday();
        List<Controlpoint> controlpoints = DaoManager.createDao(connectionSource, Controlpoint.class).queryForEq("name", name);

        List<Task> tasksByControlpointName = new ArrayList<>();

        for (Controlpoint controlpoint : controlpoints) {
            for (Task task : dueTodayTasks) {
                if (task.getControlpoint().getName().equals(controlpoint.getName())) {
                    tasksByControlpointName.add(task);
                }
            }
        }
        connectionSource.closeQuietly();
        return tasksByControlpointName;
    }

    /**
     * Counts, over all three tables, today's open tasks for the given controlpoint and the current
     * affiliate filter.
     */
    public int getTaskCountForControlpoint(Controlpoint controlpoint) throws SQLException {

        Date startOfToday = new Date(getStartOfDay().getTime());
        Date endOfToday = new Date(getEndOfDay().getTime());
        ConnectionSource connectionSource = buildConnectionSource();

        Dao<TaskDecision, Long> daoDecision = DaoManager.createDao(connectionSource, TaskDecision.class);
        Dao<TaskSelection, Long> daoSelection = DaoManager.createDao(connectionSource, TaskSelection.class);
        Dao<TaskMeasuring, Long> daoMeasuring = DaoManager.createDao(connectionSource, TaskMeasuring.class);

        QueryBuilder<TaskDecision, Long> quereBuilderDecision = daoDecision.queryBuilder();
        applyGetDueTodayWithControlpointFilterParams(quereBuilderDecision, startOfToday, endOfToday, controlpoint);
        QueryBuilder<TaskSelection, Long> quereBuilderSelection = daoSelection.queryBuilder();
        applyGetDueTodayWithControlpointFilterParams(quereBuilderSelection, startOfToday, endOfToday, controlpoint);
        QueryBuilder<TaskMeasuring, Long> quereBuilderMeasuring = daoMeasuring.queryBuilder();
        applyGetDueTodayWithControlpointFilterParams(quereBuilderMeasuring, startOfToday, endOfToday, controlpoint);

        // setCountOf switches each builder to a COUNT query before prepare. The three long counts
        // are summed, then narrowed to int on return.
        long task_count =
                daoDecision.countOf(quereBuilderDecision.setCountOf(true).prepare()) +
                daoSelection.countOf(quereBuilderSelection.setCountOf(true).prepare()) +
                daoMeasuring.countOf(quereBuilderMeasuring.setCountOf(true).prepare());
        connectionSource.closeQuietly();
        return (int)task_count;
    }

    /**
     * Uses the same conditions as the due-today query plus a match on the controlpoint's id. It
     * adds no ordering, because the result is only counted.
     */
    private <T> void applyGetDueTodayWithControlpointFilterParams(QueryBuilder<T, Long> qb, Date startOfToday, Date endOfToday, Controlpoint controlpoint) throws SQLException {
        qb.where()
                .between("due", startOfToday, endOfToday)
                .and()
                .eq("completed", false)
                .and()
                .eq("outdated", false)
                .and()
                .eq("affiliate_id", getFilterAffiliateId())
                .and()
                .eq("controlpoint_id", controlpoint.getId());
    }
}
