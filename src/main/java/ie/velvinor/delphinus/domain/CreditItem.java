package ie.velvinor.delphinus.domain;

/**
 * One part (purchased or free) of a user's Credit.
 */
public class CreditItem {
}
