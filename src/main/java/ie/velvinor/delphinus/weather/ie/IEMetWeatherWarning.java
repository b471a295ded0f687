/*
 * Holds one warning as five text fields, each with a matching getter and setter and no checks;
 * unset fields read as null.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * One weather warning: its name, level, header, text and when it was issued.
 */
public class IEMetWeatherWarning {
    private String name;
    /**
     * The level is free text, so comparing or ranking warnings means working with whatever string
     * was stored.
     */
    private String level;
    private String header;
    private String text;
    /**
     * issuedAt is kept as given and not parsed into a time.
     */
    private String issuedAt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(String issuedAt) {
        this.issuedAt = issuedAt;
    }
}
