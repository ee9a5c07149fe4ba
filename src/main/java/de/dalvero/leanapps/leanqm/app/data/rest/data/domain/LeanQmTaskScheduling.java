/*
 * Links a task to its template and carries a cycle text. It has getters only, so its fields are
 * filled from outside the class.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

@SuppressWarnings("unused")
public class LeanQmTaskScheduling {
    private long id;
    private LeanQmTasktemplate tasktemplate;
    private String cycleText;

    public long getId() {
        return id;
    }

    public LeanQmTasktemplate getTasktemplate() {
        return tasktemplate;
    }

    public String getCycleText() {
        return cycleText;
    }
}
