package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

/**
 * Coastal reports: a title, the time they are valid for, and one labelled report per coast or
 * station, in document order.
 */
public class IEMetCoastalReport {
    private String title;
    private String validTime;
    private List<Report> reports = new ArrayList<Report>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }

    public List<Report> getReports() {
        return reports;
    }

    public void add(Report report) {
        reports.add(report);
    }

    /**
     * One labelled report.
     */
    public class Report {
        private String label;
        private String text;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
