/*
 * Enumerates the list kinds: sail plan, winter storage and season start.
 */
package ie.velvinor.delphinus.domain;

public enum ListType {
    SAIL_PLAN, WINTER_STORAGE, SEASON_START
}
