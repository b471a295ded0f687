/*
 * Marker interface with no members; ZeeWeerResponse is the implementation shown.
 */
package ie.velvinor.delphinus.domain.weather;

public interface IWeatherResponse {

}
