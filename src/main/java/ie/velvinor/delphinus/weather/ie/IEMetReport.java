/*
 * Groups four separately parsed reports: sea area, weather warnings, inland lake and coastal. Each
 * has a plain getter and setter and stays null until it is set. Nothing here links the reports to
 * each other or checks whether they are present, so callers must handle any of them being missing.
 */
package ie.velvinor.delphinus.weather.ie;

public class IEMetReport {
    private IEMetSeaAreaReport seaAreaReport;
    private IEMetWeatherWarningReport weatherWarningsReport;
    private IEMetInlandLakeReport inlandLakeReport;
    private IEMetCoastalReport coastalReport;

    public void setSeaAreaReport(IEMetSeaAreaReport seaAreaReport) {
        this.seaAreaReport = seaAreaReport;
    }

    public IEMetSeaAreaReport getSeaAreaReport() {
        return seaAreaReport;
    }

    public void setWeatherWarningsReport(IEMetWeatherWarningReport weatherWarningsReport){
        this.weatherWarningsReport = weatherWarningsReport;
    }

    public IEMetWeatherWarningReport getWeatherWarningsReport() {
        return weatherWarningsReport;
    }

    public void setInlandLakeReport(IEMetInlandLakeReport inlandLakeReport){
        this.inlandLakeReport = inlandLakeReport;
    }

    public IEMetInlandLakeReport getInlandLakeReport() {
        return inlandLakeReport;
    }

    public IEMetCoastalReport getCoastalReport() {
        return coastalReport;
    }

    public void setCoastalReport(IEMetCoastalReport coastalReport) {
        this.coastalReport = coastalReport;
    }
}
