/*
 * Safety items a Vessel can list; the last three constants are marked deprecated but are still
 * valid values.
 */
package ie.velvinor.delphinus.net.model;

public enum SafetyEquipment {
    LIFEJACKETS,
    LIFERAFT,
    KILL_CORD,
    RADAR_REFLECTOR,
    SPARE_VHF_HANDHELD,
    SPARE_WATER,
    FLARES,
    GRAB_BAG,
    @Deprecated AIS_TRANSCEIVER,
    @Deprecated SPARE_FUEL,
    @Deprecated CHARTS;
}
