/*
 * Enumerates the client kinds APP, DRONE and CHANNEL.
 */
package ie.velvinor.delphinus.net.model;

public enum ClientType {
    APP,
    DRONE,
    CHANNEL
}
