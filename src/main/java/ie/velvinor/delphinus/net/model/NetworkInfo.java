/*
 * Describes a network connection: its NetworkType, device, operator, SSID and BSSID, manufacturer,
 * firmware, and an optional signal level.
 */
package ie.velvinor.delphinus.net.model;

public class NetworkInfo {
    private NetworkType type;
    private String device;
    private String operator;
    private String ssid;
    private String bssid;
    private String manufacturer;
    private String firmware;
    private Integer signalLevel;
}
