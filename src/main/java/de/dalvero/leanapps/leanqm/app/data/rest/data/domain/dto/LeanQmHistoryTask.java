/*
 * Flat, read-only record of a past task. The due and completed times, the control point and the
 * user are kept as strings rather than dates or objects.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto;

@SuppressWarnings("unused")
public class LeanQmHistoryTask {
    private long id;
    private String due;
    private String completed;
    private String controlpoint;
    private String user;
    private String name;
    private String status;
    /**
     * Unlike id, this is a boxed Long, so it can be null. Callers must check it before unboxing.
     */
    private Long dataLoggerId;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getControlpoint() {
        return controlpoint;
    }

    public String getDue() {
        return due;
    }

    public String getCompleted() {
        return completed;
    }

    public String getUser() {
        return user;
    }

    public Long getDataLoggerId() {
        return dataLoggerId;
    }
}
