/*
 * Read-only holder for a standard message's title and text. Unlike the local StandardMessage, it
 * carries no id.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto;

@SuppressWarnings("unused")
public class LeanQmStandardMessageDto {
    private String title;
    private String text;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
