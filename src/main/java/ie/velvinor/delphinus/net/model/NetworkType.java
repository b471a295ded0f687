/*
 * Connection kinds a NetworkInfo can report: WIFI, MOBILE or INMARSAT.
 */
package ie.velvinor.delphinus.net.model;

public enum NetworkType {
    WIFI,
    MOBILE,
    INMARSAT
}
