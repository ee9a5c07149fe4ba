/*
 * Holds one alert row: who raised it, its text, a creation date, and the affiliate, control point
 * and identity it refers to. Those references are stored as plain id columns, not as foreign
 * objects. The database generates the row id on insert.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Date;

@DatabaseTable(tableName = "alert")
public class Alert {
	/**
	 * Generated on insert; getId boxes this primitive, so it reports 0 rather than null before the
	 * row is saved.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;

	@DatabaseField(columnName = "created")
	private Date created;

	@DatabaseField(columnName = "user_name")
	private String userName;
	
	@DatabaseField(columnName = "user_id")
	private String userId;
	
	/**
	 * A nullable wrapper, so an alert need not name an affiliate, yet setAffiliateId takes a
	 * primitive and therefore always stores a non-null value.
	 */
	@DatabaseField(columnName = "affiliate_id")
	private Long affiliateId;

	@DatabaseField(columnName = "controlpoint_id")
	private Long controlpointId;

	@DatabaseField(columnName = "text")
	private String text;
	
	@DatabaseField(columnName = "identity_id")
    private Long identityId;
	
	/**
	 * Stored as text in its own column, separate from the created date.
	 */
	@DatabaseField(columnName = "timestamp")
	private String timestamp;

	/**
	 * ORMLite needs this no-argument constructor to build instances when it reads rows.
	 */
	public Alert() {

	}

	public Long getId() {
		return id;
	}

	public Date getCreated() {
		return created;
	}

	public String getUserName() {
		return userName;
	}
	
	public String getText() {
		return text;
	}
	
	public Long getAffiliateId() {
		return affiliateId;
	}
	
	public Long getControlpointId() {
		return controlpointId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAffiliateId(long affiliateId) {
		this.affiliateId = affiliateId;
	}

	public void setControlpointId(Long controlpointId) {
		this.controlpointId = controlpointId;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public Long getIdentityId() {
        return identityId;
    }
	
    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
    }
    
	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

}
