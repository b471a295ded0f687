/*
 * Result of a ping: a transaction id, a status code, a list of integer notification codes and the
 * timestamp of the last broadcast. Values are set by the constructor and can be changed through
 * setters. The list is stored and returned by reference.
 */
package ie.velvinor.safetrx.model;

import java.util.List;

public class PingResponse {

    private List<Integer> notificationCodes;
    private String statusCode;
    private String transactionId;
    /**
     * Boxed Long, so a setter can store null, while the constructor always autoboxes a primitive
     * value.
     */
    private Long lastBroadcastTimestamp;

    /**
     * Takes transactionId before statusCode, the reverse of the field order, so positional callers
     * must follow this parameter order.
     */
    public PingResponse(String transactionId, String statusCode, long lastBroadcastTimestamp, List<Integer> notificationCodes) {
        this.transactionId = transactionId;
        this.statusCode = statusCode;
        this.lastBroadcastTimestamp = lastBroadcastTimestamp;
        this.notificationCodes = notificationCodes;
    }


    public Long getLastBroadcastTimestamp() {
        return lastBroadcastTimestamp;
    }

    public void setLastBroadcastTimestamp(Long lastBroadcastTimestamp) {
        this.lastBroadcastTimestamp = lastBroadcastTimestamp;
    }

    public List<Integer> getNotificationCodes() {
        return notificationCodes;
    }

    public void setNotificationCodes(List<Integer> notificationCodes) {
        this.notificationCodes = notificationCodes;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
