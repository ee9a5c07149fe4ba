/*
 * Read-only holder for a control point whose fields are filled without setters. The uuid field
 * holds a UUID object rather than its text form, and imageUrl is a plain string.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import java.util.UUID;

@SuppressWarnings("unused")
public class LeanQmControlpoint {
    private long id;
    private String name;
    private UUID uuid;
    private String imageUrl;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
