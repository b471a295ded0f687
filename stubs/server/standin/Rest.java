package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.domain.AssetSelfTestRequest;
import ie.velvinor.delphinus.domain.AssetSelfTestResult;
import ie.velvinor.delphinus.domain.Category;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.CreditItem;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.EngineTypeEnum;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.IncidentPhotoResponse;
import ie.velvinor.delphinus.domain.ListType;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.RegisterTransportRequest;
import ie.velvinor.delphinus.domain.RegisterUserRequest;
import ie.velvinor.delphinus.domain.StorePurchaseInformationRequest;
import ie.velvinor.delphinus.domain.Transport;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripSyncRequest;
import ie.velvinor.delphinus.domain.UpdateIceListRequest;
import ie.velvinor.delphinus.domain.UpdateTripRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.VerifyPhoneNumberRequest;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.VesselChecklist;
import ie.velvinor.delphinus.domain.VesselTypeEnum;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.net.model.SyncTripsResponse;
import ie.velvinor.delphinus.net.model.TripDetailsResponse;
import ie.velvinor.delphinus.net.model.TripStatus;
import ie.velvinor.safetrx.model.ChangeEmailRequest;
import ie.velvinor.safetrx.model.ChangePasswordRequest;
import ie.velvinor.safetrx.model.DeleteUserRequest;
import ie.velvinor.safetrx.model.FlotillaValidationResponse;
import ie.velvinor.safetrx.model.GenderEnum;
import ie.velvinor.safetrx.model.GroupActivityResponse;
import ie.velvinor.safetrx.model.GroupShareCodeRequest;
import ie.velvinor.safetrx.model.GroupShareCodeResponse;
import ie.velvinor.safetrx.model.OutOfTripEmergencyCall;
import ie.velvinor.safetrx.model.PingResponse;
import ie.velvinor.safetrx.model.RelatedTripsResponse;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;
import ie.velvinor.safetrx.model.SharePointRequest;
import ie.velvinor.safetrx.model.SharePointResponse;
import ie.velvinor.safetrx.model.UpdateMemberRequest;
import ie.velvinor.safetrx.model.UpdateTransportRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The REST API of ServiceClient (base, alt base and flotilla URLs). Each handler does the call's
 * work on the Store, under the Store's lock, and answers with the project's own classes.
 */
final class Rest {

    /** Diving flags count as "nearby" within this distance, the radius the app's map draws. */
    static final double FLAG_ALPHA_RADIUS_METRES = 1000;
    /** Notification code 1 of a ping response: a diving flag (flag alpha) is active nearby. */
    static final int FLAG_ALPHA_NEARBY = 1;

    private final Store store;
    private final Gson gson;

    Rest(Store store) {
        this.store = store;
        this.gson = store.gson;
    }

    void register(StandInServer.Router r) {
        // Account
        r.on("POST", "mobile/users", this::createUser, store);
        r.on("POST", "mobile/login", this::login, store);
        r.on("GET", "mobile/vesseltypes", h -> { auth(h); h.json(200, store.vesselTypes); }, store);
        r.on("PUT", "mobile/users/sku", this::consumePurchase, store);
        r.on("PUT", "mobile/users/([^/]+)/phone", this::updatePhone, store);
        r.on("PUT", "mobile/users/([^/]+)/password", this::changePassword, store);
        r.on("PUT", "mobile/users/([^/]+)/username/([^/]+)", this::changeEmail, store);
        r.on("PUT", "mobile/users/([^/]+)/message/([^/]+)", this::markMessageAsRead, store);
        r.on("PUT", "mobile/users/([^/]+)/turn_onoff_ice", this::turnIcesOnOff, store);
        r.on("POST", "mobile/users/([^/]+)/ice", this::addIce, store);
        r.on("PUT", "mobile/users/([^/]+)/ice", this::updateIce, store);
        r.on("DELETE", "mobile/users/([^/]+)/ice/([^/]+)", this::deleteIce, store);
        // Vessels
        r.on("POST", "mobile/users/vessels/token/([^/]+)", this::vesselToken, store);
        r.on("GET", "mobile/users/vessels/([^/]+)", this::vessels, store);
        r.on("POST", "mobile/users/vessels/([^/]+)", this::saveVessel, store);
        r.on("GET", "mobile/users/([^/]+)/vessels/([^/]+)/checklist", this::checklist, store);
        r.on("PUT", "mobile/users/([^/]+)/vessels/([^/]+)/checklist", this::saveChecklist, store);
        // Transports
        r.on("GET", "mobile/users/([^/]+)/transports/([^/]+)/image", this::transportImage, store);
        r.on("POST", "mobile/users/([^/]+)/transports/([^/]+)/image", this::updateTransportImage, store);
        r.on("GET", "mobile/users/([^/]+)/transports/([^/]+)", this::transport, store);
        r.on("DELETE", "mobile/users/([^/]+)/transports/([^/]+)", this::deleteTransport, store);
        r.on("POST", "mobile/users/([^/]+)/transports", this::createTransport, store);
        r.on("PUT", "mobile/users/([^/]+)/transports", this::updateTransport, store);
        // Trips
        r.on("POST", "mobile/users/([^/]+)/trips", this::createTrip, store);
        r.on("POST", "mobile/users/([^/]+)/sync_trips", this::syncTrips, store);
        r.on("PUT", "mobile/end/([^/]+)/([^/]+)", this::endTrip, store);
        r.on("GET", "mobile/trips/([^/]+)", this::hasActiveTrip, store);
        r.on("POST", "mobile/trips", this::updateTrip, store);
        r.on("GET", "api/mobile/trips/related/([^/]+)", this::relatedTrips, store);
        r.on("POST", "apix/v2018/ping", this::ping, store);
        r.on("POST", "mobile/performanceping", this::performancePing, store);
        r.on("POST", "mobile/ping/incident_photo", this::incidentPhoto, store);
        r.on("POST", "mobile/ootec", this::outOfTripEmergencyCall, store);
        r.on("POST", "mobile/sharePoint", this::sharePoint, store);
        // Purchases (the billing stand-in answers unpaid)
        r.on("GET", "mobile/products", h -> { auth(h); h.json(200, store.seed.get("products")); }, store);
        r.on("POST", "mobile/subscriptions/play", this::recordPurchase, store);
        r.on("PUT", "mobile/subscriptions/play", this::recordPurchase, store);
        r.on("POST", "mobile/users/([^/]+)/sku/([^/]+)", this::generateDeveloperPayload, store);
        r.on("GET", "mobile/users/([^/]+)/sku/([^/]+)/([^/]+)", this::verifyDeveloperPayload, store);
        // Member update and delete, trip delete (after every longer mobile/users path)
        r.on("PUT", "mobile/users/([^/]+)", this::updateMember, store);
        r.on("DELETE", "mobile/users/([^/]+)", this::deleteMember, store);
        r.on("DELETE", "mobile/users/([^/]+)/([^/]+)", this::deleteTrip, store);
        r.on("POST", "mobile/logs/([^/]+)", this::log, store);
        // Assets
        r.on("GET", "asset/config", h -> { auth(h); h.json(200, store.assetConfig); }, store);
        r.on("POST", "asset/self-test", this::saveSelfTest, store);
        r.on("GET", "asset/user/([^/]+)", this::userAssets, store);
        r.on("POST", "asset/([^/]+)/create_or_link", this::createOrLinkAsset, store);
        r.on("GET", "asset/([^/]+)", this::refreshAsset, store);
        r.on("POST", "asset/([^/]+)", this::updateAsset, store);
        r.on("DELETE", "asset/([^/]+)", this::removeAsset, store);
        // Server-held feeds on the alt base
        r.on("GET", "apix/admin/messagecentre", this::messages, store);
        r.on("GET", "apix/ais/json", this::ais, store);
        r.on("GET", "api/mobile/flagalphas", this::flagAlphas, store);
        // Flotilla
        r.on("GET", "api/events/liveinfo/([^/]+)", this::flotillaEvent, store);
        r.on("POST", "api/events/joingroupshare/([^/]+)", this::joinGroupShare, store);
        r.on("POST", "api/events/generategroupsharecode/([^/]+)", this::generateGroupShareCode, store);
    }

    // ---------------------------------------------------------------- auth

    /** The account whose user name and password the Basic header carries; 401 otherwise. */
    Store.Account auth(Http h) {
        String[] c = h.basicCredentials();
        Store.Account a = c == null ? null : store.accountByUsername(c[0]);
        if (a == null || !a.password.equals(c[1])) {
            throw new Http.Error(401, "Unknown user name or wrong password");
        }
        return a;
    }

    /** As auth, and the user id in the URL must be the caller's own. */
    Store.Account auth(Http h, String userId) {
        Store.Account a = auth(h);
        if (!a.user.getUserId().equals(userId)) {
            throw new Http.Error(403, "Not this user's account");
        }
        return a;
    }

    private Store.TripRecord ownTrip(Store.Account a, String tripId) {
        Store.TripRecord t = store.trips.get(tripId);
        if (t == null || !a.user.getUserId().equals(t.trip.getUserId())) {
            throw new Http.Error(404, "No such trip");
        }
        return t;
    }

    /** The user as the app receives it: everything but the password. */
    private User publicCopy(User user) {
        User copy = gson.fromJson(gson.toJsonTree(user), User.class);
        copy.setPassword(null);
        return copy;
    }

    // ---------------------------------------------------------------- account

    private void createUser(Http h) {
        RegisterUserRequest req = h.json(RegisterUserRequest.class);
        User user = gson.fromJson(gson.toJsonTree(req), User.class);
        if (blank(user.getUsername()) || blank(user.getPassword())) {
            throw new Http.Error(400, "A user name and a password are needed");
        }
        if (store.accountByUsername(user.getUsername()) != null) {
            throw new Http.Error(409, "The user name is already registered");
        }
        Store.Account a = new Store.Account();
        a.password = user.getPassword();
        user.setPassword(null);
        Obj.set(user, "userId", Store.newId());
        Obj.set(user, "type", store.newUserType);
        Obj.set(user, "features", gson.fromJson(gson.toJsonTree(store.newUserFeatures), store.newUserFeatures.getClass()));
        if (blank(user.getEmail())) {
            user.setEmail(user.getUsername());
        }
        // Every member holds a gender; one who gave none is "prefer not to say", the app's own default.
        if (user.getGender() == null) {
            user.setGender(GenderEnum.DECLINE);
        }
        user.setVessels(new ArrayList<>());
        user.setIces(new ArrayList<>());
        user.setCredit(new Credit(new CreditItem(), new CreditItem()));
        a.user = user;
        store.accounts.put(user.getUserId(), a);
        h.json(201, publicCopy(user));
    }

    private void login(Http h) {
        Store.Account a = auth(h);
        LoginRequest req = h.json(LoginRequest.class);
        if (!a.user.getUsername().equalsIgnoreCase(String.valueOf(req.getUsername()))) {
            throw new Http.Error(401, "The request names another user");
        }
        h.json(200, publicCopy(a.user));
    }

    private void updateMember(Http h) {
        Store.Account a = auth(h, h.group(1));
        UpdateMemberRequest req = h.json(UpdateMemberRequest.class);
        JsonObject merged = gson.toJsonTree(a.user).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : gson.toJsonTree(req).getAsJsonObject().entrySet()) {
            merged.add(e.getKey(), e.getValue());
        }
        a.user = gson.fromJson(merged, User.class);
        h.empty(200);
    }

    private void deleteMember(Http h) {
        Store.Account a = auth(h, h.group(1));
        DeleteUserRequest req = h.json(DeleteUserRequest.class);
        if (!a.password.equals(Obj.get(req, "password"))) {
            throw new Http.Error(401, "Wrong password");
        }
        String userId = a.user.getUserId();
        store.accounts.remove(userId);
        store.trips.values().removeIf(t -> userId.equals(t.trip.getUserId()));
        store.photos.values().removeIf(p -> userId.equals(p.userId));
        for (Asset asset : store.assets.values()) {
            if (userId.equals(asset.getLinkedUserId())) {
                asset.setLinkedUserId(null);
            }
        }
        h.empty(200);
    }

    private void changePassword(Http h) {
        Store.Account a = auth(h, h.group(1));
        ChangePasswordRequest req = h.json(ChangePasswordRequest.class);
        if (!a.password.equals(Obj.get(req, "oldPassword"))) {
            throw new Http.Error(401, "Wrong password");
        }
        String newPassword = (String) Obj.get(req, "newPassword");
        if (blank(newPassword)) {
            throw new Http.Error(400, "The new password is empty");
        }
        a.password = newPassword;
        h.empty(200);
    }

    private void changeEmail(Http h) {
        Store.Account a = auth(h, h.group(1));
        ChangeEmailRequest req = h.json(ChangeEmailRequest.class);
        String email = (String) Obj.get(req, "email");
        if (blank(email) || !email.equals(h.group(2)) || !email.contains("@")) {
            throw new Http.Error(400, "The email address in the path and body differ or is not an address");
        }
        Store.Account other = store.accountByUsername(email);
        if (other != null && other != a) {
            throw new Http.Error(409, "The email address is already registered");
        }
        a.user.setUsername(email);
        a.user.setEmail(email);
        h.empty(200);
    }

    private void updatePhone(Http h) {
        Store.Account a = auth(h, h.group(1));
        VerifyPhoneNumberRequest req = h.json(VerifyPhoneNumberRequest.class);
        if (blank(req.getNewPhone())) {
            throw new Http.Error(400, "No phone number");
        }
        a.user.setPhone(req.getNewPhone());
        h.text(200, a.user.getPhone());
    }

    private void markMessageAsRead(Http h) {
        Store.Account a = auth(h, h.group(1));
        String messageId = h.group(2);
        boolean known = false;
        for (SafeTrxBroadcast m : store.messages) {
            known |= messageId.equals(m.get_id());
        }
        if (!known) {
            throw new Http.Error(404, "No such message");
        }
        a.user.markMessageAsViewed(messageId);
        h.empty(200);
    }

    // ---------------------------------------------------------------- emergency contacts

    private List<Ice> ices(Store.Account a) {
        if (a.user.getIces() == null) {
            a.user.setIces(new ArrayList<>());
        }
        return a.user.getIces();
    }

    private void addIce(Http h) {
        Store.Account a = auth(h, h.group(1));
        Ice ice = h.json(Ice.class);
        if (blank(ice.getName()) || blank(ice.getPhone())) {
            throw new Http.Error(400, "A contact needs a name and a phone number");
        }
        ice.setReferenceId(Store.newId());
        ices(a).add(ice);
        h.json(201, ice);
    }

    private void updateIce(Http h) {
        Store.Account a = auth(h, h.group(1));
        Ice ice = h.json(Ice.class);
        List<Ice> ices = ices(a);
        for (int i = 0; i < ices.size(); i++) {
            if (ices.get(i).getReferenceId().equals(ice.getReferenceId())) {
                ices.set(i, ice);
                h.json(200, ice);
                return;
            }
        }
        throw new Http.Error(404, "No such contact");
    }

    private void deleteIce(Http h) {
        Store.Account a = auth(h, h.group(1));
        if (!ices(a).removeIf(i -> h.group(2).equals(i.getReferenceId()))) {
            throw new Http.Error(404, "No such contact");
        }
        h.empty(200);
    }

    private void turnIcesOnOff(Http h) {
        Store.Account a = auth(h, h.group(1));
        UpdateIceListRequest req = h.json(UpdateIceListRequest.class);
        if (req.getIceContactList() == null) {
            throw new Http.Error(400, "No contacts");
        }
        for (Ice change : req.getIceContactList()) {
            for (Ice ice : ices(a)) {
                if (ice.getReferenceId().equals(change.getReferenceId())) {
                    ice.setActive(change.isActive());
                }
            }
        }
        h.empty(200);
    }

    // ---------------------------------------------------------------- vessels

    private Vessel ownVessel(Store.Account a, String vesselId) {
        if (a.user.getVessels() != null) {
            for (Vessel v : a.user.getVessels()) {
                if (vesselId.equals(v.getReferenceId())) {
                    return v;
                }
            }
        }
        throw new Http.Error(404, "No such vessel");
    }

    private void vesselToken(Http h) {
        Store.Account a = auth(h);
        Store.VesselToken token = new Store.VesselToken();
        token.userId = a.user.getUserId();
        if (!"new".equals(h.group(1))) {
            token.vesselId = ownVessel(a, h.group(1)).getReferenceId();
        }
        String value = Store.newId();
        store.vesselTokens.put(value, token);
        h.text(200, value);
    }

    private void vessels(Http h) {
        Store.Account a = auth(h, h.group(1));
        h.json(200, a.user.getVessels() == null ? Collections.emptyList() : a.user.getVessels());
    }

    /**
     * Saves a vessel: JSON, or multipart with a "vessel" part and an optional "image" part. The
     * caller is the user (Basic) or holds a one-time vessel token (header X-Vessel-Token) from
     * mobile/users/vessels/token, which fixes which vessel may be saved.
     */
    private void saveVessel(Http h) {
        String userId = h.group(1);
        Store.Account a;
        String tokenVesselId = null;
        String tokenValue = h.header("X-Vessel-Token");
        if (tokenValue != null) {
            Store.VesselToken token = store.vesselTokens.get(tokenValue);
            if (token == null || !token.userId.equals(userId)) {
                throw new Http.Error(401, "Unknown or used vessel token");
            }
            a = store.accounts.get(userId);
            tokenVesselId = token.vesselId == null ? "new" : token.vesselId;
        } else {
            a = auth(h, userId);
        }
        Vessel vessel;
        byte[] image = null;
        if (h.isMultipart()) {
            Map<String, Http.Part> parts = h.parts();
            if (!parts.containsKey("vessel")) {
                throw new Http.Error(400, "No vessel part");
            }
            vessel = h.json(parts.get("vessel").text(), Vessel.class);
            image = parts.containsKey("image") ? parts.get("image").data : null;
        } else {
            vessel = h.json(Vessel.class);
        }
        if (blank(vessel.getName())) {
            throw new Http.Error(400, "A vessel needs a name");
        }
        if (tokenVesselId != null) {
            String asked = vessel.getReferenceId() == null ? "new" : vessel.getReferenceId();
            if (!asked.equals(tokenVesselId)) {
                throw new Http.Error(403, "The token is for another vessel");
            }
        }
        if (a.user.getVessels() == null) {
            a.user.setVessels(new ArrayList<>());
        }
        List<Vessel> vessels = a.user.getVessels();
        if (vessel.getReferenceId() == null) {
            vessel.setReferenceId(Store.newId());
            vessels.add(vessel);
        } else {
            Vessel old = ownVessel(a, vessel.getReferenceId());
            if (vessel.getImagePath() == null) {
                vessel.setImagePath(old.getImagePath());
            }
            vessels.set(vessels.indexOf(old), vessel);
        }
        if (tokenValue != null) {
            // From now on the token is good for this vessel only (its later saves and checklist).
            store.vesselTokens.get(tokenValue).vesselId = vessel.getReferenceId();
        }
        if (image != null && image.length > 0) {
            a.vesselImages.put(vessel.getReferenceId(), image);
        }
        h.text(200, vessel.getReferenceId());
    }

    /** The checklist of the vessel's type (or the default one), with the user's own items. */
    private void checklist(Http h) {
        Store.Account a = auth(h, h.group(1));
        Vessel vessel = ownVessel(a, h.group(2));
        VesselTypeEnum type = vesselType(vessel);
        List<Category> categories = store.checklists.get(type != null && store.checklists.containsKey(type.name()) ? type.name() : "DEFAULT");
        VesselChecklist checklist = new VesselChecklist();
        checklist.set_id(vessel.getReferenceId());
        checklist.setCategories(categories);
        Map<String, List<String>> custom = a.customChecklistItems.get(vessel.getReferenceId());
        checklist.setCustomItems(custom != null ? custom : new LinkedHashMap<>());
        Obj.set(checklist, "showOnDevice", vessel.hasChecklist());
        Obj.set(checklist, "vesselType", type);
        Obj.set(checklist, "engine", vessel.hasEngine() ? EngineTypeEnum.INBOARD : EngineTypeEnum.NONE);
        Obj.set(checklist, "listType", ListType.SAIL_PLAN);
        h.json(200, checklist);
    }

    /** Stores the user's own checklist items (the vessel page's checklist section). */
    private void saveChecklist(Http h) {
        String tokenValue = h.header("X-Vessel-Token");
        Store.Account a;
        if (tokenValue != null) {
            Store.VesselToken token = store.vesselTokens.get(tokenValue);
            if (token == null || !token.userId.equals(h.group(1)) || !h.group(2).equals(token.vesselId)) {
                throw new Http.Error(401, "Unknown vessel token");
            }
            a = store.accounts.get(h.group(1));
        } else {
            a = auth(h, h.group(1));
        }
        Vessel vessel = ownVessel(a, h.group(2));
        VesselChecklist checklist = h.json(VesselChecklist.class);
        Map<String, List<String>> items = new LinkedHashMap<>();
        if (checklist.getCustomItems() != null) {
            for (Map.Entry<String, List<String>> e : checklist.getCustomItems().entrySet()) {
                List<String> names = new ArrayList<>();
                for (String name : e.getValue()) {
                    if (!blank(name)) {
                        names.add(name.trim());
                    }
                }
                items.put(e.getKey(), names);
            }
        }
        a.customChecklistItems.put(vessel.getReferenceId(), items);
        h.empty(200);
    }

    static VesselTypeEnum vesselType(Vessel vessel) {
        for (String name : new String[]{vessel.getType(), vessel.getCraftType()}) {
            if (name != null) {
                try {
                    return VesselTypeEnum.valueOf(name.trim().toUpperCase());
                } catch (IllegalArgumentException e) {
                    // not a type name
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- transports

    private Transport ownTransport(Store.Account a, String id) {
        Transport t = a.transports.get(id);
        if (t == null) {
            throw new Http.Error(404, "No such transport");
        }
        return t;
    }

    private void createTransport(Http h) {
        Store.Account a = auth(h, h.group(1));
        Map<String, Http.Part> parts = h.parts();
        if (!parts.containsKey("vessel")) {
            throw new Http.Error(400, "No vessel part");
        }
        RegisterTransportRequest req = h.json(parts.get("vessel").text(), RegisterTransportRequest.class);
        if (blank(req.getName())) {
            throw new Http.Error(400, "A transport needs a name");
        }
        for (Transport t : a.transports.values()) {
            if (req.getName().trim().equalsIgnoreCase(String.valueOf(t.getName()).trim())) {
                throw new Http.Error(409, "A transport of that name exists");
            }
        }
        Transport transport = gson.fromJson(gson.toJsonTree(req), Transport.class);
        transport.setReferenceId(Store.newId());
        a.transports.put(transport.getReferenceId(), transport);
        if (parts.containsKey("image") && parts.get("image").data.length > 0) {
            a.transportImages.put(transport.getReferenceId(), parts.get("image").data);
        }
        h.text(201, transport.getReferenceId());
    }

    private void updateTransport(Http h) {
        Store.Account a = auth(h, h.group(1));
        UpdateTransportRequest req = h.json(UpdateTransportRequest.class);
        String id = (String) Obj.get(req, "referenceId");
        ownTransport(a, String.valueOf(id));
        for (Transport t : a.transports.values()) {
            if (!t.getReferenceId().equals(id) && String.valueOf(t.getName()).equalsIgnoreCase(String.valueOf(Obj.get(req, "name")))) {
                throw new Http.Error(409, "A transport of that name exists");
            }
        }
        a.transports.put(id, gson.fromJson(gson.toJsonTree(req), Transport.class));
        h.empty(200);
    }

    private void transport(Http h) {
        Store.Account a = auth(h, h.group(1));
        h.json(200, ownTransport(a, h.group(2)));
    }

    private void deleteTransport(Http h) {
        Store.Account a = auth(h, h.group(1));
        ownTransport(a, h.group(2));
        a.transports.remove(h.group(2));
        a.transportImages.remove(h.group(2));
        h.empty(200);
    }

    private void transportImage(Http h) {
        Store.Account a = auth(h, h.group(1));
        ownTransport(a, h.group(2));
        byte[] image = a.transportImages.get(h.group(2));
        if (image == null) {
            throw new Http.Error(404, "No image");
        }
        h.send(200, "image/jpeg", image);
    }

    private void updateTransportImage(Http h) {
        Store.Account a = auth(h, h.group(1));
        ownTransport(a, h.group(2));
        Http.Part image = h.parts().get("image");
        if (image == null || image.data.length == 0) {
            a.transportImages.remove(h.group(2));
        } else {
            a.transportImages.put(h.group(2), image.data);
        }
        h.empty(200);
    }

    // ---------------------------------------------------------------- trips

    private void createTrip(Http h) {
        Store.Account a = auth(h, h.group(1));
        Trip trip = h.json(Trip.class);
        if (trip.getUserId() != null && !trip.getUserId().equals(a.user.getUserId())) {
            throw new Http.Error(403, "The trip is for another user");
        }
        JsonObject seed = store.seed;
        if (olderThan(trip.getClientVersion(), seed.get("minimumClientVersion").getAsString())) {
            JsonObject outdated = seed.getAsJsonObject("outdatedClient");
            CreateTripResponse r = new CreateTripResponse();
            Obj.set(r, "title", outdated.get("title").getAsString());
            Obj.set(r, "message", outdated.get("message").getAsString());
            h.json(410, r);
            return;
        }
        Store.TripRecord open = store.openTrip(a.user.getUserId());
        if (open != null) {
            JsonObject conflict = new JsonObject();
            JsonObject active = new JsonObject();
            active.addProperty("tripId", open.trip.getTripId());
            active.addProperty("vesselName", open.trip.getVesselName());
            active.addProperty("startDateTime", open.trip.getStartDateTime());
            conflict.add("conflictingActiveTrip", active);
            h.json(409, conflict);
            return;
        }
        Store.TripRecord record = new Store.TripRecord();
        trip.setUserId(a.user.getUserId());
        trip.setTripId(Store.newId());
        trip.set_id(trip.getTripId());
        trip.setTripToken(Store.newId());
        if (trip.getMode() == null) {
            trip.setMode(TripMode.SAILING);
        }
        trip.setStatus(trip.getMode() == TripMode.SAILING ? TripStatus.ACTIVE.getStatus()
                : trip.getMode() == TripMode.EMERGENCY ? TripStatus.EMERGENCY_TRIP.getStatus() : TripStatus.TRACKING.getStatus());
        if (blank(trip.getStartDateTime())) {
            trip.setStartDateTime(Dates.appNow());
        }
        trip.setEmergencyNumbers(store.emergencyNumbers);
        record.trip = trip;
        store.trips.put(trip.getTripId(), record);

        CreateTripResponse r = new CreateTripResponse();
        Obj.set(r, "tripId", trip.getTripId());
        Obj.set(r, "token", trip.getTripToken());
        Obj.set(r, "balance", Obj.get(a.user, "credit"));
        Obj.set(r, "emergencyNumbers", store.emergencyNumbers);
        h.json(201, r);
    }

    /** Version strings compared number by number, e.g. "9.1.5" is older than "9.2". */
    static boolean olderThan(String version, String minimum) {
        if (blank(version)) {
            return false;
        }
        String[] v = version.split("[^0-9]+");
        String[] m = minimum.split("[^0-9]+");
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            long a = i < v.length && !v[i].isEmpty() ? Long.parseLong(v[i]) : 0;
            long b = i < m.length && !m[i].isEmpty() ? Long.parseLong(m[i]) : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    static void close(Store.TripRecord t, String by) {
        t.closedBy = by;
        t.trip.setStatus(TripStatus.CLOSED.getStatus());
        t.trip.setEndDateTime(Dates.appNow());
    }

    /** 409 with "OPERATOR CLOSED" or "MEMBER CLOSED" when the trip was closed already. */
    private static void requireOpen(Store.TripRecord t) {
        if (t.closedBy != null) {
            throw new Http.Error(409, t.closedBy + " CLOSED");
        }
    }

    private void endTrip(Http h) {
        Store.Account a = auth(h, h.group(2));
        Store.TripRecord t = ownTrip(a, h.group(1));
        requireOpen(t);
        close(t, "MEMBER");
        store.raisedFlagAlphas.remove(t.trip.getTripId());
        h.text(200, t.trip.getTripId());
    }

    /** 409 with the open trip's id as the body, or 204 when the user has no open trip. */
    private void hasActiveTrip(Http h) {
        Store.Account a = auth(h, h.group(1));
        Store.TripRecord open = store.openTrip(a.user.getUserId());
        if (open != null) {
            h.text(409, open.trip.getTripId());
        } else {
            h.empty(204);
        }
    }

    private void updateTrip(Http h) {
        Store.Account a = auth(h);
        UpdateTripRequest req = h.json(UpdateTripRequest.class);
        if (req.getUserId() != null && !req.getUserId().equals(a.user.getUserId())) {
            throw new Http.Error(403, "The trip is another user's");
        }
        Store.TripRecord t = ownTrip(a, String.valueOf(req.getTripId()));
        requireOpen(t);
        Trip trip = t.trip;
        if (req.getEta() != null) {
            ETA eta = req.getEta();
            if (trip.getEtas() == null) {
                trip.setEtas(new ArrayList<>());
            }
            if (trip.getEtas().isEmpty()) {
                trip.getEtas().add(eta);
            } else {
                trip.getEtas().set(0, eta);
            }
        }
        if (req.getDestination() != null) {
            if (trip.getDestinationPoints() == null) {
                trip.setDestinationPoints(new ArrayList<>());
            }
            if (trip.getDestinationPoints().isEmpty()) {
                trip.getDestinationPoints().add(req.getDestination());
            } else {
                trip.getDestinationPoints().set(0, req.getDestination());
            }
        }
        if (req.getWaypoint() != null) {
            if (trip.getWaypoints() == null) {
                trip.setWaypoints(new ArrayList<>());
            }
            if (trip.getWaypoints().isEmpty()) {
                trip.getWaypoints().add(req.getWaypoint());
            } else {
                trip.getWaypoints().set(0, req.getWaypoint());
            }
        }
        trip.setAdultSouls(String.valueOf(req.getAdultSouls()));
        trip.setChildSouls(String.valueOf(req.getChildSouls()));
        h.empty(200);
    }

    private void deleteTrip(Http h) {
        Store.Account a = auth(h, h.group(1));
        Store.TripRecord t = ownTrip(a, h.group(2));
        if (t.closedBy == null) {
            throw new Http.Error(409, "The trip is still open");
        }
        store.trips.remove(t.trip.getTripId());
        store.photos.values().removeIf(p -> t.trip.getTripId().equals(p.tripId));
        h.empty(200);
    }

    /**
     * The device sends the trip ids it holds. It gets back those the server no longer has (to
     * delete), the user's closed trips it lacks (oldest first, with their pings), and the vessels.
     */
    private void syncTrips(Http h) {
        Store.Account a = auth(h, h.group(1));
        TripSyncRequest req = h.json(TripSyncRequest.class);
        List<String> deviceIds = (List<String>) Obj.get(req, "tripIds");
        if (deviceIds == null) {
            deviceIds = new ArrayList<>();
        }
        List<String> toDelete = new ArrayList<>();
        for (String id : deviceIds) {
            Store.TripRecord t = store.trips.get(id);
            if (t == null || !a.user.getUserId().equals(t.trip.getUserId())) {
                toDelete.add(id);
            }
        }
        List<TripDetailsResponse> toAdd = new ArrayList<>();
        for (Store.TripRecord t : store.trips.values()) {
            if (a.user.getUserId().equals(t.trip.getUserId()) && t.closedBy != null && !deviceIds.contains(t.trip.getTripId())) {
                toAdd.add(details(t));
            }
        }
        SyncTripsResponse r = new SyncTripsResponse();
        r.setTripsToDelete(toDelete);
        r.setTripsToAdd(toAdd);
        List<ie.velvinor.delphinus.net.model.Vessel> vessels = new ArrayList<>();
        if (a.user.getVessels() != null) {
            for (Vessel v : a.user.getVessels()) {
                JsonObject o = gson.toJsonTree(v).getAsJsonObject();
                VesselTypeEnum type = vesselType(v);
                if (type != null) {
                    JsonObject vt = new JsonObject();
                    vt.addProperty("type", type.name());
                    o.add("vesselType", vt);
                }
                vessels.add(gson.fromJson(o, ie.velvinor.delphinus.net.model.Vessel.class));
            }
        }
        r.setVessels(vessels);
        r.setTripsRemaining(Math.max(0, toAdd.size() - 3));
        h.json(200, r);
    }

    /** A stored trip in the server's own model (net.model), as trip history downloads it. */
    private TripDetailsResponse details(Store.TripRecord t) {
        Trip trip = t.trip;
        ie.velvinor.delphinus.net.model.Trip n = new ie.velvinor.delphinus.net.model.Trip();
        n.set_id(trip.getTripId());
        n.setTripId(trip.getTripId());
        n.setClientVersion(trip.getClientVersion());
        n.setStartDateTime(trip.getStartDateTime());
        n.setCompletionDateTime(trip.getEndDateTime());
        n.setLastUpdated(trip.getEndDateTime());
        n.setVesselName(trip.getVesselName());
        n.setVesselReferenceId(trip.getVesselReferenceId());
        n.setAdultSouls(number(trip.getAdultSouls()));
        n.setChildSouls(number(trip.getChildSouls()));
        n.setStatus(t.closedBy != null ? TripStatus.CLOSED : TripStatus.ACTIVE);
        n.setUserId(trip.getUserId());
        n.setActivity(trip.getType());
        n.setMode(trip.getMode() == TripMode.SAILING ? ie.velvinor.delphinus.net.model.TripMode.SAILING
                : ie.velvinor.delphinus.net.model.TripMode.PERFORMANCE);
        n.setToken(trip.getTripToken());
        if (trip.getEtas() != null) {
            n.setEtas(convertList(trip.getEtas(), ie.velvinor.delphinus.net.model.ETA.class));
        }
        if (trip.getStartPoint() != null) {
            n.setStartPoint(gson.fromJson(gson.toJsonTree(trip.getStartPoint()), ie.velvinor.delphinus.net.model.TripPoint.class));
        } else {
            n.setStartPoint(new ie.velvinor.delphinus.net.model.TripPoint());
        }
        n.setWaypoints(convertList(trip.getWaypoints(), ie.velvinor.delphinus.net.model.TripPoint.class));
        n.setDestinationPoints(convertList(trip.getDestinationPoints(), ie.velvinor.delphinus.net.model.TripPoint.class));
        if (trip.getClientDevice() != null) {
            n.setClientDevice(gson.fromJson(gson.toJsonTree(trip.getClientDevice()), ie.velvinor.delphinus.net.model.ClientDevice.class));
        }
        List<ie.velvinor.delphinus.net.model.Ping> pings = new ArrayList<>();
        for (Store.ReceivedPing p : t.pings) {
            JsonObject o = new JsonObject();
            o.addProperty("tripId", trip.getTripId());
            o.addProperty("transId", p.transId);
            o.add("tripPoints", gson.toJsonTree(p.points));
            pings.add(gson.fromJson(o, ie.velvinor.delphinus.net.model.Ping.class));
        }
        for (Store.Photo photo : store.photos.values()) {
            if (trip.getTripId().equals(photo.tripId)) {
                JsonObject point = photo.point == null ? new JsonObject() : gson.toJsonTree(photo.point).getAsJsonObject();
                point.addProperty("mediaId", photo.mediaId);
                JsonObject o = new JsonObject();
                o.addProperty("tripId", trip.getTripId());
                o.addProperty("transId", photo.transId);
                com.google.gson.JsonArray points = new com.google.gson.JsonArray();
                points.add(point);
                o.add("tripPoints", points);
                pings.add(gson.fromJson(o, ie.velvinor.delphinus.net.model.Ping.class));
            }
        }
        TripDetailsResponse d = new TripDetailsResponse();
        Obj.set(d, "trip", n);
        Obj.set(d, "pings", pings);
        return d;
    }

    private <T> List<T> convertList(List<?> list, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                out.add(gson.fromJson(gson.toJsonTree(o), type));
            }
        }
        return out;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The other open trips of the same private group (same event code) with their last positions. */
    private void relatedTrips(Http h) {
        Store.Account a = auth(h);
        Store.TripRecord own = ownTrip(a, h.group(1));
        List<GroupActivityResponse> related = new ArrayList<>();
        String code = own.trip.getEventCode();
        if (!blank(code)) {
            for (Store.TripRecord t : store.trips.values()) {
                if (t != own && t.closedBy == null && code.equalsIgnoreCase(String.valueOf(t.trip.getEventCode()))) {
                    Store.Account member = store.accounts.get(t.trip.getUserId());
                    GroupActivityResponse.LocationData location = null;
                    if (!t.pings.isEmpty()) {
                        Store.ReceivedPing last = t.pings.get(t.pings.size() - 1);
                        TripPoint p = last.points.get(last.points.size() - 1);
                        location = new GroupActivityResponse.LocationData(dbl(p.getHeading()), dbl(p.getHorizontalAccuracy()),
                                dbl(p.getSpeed()), dbl(p.getLatitude()), dbl(p.getLongitude()), Dates.appMillis(p.getDateTime(), last.receivedMillis));
                    }
                    related.add(new GroupActivityResponse(member == null ? null : member.user.getFirstName(),
                            member == null ? null : member.user.getLastName(), t.trip.getTripId(), location, t.alertState));
                }
            }
        }
        RelatedTripsResponse r = new RelatedTripsResponse();
        r.setRelatedTrips(related);
        h.json(200, r);
    }

    static double dbl(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- pings

    /**
     * Stores the points of a trip's ping and acts on their state bits (diving flag raised, kept
     * or lowered; emergency or assistance calls). 200 for an open trip; 205 for a closed one and
     * 202 for a trip the server does not know, whose points are not kept: on 202/205 the app
     * checks for its active trip. Notification code 1 when a diving flag is up nearby.
     */
    private void ping(Http h) {
        Store.Account a = auth(h);
        Ping ping = h.json(Ping.class);
        List<TripPoint> points = ping.getTripPoints() == null ? new ArrayList<>() : new ArrayList<>((List<TripPoint>) (List<?>) ping.getTripPoints());
        Store.TripRecord t = store.trips.get(String.valueOf(Obj.get(ping, "tripId")));
        int status;
        if (t == null || !a.user.getUserId().equals(t.trip.getUserId())) {
            status = 202;
        } else {
            status = t.closedBy == null ? 200 : 205;
            if (t.closedBy == null) {
                t.pings.add(new Store.ReceivedPing(String.valueOf(ping.getTransId()), points));
                for (TripPoint p : points) {
                    applyStateBits(t, p);
                }
            }
        }
        List<Integer> codes = new ArrayList<>();
        if (!points.isEmpty()) {
            TripPoint last = points.get(points.size() - 1);
            if (flagAlphaNearby(dbl(last.getLatitude()), dbl(last.getLongitude()), t == null ? null : t.trip.getTripId())) {
                codes.add(FLAG_ALPHA_NEARBY);
            }
        }
        h.json(status, new PingResponse(String.valueOf(ping.getTransId()), String.valueOf(status), latestMessageMillis(), codes));
    }

    private void applyStateBits(Store.TripRecord t, TripPoint p) {
        int state = p.getPingState();
        String tripId = t.trip.getTripId();
        if ((state & PingStateDecorator.LOWER_FLAG_ALPHA) != 0) {
            store.raisedFlagAlphas.remove(tripId);
        } else if ((state & (PingStateDecorator.RAISE_FLAG_ALPHA | PingStateDecorator.FLAG_ALPHA_ACTIVE)) != 0) {
            Store.FlagAlpha flag = store.raisedFlagAlphas.get(tripId);
            if (flag == null) {
                flag = new Store.FlagAlpha();
                flag.tripId = tripId;
                flag.datetime = Dates.app(System.currentTimeMillis());
                store.raisedFlagAlphas.put(tripId, flag);
            }
            flag.latitude = dbl(p.getLatitude());
            flag.longitude = dbl(p.getLongitude());
        }
        if ((state & (PingStateDecorator.EMERGENCY_CANCEL | PingStateDecorator.ASSISTANCE_CANCEL)) != 0) {
            t.alertState = "NONE";
        } else if ((state & (PingStateDecorator.EMERGENCY_CALL | PingStateDecorator.EMERGENCY_TRACKING)) != 0) {
            t.alertState = "EMERGENCY";
        } else if ((state & (PingStateDecorator.ASSISTANCE_CALL | PingStateDecorator.ASSISTANCE_TRACKING)) != 0
                && !"EMERGENCY".equals(t.alertState)) {
            t.alertState = "ASSISTANCE";
        }
    }

    private List<Store.FlagAlpha> allFlagAlphas() {
        List<Store.FlagAlpha> all = new ArrayList<>(store.seedFlagAlphas);
        all.addAll(store.raisedFlagAlphas.values());
        return all;
    }

    private boolean flagAlphaNearby(double lat, double lon, String ownTripId) {
        for (Store.FlagAlpha f : allFlagAlphas()) {
            if ((ownTripId == null || !ownTripId.equals(f.tripId))
                    && Geo.metres(lat, lon, f.latitude, f.longitude) <= FLAG_ALPHA_RADIUS_METRES) {
                return true;
            }
        }
        return false;
    }

    private long latestMessageMillis() {
        long latest = 0;
        for (SafeTrxBroadcast m : store.messages) {
            latest = Math.max(latest, Dates.appMillis(m.getCreatedDateTime(), 0));
        }
        return latest;
    }

    /** A batch of a performance trip's pings; the batch headers say which of how many it is. */
    private void performancePing(Http h) {
        Store.Account a = auth(h);
        Ping ping = h.json(Ping.class);
        Store.TripRecord t = ownTrip(a, String.valueOf(Obj.get(ping, "tripId")));
        List<TripPoint> points = ping.getTripPoints() == null ? new ArrayList<>() : new ArrayList<>((List<TripPoint>) (List<?>) ping.getTripPoints());
        t.pings.add(new Store.ReceivedPing(String.valueOf(ping.getTransId()), points));
        String batchId = h.header("X-safetrx-batch-id");
        int total = number(h.header("X-safetrx-batch-total"));
        int received = store.performanceBatches.merge(String.valueOf(batchId), 1, Integer::sum);
        h.text(200, received + "/" + total);
    }

    private void incidentPhoto(Http h) {
        Store.Account a = auth(h);
        Map<String, Http.Part> parts = h.parts();
        if (!parts.containsKey("ping")) {
            throw new Http.Error(400, "No ping part");
        }
        PhotoPing ping = h.json(parts.get("ping").text(), PhotoPing.class);
        if (ping.getTripId() != null) {
            ownTrip(a, ping.getTripId());
        } else if (ping.getUserId() != null && !ping.getUserId().equals(a.user.getUserId())) {
            throw new Http.Error(403, "The photo is for another user");
        }
        Store.Photo photo = new Store.Photo();
        photo.mediaId = Store.newId();
        photo.tripId = ping.getTripId();
        photo.userId = a.user.getUserId();
        photo.transId = ping.getTransId();
        photo.point = ping.getTripPoints() == null || ping.getTripPoints().isEmpty() ? null : ping.getTripPoints().get(0);
        Http.Part image = parts.get("image.1");
        photo.image = image == null ? new byte[0] : image.data;
        store.photos.put(photo.mediaId, photo);
        IncidentPhotoResponse r = new IncidentPhotoResponse();
        Obj.set(r, "mediaId", photo.mediaId);
        Obj.set(r, "transId", photo.transId);
        h.json(201, r);
    }

    private void outOfTripEmergencyCall(Http h) {
        Store.Account a = auth(h);
        OutOfTripEmergencyCall call = h.json(OutOfTripEmergencyCall.class);
        if (Obj.get(call, "userId") != null && !a.user.getUserId().equals(Obj.get(call, "userId"))) {
            throw new Http.Error(403, "The call is for another user");
        }
        store.emergencyCalls.add(call);
        h.empty(201);
    }

    private void sharePoint(Http h) {
        auth(h);
        SharePointRequest req = h.json(SharePointRequest.class);
        float[] position = (float[]) Obj.get(req, "position");
        if (position == null || position.length < 2) {
            throw new Http.Error(400, "No position");
        }
        String token = Store.newId();
        store.sharePoints.put(token, req);
        SharePointResponse r = new SharePointResponse();
        Obj.set(r, "token", token);
        h.json(200, r);
    }

    private void log(Http h) {
        auth(h);
        store.logs.computeIfAbsent(h.group(1), k -> new ArrayList<>()).add(h.text());
        h.empty(200);
    }

    // ---------------------------------------------------------------- purchases

    /** The purchase is recorded, but no Play purchase can be verified here: 402, no credit. */
    private void recordPurchase(Http h) {
        auth(h);
        store.purchaseRecords.add(h.json(StorePurchaseInformationRequest.class));
        throw new Http.Error(402, "The purchase could not be verified");
    }

    private void consumePurchase(Http h) {
        auth(h);
        h.text();
        throw new Http.Error(402, "The purchase could not be verified");
    }

    private void generateDeveloperPayload(Http h) {
        Store.Account a = auth(h, h.group(1));
        String payload = Store.newId();
        a.skuPayloads.put(h.group(2), payload);
        h.text(200, payload);
    }

    private void verifyDeveloperPayload(Http h) {
        Store.Account a = auth(h, h.group(1));
        if (!h.group(3).equals(a.skuPayloads.get(h.group(2)))) {
            throw new Http.Error(404, "No such payload");
        }
        h.empty(200);
    }

    // ---------------------------------------------------------------- assets

    private Asset ownAsset(Store.Account a, String id) {
        Asset asset = store.assets.get(id);
        if (asset == null || !a.user.getUserId().equals(asset.getLinkedUserId())) {
            throw new Http.Error(404, "No such asset");
        }
        return asset;
    }

    private void createOrLinkAsset(Http h) {
        Store.Account a = auth(h);
        Asset req = h.json(Asset.class);
        String assetId = h.group(1);
        if (!Asset.isValidAssetId(assetId) || req.getProviderId() == null || req.getAssetTypeId() == null) {
            throw new Http.Error(400, "Not a valid asset id or channel");
        }
        Asset asset = null;
        for (Asset x : store.assets.values()) {
            if (assetId.equals(x.getAssetId()) && req.getProviderId().equals(x.getProviderId())
                    && req.getAssetTypeId().equals(x.getAssetTypeId())) {
                asset = x;
            }
        }
        if (asset != null && asset.getLinkedUserId() != null && !asset.getLinkedUserId().equals(a.user.getUserId())) {
            throw new Http.Error(409, "The asset is linked to another user");
        }
        if (asset == null) {
            asset = new Asset(req.getProviderId(), req.getAssetTypeId(), assetId, req.getSmsNumber(), null, null, false);
            asset.set_id(Store.newId());
            store.assets.put(asset.get_id(), asset);
        }
        asset.setLinkedUserId(a.user.getUserId());
        asset.setAssetName(req.getAssetName());
        if (Boolean.TRUE.equals(Obj.get(req, "selfTestEnabled"))) {
            startSelfTest(asset);
        }
        h.json(201, asset);
    }

    private void updateAsset(Http h) {
        Store.Account a = auth(h);
        Asset asset = ownAsset(a, h.group(1));
        Asset req = h.json(Asset.class);
        asset.setAssetName(req.getAssetName());
        if (Asset.isValidAssetId(req.getAssetId())) {
            asset.setAssetId(req.getAssetId());
        }
        if (req.getSmsNumber() != null) {
            asset.setSmsNumber(req.getSmsNumber());
        }
        h.json(200, asset);
    }

    private void removeAsset(Http h) {
        Store.Account a = auth(h);
        Asset asset = ownAsset(a, h.group(1));
        asset.setLinkedUserId(null);
        asset.setAssetName(null);
        asset.setSelfTestExpiryTime(null);
        asset.setSelfTestEnabled(false);
        h.json(200, asset);
    }

    private void userAssets(Http h) {
        Store.Account a = auth(h, h.group(1));
        List<Asset> list = new ArrayList<>();
        for (Asset asset : store.assets.values()) {
            if (a.user.getUserId().equals(asset.getLinkedUserId())) {
                expireSelfTest(asset);
                list.add(asset);
            }
        }
        h.json(200, list);
    }

    private void saveSelfTest(Http h) {
        Store.Account a = auth(h);
        AssetSelfTestRequest req = h.json(AssetSelfTestRequest.class);
        Asset asset = ownAsset(a, String.valueOf(req.get_id()));
        if (Boolean.TRUE.equals(req.getEnabled())) {
            startSelfTest(asset);
        } else {
            asset.setSelfTestEnabled(false);
            asset.setSelfTestExpiryTime(null);
        }
        h.json(200, asset);
    }

    private void refreshAsset(Http h) {
        Store.Account a = auth(h);
        Asset asset = ownAsset(a, h.group(1));
        expireSelfTest(asset);
        h.json(200, asset);
    }

    /** Self-test mode runs for the configured minutes; a new test forgets the last result. */
    private void startSelfTest(Asset asset) {
        long minutes = number(store.assetConfig.getSelfTestExpiryMinutes());
        asset.setSelfTestEnabled(true);
        asset.setSelfTestExpiryTime(Dates.app(System.currentTimeMillis() + minutes * 60_000L));
        asset.setLastSelfTestResult(null);
    }

    private static void expireSelfTest(Asset asset) {
        String expiry = (String) Obj.get(asset, "selfTestExpiryTime");
        if (expiry != null && Dates.appMillis(expiry, 0) <= System.currentTimeMillis()) {
            asset.setSelfTestEnabled(false);
        }
    }

    /** A transmission counts as the self-test result only while the asset is in self-test mode. */
    static void recordSelfTest(Store store, Asset asset, double latitude, double longitude) {
        expireSelfTest(asset);
        if (Boolean.TRUE.equals(Obj.get(asset, "selfTestEnabled"))) {
            AssetSelfTestResult result = new AssetSelfTestResult();
            Obj.set(result, "latitude", latitude);
            Obj.set(result, "longitude", longitude);
            Obj.set(result, "time", Dates.app(System.currentTimeMillis()));
            asset.setLastSelfTestResult(result);
        }
    }

    // ---------------------------------------------------------------- server-held feeds

    /**
     * Messages not expired, whose circle holds the position and made within [from, to], oldest
     * first: the app stores them in that order and reverses the list to show the newest on top.
     */
    private void messages(Http h) {
        auth(h);
        Double lat = h.query.containsKey("latitude") ? Double.valueOf(h.query.get("latitude")) : null;
        Double lon = h.query.containsKey("longitude") ? Double.valueOf(h.query.get("longitude")) : null;
        Long from = h.query.containsKey("from") ? Long.valueOf(h.query.get("from")) : null;
        Long to = h.query.containsKey("to") ? Long.valueOf(h.query.get("to")) : null;
        long now = System.currentTimeMillis();
        List<SafeTrxBroadcast> list = new ArrayList<>();
        for (SafeTrxBroadcast m : store.messages) {
            long created = Dates.appMillis(m.getCreatedDateTime(), 0);
            String expiredAt = (String) Obj.get(m, "expiredDateTime");
            boolean expired = m.isExpired() || (expiredAt != null && Dates.appMillis(expiredAt, 0) <= now);
            boolean inArea = m.getCenter() == null || lat == null || lon == null
                    || Geo.metres(lat, lon, m.getCenter().getLatitude(), m.getCenter().getLongitude()) <= m.getCenter().getRadius();
            if (!expired && inArea && (from == null || created >= from) && (to == null || created <= to)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((SafeTrxBroadcast m) -> Dates.appMillis(m.getCreatedDateTime(), 0)));
        h.json(200, list);
    }

    /** The SAR vessels as the AIS feed gives them: a GeometryCollection of point features. */
    private void ais(Http h) {
        auth(h);
        com.google.gson.JsonArray features = new com.google.gson.JsonArray();
        for (JsonElement e : store.aisVessels) {
            JsonObject v = e.getAsJsonObject();
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Point");
            com.google.gson.JsonArray coordinates = new com.google.gson.JsonArray();
            coordinates.add(v.get("longitude").getAsDouble());
            coordinates.add(v.get("latitude").getAsDouble());
            geometry.add("coordinates", coordinates);
            JsonObject properties = new JsonObject();
            for (String key : Arrays.asList("shipName", "callSign", "mmsi", "positionDateTime")) {
                properties.add(key, v.get(key));
            }
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("geometry", geometry);
            feature.add("properties", properties);
            features.add(feature);
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "GeometryCollection");
        collection.add("geometries", features);
        h.json(200, collection);
    }

    /** Active diving flags: the seed's and those raised by trips' pings. */
    private void flagAlphas(Http h) {
        auth(h);
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (Store.FlagAlpha f : allFlagAlphas()) {
            JsonObject o = new JsonObject();
            o.addProperty("featureName", "flagAlpha");
            o.addProperty("datetime", f.datetime);
            o.addProperty("latitude", f.latitude);
            o.addProperty("longitude", f.longitude);
            list.add(o);
        }
        h.json(200, list);
    }

    // ---------------------------------------------------------------- flotilla

    private void flotillaAuth(Http h) {
        JsonObject flotilla = store.seed.getAsJsonObject("flotilla");
        String[] c = h.basicCredentials();
        if (c == null || !c[0].equals(flotilla.get("apiUser").getAsString()) || !c[1].equals(flotilla.get("apiPassword").getAsString())) {
            throw new Http.Error(401, "Unknown API account");
        }
    }

    private void flotillaEvent(Http h) {
        flotillaAuth(h);
        FlotillaValidationResponse r = new FlotillaValidationResponse();
        Store.FlotillaEvent event = store.flotillaEvents.get(h.group(1).toUpperCase());
        long now = System.currentTimeMillis() / 1000;
        if (event == null) {
            r.setErrorCode("1002");
            r.setErrorMessage("Not a flotilla event code");
        } else if (now < event.data.getEventTimeRegistrationUnix()) {
            r.setErrorCode("1003");
            r.setErrorMessage("The event is not open yet");
        } else if (now > event.data.getEventTimeEndUnix()) {
            r.setErrorCode("1004");
            r.setErrorMessage("The event is over");
        } else {
            r.setSuccess(true);
            r.setData(event.data);
        }
        h.json(200, r);
    }

    private GroupShareCodeResponse groupShareResponse(Http h, Store.GroupShare share) {
        GroupShareCodeResponse r = new GroupShareCodeResponse();
        GroupShareCodeResponse.GroupShareData data = new GroupShareCodeResponse.GroupShareData();
        Obj.set(data, "shareCode", share.code);
        Obj.set(data, "shareUrl", h.origin() + "/flotilla/group/" + share.code);
        Obj.set(data, "eventExpiresUnix", share.expiresUnix);
        Obj.set(r, "success", true);
        Obj.set(r, "data", data);
        return r;
    }

    private GroupShareCodeResponse groupShareError(String code) {
        GroupShareCodeResponse r = new GroupShareCodeResponse();
        Obj.set(r, "success", false);
        Obj.set(r, "errorCode", code);
        return r;
    }

    private void generateGroupShareCode(Http h) {
        flotillaAuth(h);
        GroupShareCodeRequest req = h.json(GroupShareCodeRequest.class);
        String userId = (String) Obj.get(req, "userId");
        if (userId == null || !store.accounts.containsKey(userId)) {
            h.json(200, groupShareError("1102"));
            return;
        }
        Store.GroupShare share = new Store.GroupShare();
        do {
            share.code = Store.newCode(6);
        } while (store.groupShares.containsKey(share.code) || store.flotillaEvents.containsKey(share.code));
        share.ownerUserId = userId;
        share.country = h.group(1);
        share.expiresUnix = System.currentTimeMillis() / 1000 + 3600L * store.seed.getAsJsonObject("flotilla").get("groupShareHours").getAsLong();
        share.memberUserIds.add(userId);
        store.groupShares.put(share.code, share);
        h.json(200, groupShareResponse(h, share));
    }

    private void joinGroupShare(Http h) {
        flotillaAuth(h);
        GroupShareCodeRequest req = h.json(GroupShareCodeRequest.class);
        String userId = (String) Obj.get(req, "userId");
        String code = String.valueOf(Obj.get(req, "shareCode")).trim().toUpperCase();
        Store.GroupShare share = store.groupShares.get(code);
        int max = store.seed.getAsJsonObject("flotilla").get("groupShareMaxMembers").getAsInt();
        GroupShareCodeResponse r;
        if (userId == null || !store.accounts.containsKey(userId)) {
            r = groupShareError("1102");
        } else if (share == null) {
            r = groupShareError("1103");
        } else if (!share.country.equalsIgnoreCase(h.group(1))) {
            r = groupShareError("1101");
        } else if (System.currentTimeMillis() / 1000 > share.expiresUnix) {
            r = groupShareError("1104");
        } else if (!share.memberUserIds.contains(userId) && share.memberUserIds.size() >= max) {
            r = groupShareError("1105");
        } else {
            if (!share.memberUserIds.contains(userId)) {
                share.memberUserIds.add(userId);
            }
            r = groupShareResponse(h, share);
        }
        h.json(200, r);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
