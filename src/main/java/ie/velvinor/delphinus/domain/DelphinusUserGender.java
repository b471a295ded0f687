/*
 * Enumerates the gender choices a user can hold, including NONE.
 */
package ie.velvinor.delphinus.domain;

public enum DelphinusUserGender {
    MALE, FEMALE, NONE
}
