/*
 * Lists the network vessel types. VesselChecklist maps each one to the domain constant of the same
 * name, so the two enums must match.
 */
package ie.velvinor.delphinus.net.model;

@SuppressWarnings("unused")
public enum VesselTypeEnum {
    SAIL_NO_ENGINE,
    SAIL_WITH_ENGINE,
    MOTORBOAT_OUTBOARD,
    MOTORBOAT_INBOARD,
    RIB_SPORTS_BOAT,
    PWC,
    DINGHY,
    MULTIHULL,
    WINDSURF_BOARD,
    KITESURF_BOARD,
    SURF_BOARD,
    WAVERIDE_BOARD,
    STANDUP_PADDLE_BOARD,
    KAYAK,
    CANOE,
    ROWING_BOAT,
    OTHER
}
