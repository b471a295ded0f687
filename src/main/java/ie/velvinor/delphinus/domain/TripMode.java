package ie.velvinor.delphinus.domain;

/**
 * The Enum TripMode.
 */
public enum TripMode {
	
	/** The sailing flag. */
	SAILING,
	
	/** The performance flag. */
	PERFORMANCE,
	
	/** The emergency flag. */
	EMERGENCY}
