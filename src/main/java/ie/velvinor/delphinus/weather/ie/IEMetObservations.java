/*
 * Holds an observation time and the station list. The list stays null until addStation or
 * setStations, and addStation creates it on first use.
 */
package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

public class IEMetObservations {
    private String time;
    private List<IEMetObservationStation> stations;

    public List<IEMetObservationStation> getStations() {
        return stations;
    }

    public void setStations(List<IEMetObservationStation> stations) {
        this.stations = stations;
    }

    public void addStation(IEMetObservationStation ieMetObservationStation) {
        // A list passed to setStations is kept as is, so later addStation calls append to that
        // caller's list.
        if(stations == null){
            stations = new ArrayList<IEMetObservationStation>();
        }
        stations.add(ieMetObservationStation);

    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
