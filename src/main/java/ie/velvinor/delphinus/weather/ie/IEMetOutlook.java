/*
 * Holds the outlook's three text fields, each read and written through its accessor and null until
 * set.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The outlook of a sea-area forecast: its heading, text and time.
 */
public class IEMetOutlook {
    private String head;
    private String text;
    private String time;

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The time is stored as text and not parsed into a date.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
