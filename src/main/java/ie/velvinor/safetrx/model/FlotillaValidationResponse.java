/*
 * Result of validating a flotilla event. It holds a success flag, an error code and message for
 * failures, and a nested FlotillaValidationData describing the event. The nested data carries
 * display text, image and event URLs, contact details, three event times as long values and a
 * domain code. Both classes are plain mutable beans. The outer toString embeds the nested
 * toString, so one call renders every field of both.
 */
package ie.velvinor.safetrx.model;

public class FlotillaValidationResponse {

    private String errorMessage;
    /**
     * Primitive boolean, so an instance whose success was never set reads false.
     */
    private boolean success;
    private String errorCode;
    /**
     * Event details. This may be null, in which case toString prints data=null.
     */
    private FlotillaValidationData data;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Plain getter for the primitive flag; it returns false unless setSuccess(true) was called.
     */
    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public FlotillaValidationData getData() {
        return data;
    }

    public void setData(FlotillaValidationData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Unlike errorMessage, errorCode is printed without surrounding quotes. The data part is
        // rendered by FlotillaValidationData.toString.
        return "FlotillaValidationResponse{" +
                "errorMessage='" + errorMessage + '\'' +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", data=" + data +
                '}';
    }

    /**
     * Static nested class, so instances can be created and used without an enclosing response.
     */
    public static class FlotillaValidationData {
        private String eventName;
        private String eventIconUrl;
        private String eventBannerUrl;
        private String brandName;
        private String eventSummary;
        private String flotillaEventUrl;
        private String organizerEmail;
        private String emergencyContactPhone;
        private String emergencyContactEmail;
        /**
         * The three event times are primitive longs that are stored exactly as set, with no
         * conversion or check of their order. Any that are never set read 0.
         */
        private long eventTimeRegistrationUnix;
        private long eventTimeStartUnix;
        private long eventTimeEndUnix;
        /**
         * Domain code string carried as given; nothing in this class checks it.
         */
        private String safeTrxDomainCode;

        public String getBrandName() {
            return brandName;
        }

        public void setBrandName(String brandName) {
            this.brandName = brandName;
        }

        public String getEmergencyContactEmail() {
            return emergencyContactEmail;
        }

        public void setEmergencyContactEmail(String emergencyContactEmail) {
            this.emergencyContactEmail = emergencyContactEmail;
        }

        public String getEmergencyContactPhone() {
            return emergencyContactPhone;
        }

        public void setEmergencyContactPhone(String emergencyContactPhone) {
            this.emergencyContactPhone = emergencyContactPhone;
        }

        public String getEventBannerUrl() {
            return eventBannerUrl;
        }

        public void setEventBannerUrl(String eventBannerUrl) {
            this.eventBannerUrl = eventBannerUrl;
        }

        public String getEventIconUrl() {
            return eventIconUrl;
        }

        public void setEventIconUrl(String eventIconUrl) {
            this.eventIconUrl = eventIconUrl;
        }

        public String getEventName() {
            return eventName;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public String getEventSummary() {
            return eventSummary;
        }

        public void setEventSummary(String eventSummary) {
            this.eventSummary = eventSummary;
        }

        public String getFlotillaEventUrl() {
            return flotillaEventUrl;
        }

        public void setFlotillaEventUrl(String flotillaEventUrl) {
            this.flotillaEventUrl = flotillaEventUrl;
        }

        public String getOrganizerEmail() {
            return organizerEmail;
        }

        public void setOrganizerEmail(String organizerEmail) {
            this.organizerEmail = organizerEmail;
        }

        public String getSafeTrxDomainCode() {
            return safeTrxDomainCode;
        }

        public void setSafeTrxDomainCode(String safeTrxDomainCode) {
            this.safeTrxDomainCode = safeTrxDomainCode;
        }

        public long getEventTimeRegistrationUnix() {
            return eventTimeRegistrationUnix;
        }

        public void setEventTimeRegistrationUnix(long eventTimeRegistrationUnix) {
            this.eventTimeRegistrationUnix = eventTimeRegistrationUnix;
        }

        public long getEventTimeStartUnix() {
            return eventTimeStartUnix;
        }

        public void setEventTimeStartUnix(long eventTimeStartUnix) {
            this.eventTimeStartUnix = eventTimeStartUnix;
        }

        public long getEventTimeEndUnix() {
            return eventTimeEndUnix;
        }

        public void setEventTimeEndUnix(long eventTimeEndUnix) {
            this.eventTimeEndUnix = eventTimeEndUnix;
        }

        @Override
        public String toString() {
            // Prints the ten string fields in alphabetical order, each in single quotes, then the
            // three times as raw numbers.
            return "FlotillaValidationData{" +
                    "brandName='" + brandName + '\'' +
                    ", emergencyContactEmail='" + emergencyContactEmail + '\'' +
                    ", emergencyContactPhone='" + emergencyContactPhone + '\'' +
                    ", eventBannerUrl='" + eventBannerUrl + '\'' +
                    ", eventIconUrl='" + eventIconUrl + '\'' +
                    ", eventName='" + eventName + '\'' +
                    ", eventSummary='" + eventSummary + '\'' +
                    ", flotillaEventUrl='" + flotillaEventUrl + '\'' +
                    ", organizerEmail='" + organizerEmail + '\'' +
                    ", safeTrxDomainCode='" + safeTrxDomainCode + '\'' +
                    ", eventTimeRegistrationUnix=" + eventTimeRegistrationUnix +
                    ", eventTimeStartUnix=" + eventTimeStartUnix +
                    ", eventTimeEndUnix=" + eventTimeEndUnix +
                    '}';
        }
    }

}
