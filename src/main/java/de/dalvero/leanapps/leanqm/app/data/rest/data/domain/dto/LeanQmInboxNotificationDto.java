/*
 * Read-only holder for an inbox notification's id and text, filled without setters.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto;

@SuppressWarnings("unused")
public class LeanQmInboxNotificationDto {
    private long id;
    private String text;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
