/*
 * Maps an inbox notification row holding only a caller-supplied id and its text; equality follows
 * the id and sort order follows the text.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "inbox_notification")
public class InboxNotification implements Comparable<InboxNotification> {
    @DatabaseField(columnName = "_id", id = true)
    private Long id;

    @DatabaseField(columnName = "text")
    private String text;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof InboxNotification) {
            InboxNotification notification = (InboxNotification) o;
            // Uses Long.equals because getId returns a boxed Long and == would compare object
            // identity; a null id on this side throws NullPointerException.
            return this.getId().equals(notification.getId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return ("" + getId()).hashCode();
    }

    @Override
    public int compareTo(InboxNotification another) {
        // Orders by text; a null text on either side throws NullPointerException.
        return this.getText().compareTo(another.getText());
    }
}
