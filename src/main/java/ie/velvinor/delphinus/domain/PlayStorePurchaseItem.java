package ie.velvinor.delphinus.domain;

/**
 * A Play Store purchase sent to the server to be consumed as credit.
 */
public class PlayStorePurchaseItem {
}
