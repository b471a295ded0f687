/*
 * Builds the weather presenter named by a string resource. The resource value is placed into a
 * class name under this package, and that class is instantiated by reflection through a
 * constructor taking an IWeatherView. Any of the caught reflection failures is printed and
 * replaced by a DefaultWeatherPresenter.
 */
package ie.velvinor.delphinus.weather;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import safetrx.R;

public class WeatherPresenterFactory {

    /**
     * @param context
     * @param weatherView
     * @return IWeatherPresenter
     */
    public static IWeatherPresenter newWeatherPresenter(final Context context, final IWeatherView weatherView) {
        IWeatherPresenter weatherPresenter = null;
        String serviceLibraryName = context.getString(R.string.weatherServiceProvider);
        try {
            // For example, a resource value of dgzrs.DWD gives
            // ie.velvinor.delphinus.weather.dgzrs.DWDWeatherPresenter.
            Class<?> weatherClass = Class.forName("ie.velvinor.delphinus.weather." + serviceLibraryName + "WeatherPresenter");
            // The class needs a public constructor taking exactly one IWeatherView, and its
            // instance must implement IWeatherPresenter for this cast.
            weatherPresenter = (IWeatherPresenter) weatherClass.getConstructor(IWeatherView.class).newInstance(weatherView);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The presenter is still null here after any of the caught failures above.
        if (weatherPresenter == null) {
            weatherPresenter = new DefaultWeatherPresenter();
        }
        return weatherPresenter;
    }



}
