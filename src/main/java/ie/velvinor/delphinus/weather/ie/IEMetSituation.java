/*
 * Holds the situation's head, text and time as strings set through setters. Only head and text
 * have getters to read them back.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The general (meteorological) situation of a sea-area forecast.
 */
public class IEMetSituation {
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

    public void setTime(String time) {
        this.time = time;
    }
}
