/*
 * Serializable broadcast message carrying an id, message content, an optional geographic center, a
 * title, string timestamps and expiry state. Identity is the _id alone: equals and hashCode
 * compare and hash only that field. Broadcasts that share an id are therefore treated as
 * duplicates in sets and as map keys. isGeofenced works out from the center whether the broadcast
 * is tied to a location.
 */
package ie.velvinor.safetrx.model;

import java.io.Serializable;

/**
 * Model class to hold data related to a SafeTrxBroadcast
 */
public class SafeTrxBroadcast implements Serializable {

    /**
     * Identity key read by equals and hashCode. Keep it unchanged while the object is stored in a
     * hashed collection.
     */
    private String _id;
    private MessageCentreMessage message;
    private Center center;
    private String title;
    private String createdDateTime;
    private String lastModifiedDateTime;
    private boolean expired;
    private String expiredDateTime;
    private String lastModifiedBy;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public Center getCenter() {
        return center;
    }

    public void setCenter(Center center) {
        this.center = center;
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getExpiredDateTime() {
        return expiredDateTime;
    }

    public void setExpiredDateTime(String expiredDateTime) {
        this.expiredDateTime = expiredDateTime;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public MessageCentreMessage getMessage() {
        return message;
    }

    public void setMessage(MessageCentreMessage message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Requires a center whose latitude is strictly above 0.0. A null center, latitude 0.0 or a
     * southern latitude such as -12.5 returns false.
     */
    public boolean isGeofenced() {
        return  this.getCenter() != null && this.getCenter().getLatitude() > 0.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Exact class comparison, so an instance of a subclass is never equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass())
            return false;

        SafeTrxBroadcast that = (SafeTrxBroadcast) o;

        // Two null ids compare equal; otherwise String.equals on the ids decides.
        return _id != null ? _id.equals(that._id) : that._id == null;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a null id hashes to 0.
        return _id != null ? _id.hashCode() : 0;
    }
}
