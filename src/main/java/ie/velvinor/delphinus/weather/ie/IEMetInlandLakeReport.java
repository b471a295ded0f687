/*
 * Collects an inland lake forecast: scalar text fields set one by one, and a lake list that grows
 * through add in call order.
 */
package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

/**
 * Inland lake forecast: title, issue time, the general situation (head, text and its time) and
 * one entry per lake, in document order.
 */
public class IEMetInlandLakeReport {
    private String title;
    private String issuedTime;
    private String time;
    private String head;
    private String text;
    /**
     * The list is created empty with the object and never reassigned, so getInlandLakes never
     * returns null; a report with no lakes gives an empty list.
     */
    private List<IEMetInlandLake> inlandLakes = new ArrayList<IEMetInlandLake>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIssuedTime() {
        return issuedTime;
    }

    public void setIssuedTime(String issuedTime) {
        this.issuedTime = issuedTime;
    }

    public void setTime(String time) {
        this.time = time;
    }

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
     * Returns the list itself, not a copy, so changes the caller makes show up in the report.
     */
    public List<IEMetInlandLake> getInlandLakes() {
        return inlandLakes;
    }

    /**
     * Appends without checks, so a null lake or the same lake added twice is stored as given.
     */
    public void add(IEMetInlandLake inlandLake) {
        inlandLakes.add(inlandLake);
    }
}
