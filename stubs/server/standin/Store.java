package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.domain.AssetConfigResponse;
import ie.velvinor.delphinus.domain.Category;
import ie.velvinor.delphinus.domain.EmergencyNumberResponse;
import ie.velvinor.delphinus.domain.Features;
import ie.velvinor.delphinus.domain.PhotoTripPoint;
import ie.velvinor.delphinus.domain.StorePurchaseInformationRequest;
import ie.velvinor.delphinus.domain.Transport;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.safetrx.domain.VesselType;
import ie.velvinor.safetrx.model.FlotillaValidationResponse.FlotillaValidationData;
import ie.velvinor.safetrx.model.OutOfTripEmergencyCall;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;
import ie.velvinor.safetrx.model.SharePointRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's in-memory data: what users create through the app, and what only the server
 * holds (read from seed.json). Handlers lock on this object while they read or change it. The
 * public methods are for tests that look at what the app sent.
 */
public final class Store {

    /** A registered user with the password the server checks, and what hangs off the account. */
    static final class Account {
        User user;
        String password;
        /** Custom checklist items per vessel reference id, by category id. */
        final Map<String, Map<String, List<String>>> customChecklistItems = new LinkedHashMap<>();
        final Map<String, byte[]> vesselImages = new LinkedHashMap<>();
        final Map<String, Transport> transports = new LinkedHashMap<>();
        final Map<String, byte[]> transportImages = new LinkedHashMap<>();
        /** Developer payloads handed out for purchases, by SKU. */
        final Map<String, String> skuPayloads = new LinkedHashMap<>();
    }

    /** A trip as the app sent it, with the server's id, token, status and received pings. */
    static final class TripRecord {
        Trip trip;
        /** "MEMBER" or "OPERATOR" once closed. */
        String closedBy;
        /** Each received ping's points, in arrival order, with the ping's transaction id. */
        final List<ReceivedPing> pings = new ArrayList<>();
        /** "EMERGENCY", "ASSISTANCE" or "NONE", from the call bits of the pings. */
        String alertState = "NONE";
    }

    static final class ReceivedPing {
        final String transId;
        final List<TripPoint> points;
        final long receivedMillis = System.currentTimeMillis();

        ReceivedPing(String transId, List<TripPoint> points) {
            this.transId = transId;
            this.points = points;
        }
    }

    static final class Photo {
        String mediaId;
        String tripId;
        String userId;
        String transId;
        PhotoTripPoint point;
        byte[] image;
    }

    /** A diving flag (flag alpha) raised during a trip, or held in the seed. */
    static final class FlagAlpha {
        String tripId;
        double latitude;
        double longitude;
        String datetime;
    }

    static final class VesselToken {
        String userId;
        /** Null for a new vessel. */
        String vesselId;
    }

    static final class GroupShare {
        String code;
        String ownerUserId;
        String country;
        long expiresUnix;
        final List<String> memberUserIds = new ArrayList<>();
    }

    static final class FlotillaEvent {
        String code;
        String domainCode;
        FlotillaValidationData data;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Gson gson;
    final JsonObject seed;

    // What users create
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, TripRecord> trips = new LinkedHashMap<>();
    final Map<String, Photo> photos = new LinkedHashMap<>();
    final Map<String, FlagAlpha> raisedFlagAlphas = new LinkedHashMap<>();
    final Map<String, VesselToken> vesselTokens = new LinkedHashMap<>();
    final Map<String, Asset> assets = new LinkedHashMap<>();
    final Map<String, SharePointRequest> sharePoints = new LinkedHashMap<>();
    final Map<String, GroupShare> groupShares = new LinkedHashMap<>();
    final List<OutOfTripEmergencyCall> emergencyCalls = new ArrayList<>();
    final Map<String, List<String>> logs = new LinkedHashMap<>();
    final List<StorePurchaseInformationRequest> purchaseRecords = new ArrayList<>();
    /** Batches of performance pings received, by batch id. */
    final Map<String, Integer> performanceBatches = new LinkedHashMap<>();

    // What only the server holds
    final List<VesselType> vesselTypes;
    final Features newUserFeatures;
    final String newUserType;
    final List<EmergencyNumberResponse> emergencyNumbers;
    final Map<String, List<Category>> checklists = new LinkedHashMap<>();
    final AssetConfigResponse assetConfig;
    final List<SafeTrxBroadcast> messages;
    final List<FlagAlpha> seedFlagAlphas;
    final JsonArray aisVessels;
    final Map<String, FlotillaEvent> flotillaEvents = new LinkedHashMap<>();
    final long startedMillis = System.currentTimeMillis();

    Store(Gson gson, Path seedFile) {
        this.gson = gson;
        try {
            seed = gson.fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed file " + seedFile.toAbsolutePath(), e);
        }
        vesselTypes = gson.fromJson(seed.get("vesselTypes"), new TypeToken<List<VesselType>>() {}.getType());
        JsonObject newUser = seed.getAsJsonObject("newUser");
        newUserFeatures = gson.fromJson(newUser.get("features"), Features.class);
        newUserType = newUser.get("type").getAsString();
        emergencyNumbers = gson.fromJson(seed.get("emergencyNumbers"), new TypeToken<List<EmergencyNumberResponse>>() {}.getType());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("checklists").entrySet()) {
            checklists.put(e.getKey(), gson.fromJson(e.getValue(), new TypeToken<List<Category>>() {}.getType()));
        }
        assetConfig = gson.fromJson(seed.get("assetConfig"), AssetConfigResponse.class);
        messages = gson.fromJson(seed.get("messages"), new TypeToken<List<SafeTrxBroadcast>>() {}.getType());
        seedFlagAlphas = gson.fromJson(seed.get("flagAlphas"), new TypeToken<List<FlagAlpha>>() {}.getType());
        aisVessels = seed.getAsJsonArray("aisVessels");
        JsonObject flotilla = seed.getAsJsonObject("flotilla");
        long startedUnix = startedMillis / 1000;
        for (JsonElement e : flotilla.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            FlotillaEvent event = new FlotillaEvent();
            event.code = o.get("code").getAsString();
            event.domainCode = o.get("domainCode").getAsString();
            event.data = gson.fromJson(o.get("data"), FlotillaValidationData.class);
            // The seed gives the event's times in hours from the server's start, so it never goes stale.
            event.data.setEventTimeRegistrationUnix(startedUnix + 3600L * o.get("registrationOpensInHours").getAsLong());
            event.data.setEventTimeStartUnix(startedUnix + 3600L * o.get("startsInHours").getAsLong());
            event.data.setEventTimeEndUnix(startedUnix + 3600L * o.get("endsInHours").getAsLong());
            event.data.setSafeTrxDomainCode(event.domainCode);
            event.data.setEventIconUrl("/events/" + event.code + "/icon.png");
            flotillaEvents.put(event.code.toUpperCase(), event);
        }
    }

    static String newId() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String newCode(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return s.toString();
    }

    Account accountByUsername(String username) {
        for (Account a : accounts.values()) {
            if (a.user.getUsername() != null && a.user.getUsername().equalsIgnoreCase(username)) {
                return a;
            }
        }
        return null;
    }

    /** The user's trip that is still open (not closed), or null. */
    TripRecord openTrip(String userId) {
        for (TripRecord t : trips.values()) {
            if (userId.equals(t.trip.getUserId()) && t.closedBy == null) {
                return t;
            }
        }
        return null;
    }

    // ---- For tests: what the app sent and what the server holds ----

    /** The registered user with this user name (as the server holds it), or null. */
    public synchronized User user(String username) {
        Account a = accountByUsername(username);
        return a == null ? null : a.user;
    }

    public synchronized List<User> users() {
        List<User> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            list.add(a.user);
        }
        return list;
    }

    /** The user's trips in the order they were created; each carries the server's id, token and status. */
    public synchronized List<Trip> trips(String userId) {
        List<Trip> list = new ArrayList<>();
        for (TripRecord t : trips.values()) {
            if (userId.equals(t.trip.getUserId())) {
                list.add(t.trip);
            }
        }
        return list;
    }

    /** Every point received for the trip through pings, in arrival order. */
    public synchronized List<TripPoint> points(String tripId) {
        List<TripPoint> list = new ArrayList<>();
        TripRecord t = trips.get(tripId);
        if (t != null) {
            for (ReceivedPing p : t.pings) {
                list.addAll(p.points);
            }
        }
        return list;
    }

    /** Who closed the trip: "MEMBER", "OPERATOR", or null while it is open. */
    public synchronized String closedBy(String tripId) {
        TripRecord t = trips.get(tripId);
        return t == null ? null : t.closedBy;
    }

    /** Closes a trip as the rescue operator would; the app then hears 409 "OPERATOR CLOSED". */
    public synchronized void closeTripAsOperator(String tripId) {
        TripRecord t = trips.get(tripId);
        if (t != null && t.closedBy == null) {
            Rest.close(t, "OPERATOR");
            raisedFlagAlphas.remove(tripId);
        }
    }

    /** The images of the incident photos received for this trip id, or from this user id. */
    public synchronized List<byte[]> photos(String tripOrUserId) {
        List<byte[]> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (tripOrUserId.equals(p.tripId) || tripOrUserId.equals(p.userId)) {
                list.add(p.image);
            }
        }
        return list;
    }

    /** The points (position, comment, incident type) of the incident photos received for this trip id, or from this user id. */
    public synchronized List<PhotoTripPoint> photoPoints(String tripOrUserId) {
        List<PhotoTripPoint> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (tripOrUserId.equals(p.tripId) || tripOrUserId.equals(p.userId)) {
                list.add(p.point);
            }
        }
        return list;
    }

    public synchronized List<OutOfTripEmergencyCall> emergencyCalls() {
        return new ArrayList<>(emergencyCalls);
    }

    /** The positions shared, by the token the server gave each. */
    public synchronized Map<String, SharePointRequest> sharePoints() {
        return new LinkedHashMap<>(sharePoints);
    }

    public synchronized List<Asset> assets() {
        return new ArrayList<>(assets.values());
    }

    /** The user's transports as the server holds them, by reference id. */
    public synchronized Map<String, Transport> transports(String userId) {
        Account a = accounts.get(userId);
        return a == null ? new LinkedHashMap<>() : new LinkedHashMap<>(a.transports);
    }

    /** The image stored for the user's transport, or null. */
    public synchronized byte[] transportImage(String userId, String transportId) {
        Account a = accounts.get(userId);
        return a == null ? null : a.transportImages.get(transportId);
    }

    /** Records a self-test transmission from an asset's beacon, as its provider would pass it on. */
    public synchronized void assetTransmission(String assetId, double latitude, double longitude) {
        for (Asset a : assets.values()) {
            if (assetId.equals(a.getAssetId())) {
                Rest.recordSelfTest(this, a, latitude, longitude);
            }
        }
    }
}
