/*
 * Fallback presenter whose display methods do nothing and which always reports itself as not
 * visible. It only records that doOnCreate ran, so isCreated can report it.
 */
package ie.velvinor.delphinus.weather;

/**
 * A default weather presenter.
 */
public class DefaultWeatherPresenter implements IWeatherPresenter {

    private boolean isCreated;

    @Override
    public void close() {
        // No-op
    }

    @Override
    public void detach() {
        // No-op
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void show() {
        // No-op
    }

    @Override
    public void show(final double latitude, final double longitude) {
        // No-op
    }

    @Override
    public void doOnCreate() {
        this.isCreated = true;
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

}
