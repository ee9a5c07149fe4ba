/*
 * Holds one quality-management task with its control point, affiliate, scheduling, due date and a
 * doableBefore flag. The class has getters only and no constructor or setters, so nothing in it
 * assigns these fields. The scheduling object leads on to the task template.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import java.util.Date;

@SuppressWarnings("unused")
public class LeanQmTask {
    /**
     * Rating keys are kept as plain strings, and nothing in this class reads them.
     */
    public static final String RATING_RED = "rating.red";
    public static final String RATING_YELLOW = "rating.yellow";
    public static final String RATING_GREEN = "rating.green";

    private long id;
    private LeanQmControlpoint controlpoint;
    private LeanQmAffiliate affiliate;
    private LeanQmTaskScheduling taskScheduling;
    private Date due;
    private boolean doableBefore;

    public long getId() {
        return id;
    }

    public LeanQmControlpoint getControlpoint() {
        return controlpoint;
    }

    public LeanQmAffiliate getAffiliate() {
        return affiliate;
    }

    public LeanQmTaskScheduling getTaskScheduling() {
        return taskScheduling;
    }

    public Date getDue() {
        return due;
    }

    public boolean getDoableBefore() {
        return doableBefore;
    }
}
