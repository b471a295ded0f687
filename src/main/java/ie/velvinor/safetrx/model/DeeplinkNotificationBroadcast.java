/*
 * Serializable record of a broadcast reached through a deeplink, carrying the message, an optional
 * geographic center, a title, timestamps kept as strings, expiry state and a trip id. Identity
 * rests on the deeplink string alone: equals and hashCode ignore every other field. Two broadcasts
 * with the same deeplink therefore collapse into one entry in a hash set or as a map key.
 * isGeofenced works out from the center whether the broadcast is tied to a location.
 */
package ie.velvinor.safetrx.model;

import java.io.Serializable;

/**
 * Model class to hold data related to a DeeplinkNotification
 */
public class DeeplinkNotificationBroadcast implements Serializable {

    /**
     * Sole identity key, because equals and hashCode read only this field. Changing it while the
     * object sits in a HashSet or HashMap leaves the entry filed under the old hash.
     */
    private String deeplink;
    private MessageCentreMessage message;
    private Center center;
    private String title;
    private String createdDateTime;
    private String lastModifiedDateTime;
    private boolean expired;
    private String expiredDateTime;
    private String lastModifiedBy;
    private String tripId;

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String link) {
        this.deeplink = link;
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

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    /**
     * True only when a center exists and its latitude is strictly positive. A null center,
     * latitude 0.0 or a negative latitude such as -33.9 all give false.
     */
    public boolean isGeofenced() {
        return  this.getCenter() != null && this.getCenter().getLatitude() > 0.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // broadcast.
        if (o == null || getClass() != o.getClass())
            return false;

        DeeplinkNotificationBroadcast that = (DeeplinkNotificationBroadcast) o;

        // Two null deeplinks count as equal; otherwise String.equals decides.
        return deeplink != null ? deeplink.equals(that.deeplink) : that.deeplink == null;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a null deeplink hashes to 0, so every broadcast without a
        // deeplink lands in the same bucket.
        return deeplink != null ? deeplink.hashCode() : 0;
    }
}
