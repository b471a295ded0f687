package ie.velvinor.delphinus.domain;

/**
 * Where the server sends push notifications for a trip: the provider (e.g. "oneSignal.android")
 * and the device's id with that provider.
 */
public class PushNotification {

    private String provider;
    private String playerId;

    public PushNotification(String provider, String playerId) {
        this.provider = provider;
        this.playerId = playerId;
    }
}
