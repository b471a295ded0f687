/*
 * Keeps the app's persistent settings in one SharedPreferences store, built once as a
 * SecurePreferences and shared through the single AppPreferences instance that getInstance
 * returns. On first construction it moves every entry from two older plain preference files into
 * that store, then sets a marker key so the move runs only once. Typed getters and setters wrap
 * fixed keys and store Trip, ReviewStatus and the help-screen map as Gson JSON strings, while
 * generic get, put and remove methods reach any key. The clear methods remove every key except a
 * caller-given list and keys starting with MESSAGE_, and reset the cached help-screen map so it
 * reloads from storage.
 */
package ie.velvinor.delphinus.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;

import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.safetrx.domain.ReviewStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppPreferences {

    private static final String LOG_TAG = "AppPreferences";

    /**
     * Names of the two plain SharedPreferences files whose contents the constructor moves into the
     * SecurePreferences store.
     */
    private static final String SHARED_PREF_NAME = "Delph";
    /**
     * Marker key: while it is absent, the constructor runs the migration; it is written only after
     * both source files have been copied.
     */
    private static final String SAFE_TRX_ENCRYPTED = "SafeTrx.Encrypted";

    /**
     * Shared by getTrip, setTrip, getReviewStatus and setReviewStatus, which turn their objects
     * into JSON strings and back.
     */
    private static Gson gson = new Gson();

    private static final String SAHRED_PREF_prefs = "run_once";
    private static final String TRIP = "trip";
    private static final String GROUP_CODE_INFO = "groupCodeInfo";
    private static final String GROUP_CODE_IS_PRIVATE_EVENT = "groupCodeIsPrivateEvent";
    private static final String ASSISTANT = "help";
    private static final String[] CLEAR_ON_UPDATE_OR_LOGOUT_KEYS = new String[]{
            "help", "eula", "welcome"
    };
    private static final String REVIEW_STATUS = "review_status";

    /**
     * Static, so only the first constructor call creates the store and every later instance reads
     * and writes the same one.
     */
    private static SharedPreferences prefs;
    /**
     * Cache of the JSON map stored under "help"; null means not loaded yet, and
     * initHelpScreenMapIfNecessary fills it on first use.
     */
    private HashMap<String, Boolean> helpScreenMap = null;
    /**
     * Context from the first getInstance call; getDeviceId and getVersionName use it for system
     * lookups.
     */
    private Context context;

    private AppPreferences(Context context) {
        this.context = context;

        if (prefs == null) {
            prefs = new SecurePreferences(context);
        }

        // The migration runs only when the marker key is missing, so the store keeps a single copy
        // of old values across launches.
        if(!prefs.contains(SAFE_TRX_ENCRYPTED)) {
            // migrate contents from legacy double prefs to single encrypted prefs
            encryptAndClear(context.getSharedPreferences(SAHRED_PREF_prefs, Context.MODE_PRIVATE), prefs);
            // This file is copied after the run_once file, so a key present in both ends with this
            // file's value, because its commit comes later.
            encryptAndClear(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE), prefs);
            prefs.edit().putBoolean(SAFE_TRX_ENCRYPTED, true).commit();
        }

    }

    private static AppPreferences instance;

    /**
     * Synchronized so concurrent first calls cannot build two instances; only the first call's
     * context is kept, and later contexts are ignored.
     */
    public synchronized static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }

        return instance;
    }

    /**
     * Empties the source preferences, then writes the entries read before the clear into the
     * target in one commit.
     */
    private void encryptAndClear (SharedPreferences unSecured, SharedPreferences secure) {
        final Map<String,?> keys = unSecured.getAll();
        final Editor edit = unSecured.edit();
        // The source is cleared before the copy starts; the values come from the map read on the
        // line above.
        edit.clear();
        edit.commit();

        Editor secureEdit = secure.edit();

        // Only Boolean, String, Integer and Long values are copied; entries of any other type are
        // left out of the target.
        for(Map.Entry<String,?> entry : keys.entrySet()){
            Object v = entry.getValue();
            if(v instanceof Boolean) {
                secureEdit.putBoolean(entry.getKey(), ((Boolean) v).booleanValue());
            } else if (v instanceof String) {
                secureEdit.putString(entry.getKey(), ((String) v));
            } else if (v instanceof Integer) {
                secureEdit.putInt(entry.getKey(), ((Integer) v).intValue());
            } else if(v instanceof Long) {
                secureEdit.putLong(entry.getKey(), ((Long) v).longValue());
            }
        }
        secureEdit.commit();
    }

    /**
     * With no stored JSON this returns a fresh Trip instead of null.
     */
    public Trip getTrip() {
        String tripSerial = prefs.getString(TRIP, null);

        if (tripSerial == null) {
            return new Trip();
        }

        return (Trip) gson.fromJson(tripSerial, Trip.class);
    }

    public void setTrip(Trip trip) {
        String tripSerial;

        tripSerial = gson.toJson(trip);
        // The trip is written only when Gson produced a non-empty string; otherwise a warning is
        // logged and the old value stays.
        if (!TextUtils.isEmpty(tripSerial)) {
            Editor editor = prefs.edit();
            editor.putString(TRIP, tripSerial);
            editor.commit();
        } else {
            Bugfender.w(LOG_TAG,"Trying to save an empty or a null object!");
        }
    }

    public String getGroupCodeInfo() {
        String groupCodeInfo = prefs.getString(GROUP_CODE_INFO, null);

        // Check if expired
        if (groupCodeInfo != null) {
            // The stored value has the form "code::expiry", where the second part is a Unix time
            // in seconds; for example, "ABC::100" read at 150 seconds is expired, so it is cleared
            // and null is returned.
            String[] groupCodeInfoArr = groupCodeInfo.split("::");
            long groupCodeExpiry = Long.valueOf(groupCodeInfoArr[1]);
            // Compare times (in seconds)
            if((System.currentTimeMillis() / 1000L) > groupCodeExpiry) {
                // Clearing an expired code also resets the private-event flag to false, because
                // both are written in the same commit.
                setGroupCodeInfo(null, false);
                groupCodeInfo = null;
            }
        }

        return groupCodeInfo;
    }

    public boolean getIsPrivateEvent() {
        return prefs.getBoolean(GROUP_CODE_IS_PRIVATE_EVENT, false);
    }

    /**
     * Writes the code and its private-event flag together, so a reader never sees a new code with
     * the old flag.
     */
    public void setGroupCodeInfo(String groupCodeInfo, boolean isPrivate) {
        Editor editor = prefs.edit();
        editor.putString(GROUP_CODE_INFO, groupCodeInfo);
        editor.putBoolean(GROUP_CODE_IS_PRIVATE_EVENT, isPrivate);
        editor.commit();
    }

    public ReviewStatus getReviewStatus() {
        String statusSerial = prefs.getString(REVIEW_STATUS, null);

        // With no stored JSON this returns a fresh ReviewStatus.
        if (statusSerial == null) {
            return new ReviewStatus();
        }

        return (ReviewStatus) gson.fromJson(statusSerial, ReviewStatus.class);
    }

    public void setReviewStatus(ReviewStatus status) {
        String statusSerial;

        statusSerial = gson.toJson(status);
        if (!TextUtils.isEmpty(statusSerial)) {
            Editor editor = prefs.edit();
            editor.putString(REVIEW_STATUS, statusSerial);
            editor.commit();
        } else {
            Bugfender.w(LOG_TAG,"Trying to save an empty or a null object!");
        }
    }

    public void setCustomLanguageCode(String customLanguageCode) {
        // The custom language code is stored under the key "en".
        this.setString("en", customLanguageCode);
    }

    public String getCustomLanguageCode() {
        return this.getString("en");
    }

    public void setSavedActivity(String activityName) {
        setString("savedActivity", activityName);
    }

    public String getSavedActivity() {
        return getString("savedActivity");
    }

    public void setTrackMeTripVessel(boolean flag) {
        Editor editor = prefs.edit();
        editor.putBoolean("active_trip_has_vessel", flag);
        editor.commit();
    }

    public boolean activeTripHasVessel() {
        return prefs.getBoolean("active_trip_has_vessel", false);
    }

    public void setPurchaseToken(String f, String token) {
        // Tokens are stored under "SAFETRX_PURCHASE_TOKEN_" plus f; containsPurchaseToken checks
        // the same prefixed key.
        setString("SAFETRX_PURCHASE_TOKEN_" + f, token);
    }

    public String getPurchaseToken(String f) {
        return getString(f);
    }

    public boolean containsPurchaseToken(String f) {
        return contains("SAFETRX_PURCHASE_TOKEN_" + f);
    }

    public void removeTrip() {
        Editor editor = prefs.edit();
        editor.remove(TRIP);
        editor.commit();
    }

    public void setHelpScreenViewed(String helpScreen, boolean viewed) {
        initHelpScreenMapIfNecessary();

        // The previous value is read from the cached map, not from storage.
        final Boolean prevValue = helpScreenMap.get(helpScreen);

        // only do so if something is modified - prevent mass writes with the same data
        if (prevValue == null || prevValue != viewed) {
            helpScreenMap.put(helpScreen, viewed);

            String assistantSerial = new Gson().toJson(helpScreenMap);
            if (!TextUtils.isEmpty(assistantSerial)) {
                Editor editor = prefs.edit();
                editor.putString(ASSISTANT, assistantSerial);
                editor.commit();
            } else {
                Bugfender.w(LOG_TAG, "Trying to save an empty or a null AppAssistant object!");
            }
        }
    }

    private void initHelpScreenMapIfNecessary() {
        if (helpScreenMap == null) {
            String assistantSerial;
            Gson assistantDeserializer = new Gson();

            assistantSerial = prefs.getString(ASSISTANT, null);
            if (assistantSerial == null) {
                helpScreenMap = new HashMap<>();
            } else {
                // Deserialised as a raw HashMap, so JSON true and false come back as Boolean
                // values, which the lookups rely on.
                helpScreenMap = assistantDeserializer.fromJson(assistantSerial, HashMap.class);
            }
        }
    }

    public boolean isHelpScreenViewed(String helpScreen) {
        initHelpScreenMapIfNecessary();

        // A null screen name counts as already viewed; an unknown name counts as not viewed.
        if (helpScreen != null) {
            Boolean rez = helpScreenMap.get(helpScreen);
            if (rez != null) {
                return rez;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public void setPassword(String password) {
        setString(DelphinusConstants.PASSWORD, password);
    }

    public String getPassword() {
        return getString(DelphinusConstants.PASSWORD);
    }

    public void setUsername(String username) {
        setString("DELPHINUS_USERNAME", username);
    }

    public String getUsername() {
        return getString("DELPHINUS_USERNAME");
    }


    public String getFlotillaPassword() {
        return getString("<FLOTILLA_PASSWORD>");
    }

    public String getFlotillaUsername() {
        return getString("safetrx-api");
    }

    public Long getLong(String name) {
        return prefs.getLong(name, 0L);
    }

    public String getString(String name) {
        return prefs.getString(name, null);
    }

    public boolean getBool(String name) {
        return prefs.getBoolean(name, false);
    }

    public int getInt(String name) {
        return prefs.getInt(name, 0);
    }

    /**
     * A null value removes the key instead of storing null, so a later getString returns its null
     * default.
     */
    protected void setString(String name, String value) {
        Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(name);
        } else {
            editor.putString(name, value);
        }

        editor.commit();
    }

    public boolean contains(String name) {
        return prefs.contains(name);
    }

    public void put(String key, boolean value) {
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void put(String key, String value) {
        Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void put(String key, int value) {
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void put(String key, long value) {
        Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void remove(String key) {
        Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The accepted version and the EULA flag are written in the same commit, so hasAcceptedEULA
     * and getVersion stay consistent.
     */
    public void setAcceptedEULA(int version) {
        Editor editor = prefs.edit();
        editor.putInt("version", version);
        editor.putBoolean("eula", true);
        editor.commit();
    }

    public void setAcceptedWelcome() {
        Editor editor = prefs.edit();
        editor.putBoolean("welcome", true);
        editor.commit();
    }

    public void setENCWarningFlag(boolean on) {
        Editor editor = prefs.edit();
        editor.putBoolean("enc_flag", on);
        editor.commit();
    }

    public void setFlagAlphaStatus(boolean on) {
        Editor editor = prefs.edit();
        editor.putBoolean("flag_alpha_active", on);
        editor.commit();
    }

    public void setPreExistingTrackOnlyTrip(boolean on) {
        Editor editor = prefs.edit();
        editor.putBoolean("pre_existing_track_only_trip", on);
        editor.commit();
    }

    public void setEmergencyTrackingStatus(boolean on) {
        Editor editor = prefs.edit();
        editor.putBoolean("active_emergency_trip", on);
        editor.commit();
    }

    public void setAssistanceTrackingStatus(boolean on) {
        Editor editor = prefs.edit();
        editor.putBoolean("active_assistance_trip", on);
        editor.commit();
    }

    public void setAcknowledgedWelcome(String title) {
        Editor editor = prefs.edit();
        editor.putBoolean(title, true);
        editor.commit();
    }

    public void setSuspendedTripStatus(boolean on) {
        Editor editor = prefs.edit();
        editor.putBoolean("suspended_trip", on);
        editor.commit();
    }

    public boolean hasAcceptedEULA() {
        return prefs.getBoolean("eula", false);
    }

    public boolean hasAcceptedWelcome() {
        return prefs.getBoolean("welcome", false);
    }

    public boolean hasAcceptedENCWarning() {
        return prefs.getBoolean("enc_flag", false);
    }

    public boolean hasActiveFlagAlpha() {
        return prefs.getBoolean("flag_alpha_active", false);
    }

    public boolean hasActiveEmergencyTrip() {
        return prefs.getBoolean("active_emergency_trip", false);
    }

    public boolean hasActiveAssistanceTrip() {
        return prefs.getBoolean("active_assistance_trip", false);
    }

    public boolean hasPreExistingTrackOnlyTrip() {
        return prefs.getBoolean("pre_existing_track_only_trip", false);
    }

    public boolean hasSuspendedTrip() {
        return prefs.getBoolean("suspended_trip", false);
    }

    /**
     * Returns -1 when no EULA version has been stored, for example after clearOnUpdateOrNewInstall
     * removes it.
     */
    public int getVersion() {
        return prefs.getInt("version", -1);
    }

    /**
     * Keeps the EULA, welcome, version and help keys and removes all others; for example, "trip"
     * is removed while "eula" stays.
     */
    public void clearOnLogout() {
        clear(Arrays.asList(new String[]{"eula", "welcome", "version", "help"}));
    }

    /**
     * Keeps only the phone-verified flag and the login credentials, so an update or reinstall
     * clears all other state, including EULA acceptance.
     */
    public void clearOnUpdateOrNewInstall() {
        clear(Arrays.asList("safetrx.PHONE_NUMBER_VERFIED",
                "DELPHINUS_USERNAME",
                DelphinusConstants.PASSWORD));
    }

    /**
     * keysExceptions lists the keys to keep, not the keys to remove; the commit only happens when
     * getAll returned a map.
     */
    private void clear(List keysExceptions) {
        Editor editor = prefs.edit();

        final Map<String, ?> keys = prefs.getAll();
        if (keys != null) {
            for (String key : keys.keySet()) {
                // Keys starting with MESSAGE_ always survive, so acknowledgedWelcomeForVersion
                // keeps its answers across logout and update.
                if (!keysExceptions.contains(key) && key != null && !key.startsWith("MESSAGE_")) {
                    editor.remove(key);
                }
            }
            editor.commit();
        }

        // clear in-memory structs associated with clearing prefs.

        helpScreenMap = null;
    }

    /**
     * Reads the flag under "MESSAGE_" plus the number, for example "MESSAGE_3" for 3; it defaults
     * to false.
     */
    public boolean acknowledgedWelcomeForVersion(int message) {
        return prefs.getBoolean("MESSAGE_" + message, false);
    }

    public void markPhoneNumberAsVerified() {
        Editor editor = prefs.edit();
        editor.putBoolean("safetrx.PHONE_NUMBER_VERFIED", true);
        editor.commit();
    }

    public boolean phoneNumberVerified() {
        return prefs.getBoolean("safetrx.PHONE_NUMBER_VERFIED", false);
    }

    /**
     * Falls back to "0.01" when the package manager cannot find this package.
     */
    protected String getVersionName() {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0.01";
        }
        return versionName;
    }

    /**
     * Returns the stored ID if there is one; otherwise it uses ANDROID_ID, or a random UUID when
     * that is null or empty, and stores the result so later calls return the same value.
     */
    public String getDeviceId() {
        String deviceId = prefs.getString("safetrx.DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (deviceId == null || deviceId.length() == 0) {
                deviceId = UUID.randomUUID().toString();
            }
            final Editor editor = prefs.edit();
            editor.putString("safetrx.DEVICE_ID", deviceId);
            editor.commit();
        }
        return deviceId;
    }

    public void setTilesetModified(long modified) {
        Editor editor = prefs.edit();
        editor.putLong("safetrx.PREFS_TILESET_MODIFIED", modified);
        editor.commit();
    }

    public long getTilesetModified() {
        return prefs.getLong("safetrx.PREFS_TILESET_MODIFIED", 0);
    }

    /**
     * The key is authname itself; -1 means no map type has been stored for it.
     */
    public int getSelectedMapType(String authname) {
        return prefs.getInt(authname, -1);
    }

}
