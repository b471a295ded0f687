package ie.velvinor.safetrx.model;

/**
 * Result of generating or joining a private group share code: a success flag, an error code, and
 * the code's details in data.
 */
public class GroupShareCodeResponse {

    private Boolean success;
    private String errorCode;
    private GroupShareData data;

    public Boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public GroupShareData getData() {
        return data;
    }

    /**
     * The share code, the link to the group, and when the code expires (Unix time in seconds).
     */
    public static class GroupShareData {
        private String shareCode;
        private String shareUrl;
        private long eventExpiresUnix;

        public String getShareCode() {
            return shareCode;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public long getEventExpiresUnix() {
            return eventExpiresUnix;
        }
    }
}
