/*
 * Builds emergency and assistance SMS messages and sends them to a number read from resources.
 * Each message carries a digest over the channel, the code, the timestamp and a key that is also
 * read from resources. The four public send methods differ only in the template, which fixes the
 * message type, and in the state value they pass. createSMS fills every template field, and
 * sendSms splits long text into parts for the platform SmsManager.
 */
package ie.velvinor.safetrx.utils;

import android.content.Context;
import android.telephony.SmsManager;

import ie.velvinor.delphinus.util.Base64;

import java.nio.charset.Charset;
import java.util.Date;

import org.spongycastle.crypto.digests.SHA3Digest;

import safetrx.R;

public class SMSClient {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance. Because the constructor is public, other instances can still be made outside
     * getInstance.
     */
    private static volatile SMSClient instance = null;
    private static final String CHANNEL_NAME = "8WST";
    private static final String SMS_FORMAT_VERSION = "1";
    /**
     * The fields are: format version, digest, state, code, timestamp in seconds, latlng and car
     * registration. The literal after the timestamp is the message type, 1 for emergency and 2 for
     * assistance. latlng and carRegistration are inserted unescaped, so any commas they contain
     * add fields.
     */
    private static final String emergencySMSMessageTemplate = "8WST,%1$s,%2$s,%3$s,%4$s,%5$s,1,%6$s,%7$s";
    private static final String assistanceSMSMessageTemplate
            = "8WST,%1$s,%2$s,%3$s,%4$s,%5$s,2,%6$s,%7$s";
    private String smsNumber;
    private String hmacKey;

    static public SMSClient getInstance(Context ctx) {
        if(instance==null) {
            synchronized (SMSClient.class) {
                if(instance==null) {
                    instance = new SMSClient(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Thin wrapper around an SMS client helping with the handling of crafting accordingly
     */
    public SMSClient(Context ctx) {
        this.smsNumber = ctx.getResources().getString(R.string.emergencySMSNumber);
        this.hmacKey = ctx.getResources().getString(R.string.hmacKey);
    }

    private void sendSms(String smsNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text that is too long for one SMS, and the parts are sent as one
        // multipart message without sent or delivery intents.
        smsManager.sendMultipartTextMessage(smsNumber, null, smsManager.divideMessage(message), null, null);
    }

    /**
     * Out-of-trip messages use state "2"; the ping methods below use "1".
     */
    public void sendOutOfTripEmergencySMS(String code, String latlng, String carRegistration) {

        String sms = createSMS(SMSClient.emergencySMSMessageTemplate, "2", code, latlng, carRegistration);
        sendSms(this.smsNumber, sms);
    }

    public void sendOutOfTripAssistanceSMS(String code, String latlng, String carRegistration) {

        String sms = createSMS(SMSClient.assistanceSMSMessageTemplate, "2", code, latlng, carRegistration);
        sendSms(this.smsNumber, sms);
    }

    /**
     * This sms is for the Emergency Button, sent with state "1"
     */
    public void sendPingEmergencySMS(String code, String latlng, String carRegistration) {

        String sms = createSMS(SMSClient.emergencySMSMessageTemplate, "1", code, latlng, carRegistration);
        sendSms(this.smsNumber, sms);
    }

    /**
     * This sms is for the Assistance Button, sent with state "1"
     */
    public void sendPingAssistanceSMS(String code, String latlng, String carRegistration) {

        String sms = createSMS(SMSClient.assistanceSMSMessageTemplate, "1", code, latlng, carRegistration);
        sendSms(this.smsNumber, sms);
    }

    private String createSMS(String smsTemplate, String state, String code, String latlng, String carRegistration) {
        Date currentDate = new Date();
        // The timestamp is whole seconds, so 1234567 ms becomes 1234. The same seconds value goes
        // into both the digest and the message, which lets the receiver recompute the digest.
        long timestamp = currentDate.getTime() / 1000;
        String hmac = SMSClient.createHmac(SMSClient.CHANNEL_NAME, code, timestamp, hmacKey);
        return String.format(smsTemplate, SMS_FORMAT_VERSION, hmac, state, code, timestamp, latlng, carRegistration);
    }

    /**
     * Compute a SHA-3 (224) digest for the SMS message.
     * Message is the channel, followed by the pin and the timestamp
     * Message is Appended with predefined secretKey
     * Result is Base64 encoded
     */
    public static String createHmac(String channel, String pinNumber, long timestamp, String secretKey) {
        return createHmac(channel, pinNumber, String.valueOf(timestamp), secretKey);
    }

    /**
     * The input is the plain concatenation of channel, pin, timestamp and key in UTF-8, with no
     * separators, so "12"+"3" and "1"+"23" hash the same. A 224-bit SHA-3 gives 28 bytes, which
     * are encoded with flag 1 and trimmed.
     */
    public static String createHmac(String channel, String pin, String timestamp, String secretKey) {
        byte[] stringBytes = (channel + pin + timestamp + secretKey).getBytes(Charset.forName("UTF-8"));
        SHA3Digest digest = new SHA3Digest(224);
        byte[] hmacBytes = new byte[digest.getDigestSize()];
        digest.update(stringBytes, 0, stringBytes.length);
        digest.doFinal(hmacBytes, 0);
        return Base64.encodeToString(hmacBytes, 1).trim();
    }
}
