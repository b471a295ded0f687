package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import ie.velvinor.delphinus.domain.Category;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.LocalisedValue;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.VesselTypeEnum;
import ie.velvinor.safetrx.domain.VesselType;
import ie.velvinor.safetrx.mapbox.TilesetMetadata;
import ie.velvinor.safetrx.model.SharePointRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The web side (safetrxServerUrl): the vessel registration page the app's web view loads, trip
 * photos, the share-trip and share-location pages; the map tiles and their tileset metadata; the
 * flotilla event icons and group pages.
 */
final class Web {

    private final Store store;

    Web(Store store) {
        this.store = store;
    }

    void register(StandInServer.Router r) {
        r.on("GET", "vesselregistration\\.html", this::vesselPage, store);
        r.on("GET", "api/web/([^/]+)/photo/([^/]+)", this::photo, store);
        r.on("GET", "share/trip/([^/]+)/([^/]+)", this::shareTrip, store);
        r.on("GET", "share/location/([^/]+)", this::shareLocation, store);
        r.on("GET", "tiles/(\\d+)/(\\d+)/(\\d+)\\.png", this::tile);
        r.on("GET", "tiles/metadata\\.json", this::tileset);
        r.on("GET", "events/([^/]+)/icon\\.png", this::eventIcon, store);
        r.on("GET", "flotilla/group/([^/]+)", this::groupPage, store);
    }

    // ---------------------------------------------------------------- vessel registration page

    /**
     * The vessel form, filled from the store. The caller is the user (Basic header, or the
     * safetrxAuth cookie) or holds the vessel token (safetrxVesselAuth cookie). The form saves
     * through the REST store (cookie safetrxServer) and then calls the page's "safetrx" interface.
     */
    private void vesselPage(Http h) {
        String userId = h.cookie("safetrxUserId");
        Store.Account account = null;
        String[] basic = h.basicCredentials();
        if (basic == null && h.cookie("safetrxAuth") != null) {
            try {
                String creds = new String(Base64.getDecoder().decode(h.cookie("safetrxAuth")), StandardCharsets.UTF_8);
                basic = creds.contains(":") ? creds.split(":", 2) : null;
            } catch (IllegalArgumentException e) {
                basic = null;
            }
        }
        if (basic != null) {
            Store.Account a = store.accountByUsername(basic[0]);
            if (a != null && a.password.equals(basic[1])) {
                account = a;
            }
        }
        String token = h.cookie("safetrxVesselAuth");
        if (account == null && token != null && store.vesselTokens.containsKey(token)) {
            account = store.accounts.get(store.vesselTokens.get(token).userId);
        }
        if (account == null || (userId != null && !userId.equals(account.user.getUserId()))) {
            h.send(401, "text/html;charset=UTF-8", page("Vessel", "<p>Please log in to the app again.</p>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String language = h.cookie("clientlanguage") != null ? h.cookie("clientlanguage") : "en";
        String vesselId = h.cookie("safetrxVesselId");
        Vessel vessel = null;
        if (vesselId != null && account.user.getVessels() != null) {
            for (Vessel v : account.user.getVessels()) {
                if (vesselId.equals(v.getReferenceId())) {
                    vessel = v;
                }
            }
        }
        JsonObject values = vessel == null ? new JsonObject() : store.gson.toJsonTree(vessel).getAsJsonObject();

        StringBuilder form = new StringBuilder();
        form.append("<div id='details'><form id='vessel' onsubmit='save();return false;'>");
        for (Field f : Vessel.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
                continue;
            }
            SerializedName sn = f.getAnnotation(SerializedName.class);
            String key = sn != null ? sn.value() : f.getName();
            if (key.equals("referenceId") || key.equals("imagePath") || key.equals("craftId")) {
                continue;
            }
            String label = label(key);
            form.append("<p><label>").append(esc(label)).append(" ");
            Class<?> type = f.getType();
            if (key.equals("type")) {
                form.append("<select data-key='type' data-kind='text'><option value=''></option>");
                for (VesselType vt : store.vesselTypes) {
                    String name = String.valueOf(vt.getType());
                    if (name.equals("NONE")) {
                        continue; // the activities of a trip without a vessel, not a vessel type
                    }
                    boolean selected = values.has("type") && name.equals(values.get("type").getAsString());
                    form.append("<option value='").append(esc(name)).append("'").append(selected ? " selected" : "").append(">")
                            .append(esc(label(name.toLowerCase()))).append("</option>");
                }
                form.append("</select>");
            } else if (type == boolean.class || type == Boolean.class) {
                boolean checked = values.has(key) && values.get(key).getAsBoolean();
                form.append("<input type='checkbox' data-key='").append(key).append("' data-kind='bool'").append(checked ? " checked" : "").append(">");
            } else if (type == int.class || type == Integer.class) {
                form.append("<input type='number' data-key='").append(key).append("' data-kind='int' value='")
                        .append(values.has(key) ? esc(values.get(key).getAsString()) : "").append("'>");
            } else {
                form.append("<input type='text' data-key='").append(key).append("' data-kind='text' value='")
                        .append(values.has(key) ? esc(values.get(key).getAsString()) : "").append("'")
                        .append(key.equals("name") ? " required" : "").append(">");
            }
            form.append("</label></p>");
        }
        form.append("<p><button type='submit'>Save</button>");
        if (vessel != null) {
            form.append(" <a href='#ChecklistPage' onclick='checklistPage()'>Checklist</a>");
        }
        form.append("</p></form></div>");

        if (vessel != null) {
            VesselTypeEnum vt = Rest.vesselType(vessel);
            List<Category> categories = store.checklists.get(vt != null && store.checklists.containsKey(vt.name()) ? vt.name() : "DEFAULT");
            Map<String, List<String>> custom = account.customChecklistItems.get(vessel.getReferenceId());
            form.append("<div id='ChecklistPage' style='display:none'><form id='checklist' onsubmit='save();return false;'>");
            form.append("<p>Your own items, one a line, under each part of the checklist.</p>");
            for (Category c : categories) {
                form.append("<h3>").append(esc(localised(c.getNames(), language))).append("</h3><ul>");
                if (c.getItems() != null) {
                    for (ie.velvinor.delphinus.domain.Item item : c.getItems()) {
                        form.append("<li>").append(esc(localised(item.getNames(), language))).append("</li>");
                    }
                }
                form.append("</ul><textarea rows='3' cols='30' data-category='").append(esc(c.get_id())).append("'>");
                if (custom != null && custom.get(c.get_id()) != null) {
                    form.append(esc(String.join("\n", custom.get(c.get_id()))));
                }
                form.append("</textarea>");
            }
            form.append("<p><button type='submit'>Save</button> <a href='#' onclick='vesselDetailsPage();return false;'>Vessel details</a></p>");
            form.append("</form></div>");
        }
        String script = "<script>\n"
                + "function cookie(n){var m=document.cookie.match(new RegExp('(?:^|; )'+n+'=([^;]*)'));return m?decodeURIComponent(m[1]):null;}\n"
                + "var vesselId=cookie('safetrxVesselId');\n"
                + "function headers(){var h={'Content-Type':'application/json'};var t=cookie('safetrxVesselAuth');"
                + "if(t){h['X-Vessel-Token']=t;}else if(cookie('safetrxAuth')){h['Authorization']='Basic '+cookie('safetrxAuth');}return h;}\n"
                + "function done(ok){if(window.safetrx){ok?safetrx.onVesselSavedSuccess():safetrx.onVesselSavedError();}"
                + "else{document.getElementById('status').textContent=ok?'Saved':'Not saved';}}\n"
                + "function save(){var v={};if(vesselId){v.referenceId=vesselId;}\n"
                + " document.querySelectorAll('#vessel [data-key]').forEach(function(e){var k=e.getAttribute('data-key'),kind=e.getAttribute('data-kind');\n"
                + "  if(kind=='bool'){v[k]=e.checked;}else if(kind=='int'){if(e.value!==''){v[k]=parseInt(e.value,10);}}else if(e.value!==''){v[k]=e.value;}});\n"
                + " var base=cookie('safetrxServer')+'users/';\n"
                + " fetch(base+'vessels/'+cookie('safetrxUserId'),{method:'POST',headers:headers(),body:JSON.stringify(v)})\n"
                + " .then(function(r){if(!r.ok){throw r.status;}return r.text();})\n"
                + " .then(function(ref){var items={};var boxes=document.querySelectorAll('#checklist textarea');if(!boxes.length){return;}\n"
                + "   boxes.forEach(function(t){items[t.getAttribute('data-category')]=t.value.split('\\n');});\n"
                + "   return fetch(base+cookie('safetrxUserId')+'/vessels/'+ref+'/checklist',{method:'PUT',headers:headers(),body:JSON.stringify({customItems:items})})\n"
                + "   .then(function(r){if(!r.ok){throw r.status;}});})\n"
                + " .then(function(){done(true);},function(){done(false);});}\n"
                + "function checklistPage(){document.getElementById('details').style.display='none';document.getElementById('ChecklistPage').style.display='block';}\n"
                + "function vesselDetailsPage(){document.getElementById('details').style.display='block';var c=document.getElementById('ChecklistPage');"
                + "if(c){c.style.display='none';}if(location.hash){history.replaceState(null,'',location.pathname);}}\n"
                + "if(location.hash=='#ChecklistPage'&&document.getElementById('ChecklistPage')){checklistPage();}\n"
                + "</script>";
        h.html(page(vessel == null ? "New vessel" : "Vessel " + vessel.getName(), form + "<p id='status'></p>" + script));
    }

    private static String localised(List<LocalisedValue> values, String language) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        for (LocalisedValue v : values) {
            if (language.equals(v.getLanguageCode())) {
                return v.getValue();
            }
        }
        for (LocalisedValue v : values) {
            if ("en".equals(v.getLanguageCode())) {
                return v.getValue();
            }
        }
        return values.get(0).getValue();
    }

    /** "registrationNumber" or "sail_with_engine" as "Registration number", "Sail with engine". */
    private static String label(String key) {
        String spaced = key.replace('_', ' ').replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- photos and share pages

    /** An incident photo of a trip, for the trip's owner (Basic). */
    private void photo(Http h) {
        String[] c = h.basicCredentials();
        Store.Account a = c == null ? null : store.accountByUsername(c[0]);
        if (a == null || !a.password.equals(c[1])) {
            throw new Http.Error(401, "Unknown user name or wrong password");
        }
        Store.Photo photo = store.photos.get(h.group(2));
        Store.TripRecord trip = store.trips.get(h.group(1));
        if (photo == null || trip == null || !h.group(1).equals(photo.tripId) || !a.user.getUserId().equals(trip.trip.getUserId())) {
            throw new Http.Error(404, "No such photo");
        }
        h.send(200, "image/jpeg", photo.image);
    }

    /** The page a shared trip link opens: needs the trip's token; shows the trip and its track. */
    private void shareTrip(Http h) {
        Store.TripRecord t = store.trips.get(h.group(1));
        if (t == null || !h.group(2).equals(t.trip.getTripToken())) {
            throw new Http.Error(404, "No such trip");
        }
        Store.Account owner = store.accounts.get(t.trip.getUserId());
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(owner == null ? "" : owner.user.getFullUserName())).append(" on ")
                .append(esc(t.trip.getVesselName())).append("</p>");
        b.append("<p>Trip ").append(t.closedBy == null ? "in progress" : "ended " + esc(t.trip.getEndDateTime()))
                .append(", started ").append(esc(t.trip.getStartDateTime())).append("</p>");
        if (t.trip.getEtas() != null && !t.trip.getEtas().isEmpty()) {
            ETA eta = t.trip.getEtas().get(0);
            b.append("<p>Expected back ").append(esc(eta.getDateTime())).append("</p>");
        }
        List<TripPoint> points = store.points(t.trip.getTripId());
        if (points.isEmpty()) {
            b.append("<p>No position reported yet.</p>");
        } else {
            TripPoint last = points.get(points.size() - 1);
            b.append("<p>Last position ").append(esc(last.getLatitude())).append(", ").append(esc(last.getLongitude()))
                    .append(" at ").append(esc(last.getDateTime())).append("</p><table><tr><th>Time</th><th>Latitude</th><th>Longitude</th><th>Speed</th></tr>");
            for (int i = points.size() - 1; i >= Math.max(0, points.size() - 50); i--) {
                TripPoint p = points.get(i);
                b.append("<tr><td>").append(esc(p.getDateTime())).append("</td><td>").append(esc(p.getLatitude()))
                        .append("</td><td>").append(esc(p.getLongitude())).append("</td><td>").append(esc(p.getSpeed())).append("</td></tr>");
            }
            b.append("</table>");
        }
        h.html(page("Shared trip", b.toString()));
    }

    /** The page a shared location link opens. */
    private void shareLocation(Http h) {
        SharePointRequest p = store.sharePoints.get(h.group(1));
        if (p == null) {
            throw new Http.Error(404, "No such shared location");
        }
        float[] position = (float[]) Obj.get(p, "position");
        String body = "<p>" + esc(Obj.get(p, "firstName") + " " + Obj.get(p, "lastName")) + " was at "
                + position[0] + ", " + position[1] + " (within " + esc(String.valueOf(Obj.get(p, "horizontalAccuracy"))) + " m) at "
                + esc(String.valueOf(Obj.get(p, "dateTime"))) + ".</p>"
                + "<p><a href='geo:" + position[0] + "," + position[1] + "'>Open in a map</a></p>";
        h.html(page("Shared location", body));
    }

    // ---------------------------------------------------------------- tiles

    /**
     * A 256-pixel web-mercator tile: sea colour, a graticule whose spacing follows the zoom, and
     * a faint tile border.
     */
    private void tile(Http h) {
        int z = Integer.parseInt(h.group(1));
        int x = Integer.parseInt(h.group(2));
        int y = Integer.parseInt(h.group(3));
        int n = 1 << Math.min(z, 30);
        if (z > 22 || x >= n || y >= n) {
            throw new Http.Error(404, "No such tile");
        }
        double step = z < 3 ? 30 : z < 6 ? 10 : z < 9 ? 1 : z < 12 ? 0.1 : z < 15 ? 0.01 : 0.001;
        int size = 256;
        int[] rgb = new int[size * size];
        for (int py = 0; py < size; py++) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / size) / n))));
            double latNext = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 1.5) / size) / n))));
            for (int px = 0; px < size; px++) {
                double lon = (x + (px + 0.5) / size) / n * 360 - 180;
                double lonNext = (x + (px + 1.5) / size) / n * 360 - 180;
                int colour = 0xAAD3DF;
                boolean gridLon = Math.floor(lon / step) != Math.floor(lonNext / step);
                boolean gridLat = Math.floor(lat / step) != Math.floor(latNext / step);
                if (gridLon || gridLat) {
                    colour = 0x7FA7C0;
                } else if (px == 0 || py == 0) {
                    colour = 0x9CC3D2;
                }
                rgb[py * size + px] = colour;
            }
        }
        h.send(200, "image/png", Png.encode(size, size, rgb));
    }

    /** Tileset metadata: "modified" is when the tiles last changed (the server's start). */
    private void tileset(Http h) {
        TilesetMetadata metadata = new TilesetMetadata();
        Obj.set(metadata, "modified", store.startedMillis);
        JsonObject o = store.gson.toJsonTree(metadata).getAsJsonObject();
        o.addProperty("tilejson", "2.2.0");
        JsonArray tiles = new JsonArray();
        tiles.add(h.origin() + "/tiles/{z}/{x}/{y}.png");
        o.add("tiles", tiles);
        o.addProperty("minzoom", 0);
        o.addProperty("maxzoom", 22);
        h.json(200, o);
    }

    // ---------------------------------------------------------------- flotilla pages

    /** A flotilla event's icon: a 64-pixel square in a colour drawn from the event code. */
    private void eventIcon(Http h) {
        Store.FlotillaEvent event = store.flotillaEvents.get(h.group(1).toUpperCase());
        if (event == null) {
            throw new Http.Error(404, "No such event");
        }
        int colour = (event.code.hashCode() & 0x7F7F7F) | 0x404040;
        int size = 64;
        int[] rgb = new int[size * size];
        for (int i = 0; i < rgb.length; i++) {
            int px = i % size;
            int py = i / size;
            boolean border = px < 4 || py < 4 || px >= size - 4 || py >= size - 4;
            rgb[i] = border ? 0xFFFFFF : colour;
        }
        h.send(200, "image/png", Png.encode(size, size, rgb));
    }

    /** The page a private group's share link opens. */
    private void groupPage(Http h) {
        Store.GroupShare share = store.groupShares.get(h.group(1).toUpperCase());
        if (share == null) {
            throw new Http.Error(404, "No such group");
        }
        User owner = store.accounts.containsKey(share.ownerUserId) ? store.accounts.get(share.ownerUserId).user : null;
        h.html(page("Group " + share.code, "<p>Started by " + esc(owner == null ? "" : owner.getFullUserName())
                + "; " + share.memberUserIds.size() + " member(s); open until " + esc(Dates.app(share.expiresUnix * 1000)) + ".</p>"
                + "<p>Enter the code " + esc(share.code) + " in the app's group activity.</p>"));
    }
}
