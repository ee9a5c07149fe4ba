/*
 * Base JSON body for a completed control sent to the controls endpoint, holding the fields every
 * control type shares. The constructor copies them from a local Control. The of method picks the
 * subclass from the control's runtime class, and each subclass sets the type discriminator and
 * adds its own fields. Only the selection path needs the Context, because its subclasses load
 * their items through SelectableItemManager.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import android.content.Context;

import de.dalvero.leanapps.leanqm.app.data.local.domain.Control;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelection;

import java.util.List;

public class LeanQmControl {
    /**
     * Left null here; each subclass constructor assigns "decision", "measuring", "radio" or
     * "checkboxes".
     */
    String type;
    private String userName;
    private long completed;
    private String text;
    private String ratingId;
    private Long taskId;
    private boolean partiallyDone;
    /**
     * Stays 0 until setId is called; the constructor does not copy an id.
     */
    private long id;
    private List<LeanQmFile> fileuploads;
    private String userId;
    private Long identityId;

    LeanQmControl(Control control) {
        this.userName = control.getUserName();
        // getCompleted must not be null here; the time is kept in milliseconds.
        this.completed = control.getCompleted().getTime();
        this.text = control.getText();
        this.ratingId = control.getRating();
        this.taskId = control.getTaskId();
        this.partiallyDone = control.isPartiallyDone();
        this.userId = control.getUserId();
        this.identityId = control.getIdentityId();
    }

    public static LeanQmControl of(Control control, Context context) {
        // Branches are tested in the order decision, measuring, selection, and a class matching
        // none of them throws a RuntimeException.
        if (control.getClass().isAssignableFrom(ControlDecision.class)) {
            return LeanQmControlDecision.of((ControlDecision)control);
        } else if (control.getClass().isAssignableFrom(ControlMeasuring.class)) {
            return LeanQmControlMeasuring.of((ControlMeasuring)control);
        } else if (control.getClass().isAssignableFrom(ControlSelection.class)) {
            return LeanQmControlSelection.of((ControlSelection)control, context);
        }
        throw new RuntimeException("cannot parse class " + control.getClass() + " to a subclass of Control");
    }

    public void setFileuploads(List<LeanQmFile> fileuploads) {
        this.fileuploads = fileuploads;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUserName() {
        return userName;
    }

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long timestamp) {
        this.completed = timestamp;
    }

    public String getRatingId() {
        return ratingId;
    }

    /**
     * Unboxes taskId, so it throws NullPointerException when the copied task id was null.
     */
    public long getTaskId() {
        return taskId;
    }

    public String getType() {
        return type;
    }

    public boolean isPartiallyDone() {
        return partiallyDone;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public Long getIdentityId() {
        return identityId;
    }

    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
    }
}
