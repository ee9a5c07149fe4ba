/*
 * Request body for the alerts endpoint, built from a local Alert by copying its fields in the
 * constructor; only the file uploads can be set afterwards.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import de.dalvero.leanapps.leanqm.app.data.local.domain.Alert;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LeanQmAlert {
    String type;
    private final String userName;
    /**
     * Milliseconds from Date.getTime, sent as a plain number because the seconds adapter applies
     * only to Date fields.
     */
    private final long created;
    private final String text;
    private final Long affiliateId;
    private final Long controlpointId;
    private final String userId;
    private Long identityId;
    private String timestamp;
    private List<LeanQmFile> fileuploads;

    LeanQmAlert(Alert alert) {
        this.userName = alert.getUserName();
        this.created = alert.getCreated().getTime();
        this.text = alert.getText();
        this.affiliateId = alert.getAffiliateId();
        this.controlpointId = alert.getControlpointId();
        this.userId = alert.getUserId();
        this.identityId = alert.getIdentityId();
        if (alert.getTimestamp() != null) {
            this.timestamp = alert.getTimestamp();
        } else {
            // Without a stored timestamp, the creation time is formatted as day.month.year,
            // hour:minute in the device's default time zone.
            this.timestamp = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.ENGLISH).format(created);
        }
    }

    public void setFileuploads(List<LeanQmFile> fileuploads) {
        this.fileuploads = fileuploads;
    }

    public static LeanQmAlert of(Alert alert) {
        return new LeanQmAlert(alert);
    }
}
