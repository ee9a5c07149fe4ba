/*
 * Read-only holder for a data logger's id and name, filled without setters.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

@SuppressWarnings("unused")
public class LeanQmDataLogger {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
