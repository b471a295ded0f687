/*
 * Models an asset addressed by a channel code and an asset id, with its SMS number, linked user,
 * name and self-test state. A 4, 5 or 6 character channel code is cut at fixed positions into a
 * provider id and an asset type id, and getChannelCode joins them back. The static isValidAssetId
 * checks the sixth character of an id as a weighted base-36 checksum of the first five. The
 * self-test getters compare the stored expiry text with the current time on every call, so their
 * results change as time passes with no setter called.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.io.Serializable;
import java.util.Date;

public class Asset implements Serializable {

    /**
     * Server-side identifier; get_id and getReferenceId both return it.
     */
    private String _id;

    public Long getLocalDatabaseId() {
        return localDatabaseId;
    }

    public void setLocalDatabaseId(Long localDatabaseId) {
        this.localDatabaseId = localDatabaseId;
    }

    // Used for local database
    private Long localDatabaseId;

    /**
     * Asset ids are five data characters plus one check character, and the same two numbers give
     * the accepted channel lengths of 4, 5 and 6.
     */
    private static final int NUMBER_OF_ID_CHARS = 5;
    private static final int NUMBER_OF_CHECK_CHARS = 1;

    private String providerId;
    private String assetTypeId;
    private String assetId;
    private String smsNumber;
    private String linkedUserId;
    private String assetName;
    private AssetSelfTestResult lastSelfTestResult;
    private String selfTestExpiryTime;
    private Boolean selfTestEnabled;

    public Asset(String providerId, String assetTypeId, String assetId, String smsNumber,
                 String linkedUserId, String assetName, Boolean selfTestEnabled) {
        this.providerId = providerId;
        this.assetTypeId = assetTypeId;
        this.assetId = assetId;
        this.smsNumber = smsNumber;
        this.linkedUserId = linkedUserId;
        this.assetName = assetName;
        this.selfTestEnabled = selfTestEnabled;
    }

    /**
     * Expects channel-assetId text: the part before the first '-' is split into provider and type
     * ids, the next part becomes the asset id, and anything after a second '-' is dropped. Text
     * without a '-' makes strings[1] throw ArrayIndexOutOfBoundsException. The contact, name and
     * self-test fields stay null.
     */
    public Asset(String channelAndAssetId) {
        String[] strings = channelAndAssetId.split("-");
        String channel = strings[0];
        String assetId = strings[1];
        this.providerId = extractProviderIdFromChannel(channel);
        this.assetTypeId = extractAssetTypeIdFromChannel(channel);
        this.assetId = assetId;
    }


    public Asset() {

    }

    /**
     * For a 4, 5 or 6 character channel split by the extract methods this rebuilds the original
     * code, e.g. "ABCDEF" gives "ABC" + "DEF".
     */
    public String getChannelCode() {
        return getProviderId() + getAssetTypeId();
    }

    public String getReferenceId() {
        return _id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Uses the extract methods' length rules, so a name of any other length sets both ids to null.
     */
    public void setChannelName(String channelName) {
        providerId = extractProviderIdFromChannel(channelName);
        assetTypeId = extractAssetTypeIdFromChannel(channelName);
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getAssetTypeId() {
        return assetTypeId;
    }

    public void setAssetTypeId(String assetTypeId) {
        this.assetTypeId = assetTypeId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getLinkedUserId() {
        return linkedUserId;
    }

    public void setLinkedUserId(String linkedUserId) {
        this.linkedUserId = linkedUserId;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public AssetSelfTestResult getLastSelfTestResult() {
        return lastSelfTestResult;
    }

    public void setLastSelfTestResult(AssetSelfTestResult lastSelfTestResult) {
        this.lastSelfTestResult = lastSelfTestResult;
    }

    /**
     * Returns the expiry reformatted for display only while it is still in the future; a passed or
     * missing expiry gives null.
     */
    public String getSelfTestExpiryTime() {
        if (selfTestExpiryTime != null) {
            // if the expiry time is before now, the self test has expired.
            Date now = new Date();
            Date expiry = DateTimeFormatter.parse(selfTestExpiryTime);
            if (now.before(expiry)) {
                return DateTimeFormatter.formatForAssetSelfTest(selfTestExpiryTime);
            }
            return null;
        } else {
            return null;
        }
    }

    public void setSelfTestExpiryTime(String selfTestExpiryTime) {
        this.selfTestExpiryTime = selfTestExpiryTime;
    }

    /**
     * Derived from the expiry time, not the selfTestEnabled field: true only while a stored expiry
     * lies after now, false otherwise, whatever the setter stored.
     */
    public Boolean getSelfTestEnabled() {

        if (selfTestExpiryTime != null) {
            Date now = new Date();
            Date expiry = DateTimeFormatter.parse(selfTestExpiryTime);
            if (now.before(expiry)) {
                return true;
            }
        }
        return false;
    }

    public void setSelfTestEnabled(Boolean selfTestEnabled) {
        this.selfTestEnabled = selfTestEnabled;
    }

    /**
     * Length 4 gives the first two characters, length 5 or 6 the first three, any other length
     * null. A null channel throws NullPointerException.
     */
    public static String extractProviderIdFromChannel(String channel) {
        if (channel.length() == (NUMBER_OF_ID_CHARS - NUMBER_OF_CHECK_CHARS)) {
            // 4 character channel
            return channel.substring(0, 2);
        } else if (channel.length() == NUMBER_OF_ID_CHARS ||
                channel.length() == (NUMBER_OF_ID_CHARS + NUMBER_OF_CHECK_CHARS)) {
            // 5 or 6 character channel
            return channel.substring(0, 3);
        } else {
            return null;
        }
    }

    /**
     * Takes what follows the provider id: characters 2-3 of a 4-character channel, 3-4 of a
     * 5-character one and 3-5 of a 6-character one, so only 6-character channels yield a
     * three-character type id. Other lengths give null.
     */
    public static String extractAssetTypeIdFromChannel(String channel) {
        if (channel.length() == (NUMBER_OF_ID_CHARS - NUMBER_OF_CHECK_CHARS)) {
            // 4 character channel
            return channel.substring(2, 4);
        } else if (channel.length() == NUMBER_OF_ID_CHARS) {
            // 5 character channel
            return channel.substring(3, 5);
        } else if (channel.length() == (NUMBER_OF_ID_CHARS + NUMBER_OF_CHECK_CHARS)) {
            // 6 character channel
            return channel.substring(3, 6);
        } else {
            return null;
        }
    }

    /**
     * Iterates over the first five characters of an asset id, multiplying each character by the
     * weightings 6, 5, 4, 3, 2, one character at a time. Calculates the sum of these five values.
     * Takes this sum modulo 36 and verifies that this result is equal to the value five characters
     * from the beginning of the string, in this case character number six (we start at zero).
     */
    public static boolean isValidAssetId(String assetId) {
        boolean isValid = false;

        if (assetId != null && !assetId.isEmpty()) {
            try {
                char[] charArray = assetId.toCharArray();
                // Ids shorter than six characters stay invalid; characters after the sixth are
                // ignored.
                if (charArray.length >= NUMBER_OF_ID_CHARS + NUMBER_OF_CHECK_CHARS) {
                    int weight = NUMBER_OF_ID_CHARS + NUMBER_OF_CHECK_CHARS;
                    int sum = 0;

                    for (int i = 0; i < NUMBER_OF_ID_CHARS; i++) {
                        char c = charArray[i];
                        int val = numericValueOf(c);
                        sum += weight * val;
                        weight--;
                    }

                    // Worked example: for "A0000O", 'A' is 10 with weight 6 and the zeros add
                    // nothing, so sum is 60 and 60 % 36 is 24; 'O' lowercases to 'o', also 24, so
                    // the id is valid. Modulus 36 matches the 0-35 range numericValueOf produces.
                    int sumModulus = sum % 36;
                    int checkCharNumericValue = numericValueOf(charArray[NUMBER_OF_ID_CHARS]);
                    isValid = (sumModulus == checkCharNumericValue);
                }
            }
            catch (IllegalArgumentException ex) {
                // Any invalid character means the asset id is invalid
            }
        }

        return isValid;
    }

    /**
     * Maps '0'-'9' to 0-9 and letters case-insensitively from 10, so 'a' or 'A' is 10 and 'z' is
     * 35. Anything else throws IllegalArgumentException, which isValidAssetId catches to reject
     * the id.
     */
    private static int numericValueOf(char c) {
        int val = 0;
        if (Character.isLetterOrDigit(c)) {
            if (Character.isDigit(c)) {
                val = Character.getNumericValue(c);
            }
            else {
                char lower = Character.toLowerCase(c);
                int origin = (int) 'a';
                int asciiVal = (int) lower;
                val = asciiVal - origin + 10;
            }
        }
        else {
            throw new IllegalArgumentException("Invalid character - must be letter or digit");
        }
        return val;
    }

    @Override
    public String toString() {
        // Leaves out _id, localDatabaseId, the last self-test result and the expiry time, and
        // prints the stored selfTestEnabled field rather than the value getSelfTestEnabled
        // derives.
        return "Asset{" +
                "providerId='" + providerId + '\'' +
                ", assetTypeId='" + assetTypeId + '\'' +
                ", assetId='" + assetId + '\'' +
                ", smsNumber='" + smsNumber + '\'' +
                ", linkedUserId='" + linkedUserId + '\'' +
                ", assetName='" + assetName + '\'' +
                ", selfTestEnabled=" + selfTestEnabled +
                '}';
    }
}
