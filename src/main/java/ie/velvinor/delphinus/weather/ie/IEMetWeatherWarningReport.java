/*
 * Collects weather warnings in the order they are added; the list is created on the first add, so
 * getWeatherWarnings returns null until then.
 */
package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

public class IEMetWeatherWarningReport {

  private List<IEMetWeatherWarning> weatherWarnings;

  public void add(IEMetWeatherWarning warning) {
    if (weatherWarnings == null) {
      weatherWarnings = new ArrayList<IEMetWeatherWarning>();
    }
    weatherWarnings.add(warning);
  }

  public List<IEMetWeatherWarning> getWeatherWarnings() { return weatherWarnings; }
}
