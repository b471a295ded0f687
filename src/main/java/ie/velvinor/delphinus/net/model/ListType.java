/*
 * Names three list kinds: sail plan, winter storage and season start.
 */
package ie.velvinor.delphinus.net.model;

public enum ListType {
    SAIL_PLAN,
    WINTER_STORAGE,
    SEASON_START;
}
