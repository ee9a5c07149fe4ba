/*
 * Read-only holder for an affiliate. With no setters or constructor, its fields are filled from
 * outside, and archived stays false unless a value is given.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

@SuppressWarnings("unused")
public class LeanQmAffiliate {
    private long id;
    private String name;
    private boolean archived;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isArchived() {
        return archived;
    }
}
