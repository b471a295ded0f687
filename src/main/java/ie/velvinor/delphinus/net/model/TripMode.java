package ie.velvinor.delphinus.net.model;

public enum TripMode {
    SAILING,
    PERFORMANCE
}
