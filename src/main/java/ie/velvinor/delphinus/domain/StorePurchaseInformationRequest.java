package ie.velvinor.delphinus.domain;

/**
 * The details of a Play Store subscription purchase, as stored on the server.
 */
public class StorePurchaseInformationRequest {

    private String purchaseState;
    private String orderId;
    private long purchaseTime;
    private String purchaseToken;

    public StorePurchaseInformationRequest(String purchaseState, String orderId, long purchaseTime, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }
}
