package ie.velvinor.delphinus.net.model;

public class ETA {
    private String dateTime;
    private String createDateTime;

    public String getDateTime() {
        return dateTime;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    @Override
    public String toString() {
        return "ETA{" +
                "dateTime='" + dateTime + '\'' +
                ", createDateTime='" + createDateTime + '\'' +
                '}';
    }
}
