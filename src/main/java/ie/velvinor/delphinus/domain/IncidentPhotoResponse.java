package ie.velvinor.delphinus.domain;

/**
 * The ids the server gave an uploaded incident photo.
 */
public class IncidentPhotoResponse {

    private String mediaId;
    private String transId;

    public String getMediaId() {
        return mediaId;
    }

    public String getTransId() {
        return transId;
    }
}
