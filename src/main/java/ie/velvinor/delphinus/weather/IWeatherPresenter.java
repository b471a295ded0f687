package ie.velvinor.delphinus.weather;

/**
 * Weather services load presentation and interaction logic.
 */
public interface IWeatherPresenter {

    /**
     * Hide weather layout.
     */
    void close();

    /**
     * Show weather layout.
     *
     */
    void show();

    /**
     * Open the weather info for this location.
     *
     * @param latitude  double
     * @param longitude double
     */
    void show(final double latitude, final double longitude);

    /**
     * Is the weather layout visible modally?
     */
    boolean isVisible();

    /**
     * Detach view.
     */
    void detach();

    /**
     * Will be called by the parent Activity onCreate event.
     */
    void doOnCreate();


    /**
     * Has onCreate been called?
     *
     * @return boolean
     */
    boolean isCreated();
}
