/*
 * Wraps every REST call the app makes to its back-end services behind one shared client. Each
 * public method builds request headers (usually basic auth from the stored credentials), creates a
 * fresh rest template with a timeout, registers the message converter it needs, fills a URL
 * template from the constants below, and performs one exchange, returning the parsed body or
 * nothing. Base URLs are read from string resources when the instance is built. The current user,
 * device id and locale come from the application object on each call, so user-scoped methods need
 * a signed-in user.
 */
package ie.velvinor.delphinus.net;

import android.content.Context;

import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.client.DelphinusRestTemplate;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.domain.AssetConfigResponse;
import ie.velvinor.delphinus.domain.AssetSelfTestRequest;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.domain.IPoint;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.IncidentPhotoResponse;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.PlayStorePurchaseItem;
import ie.velvinor.delphinus.domain.RegisterTransportRequest;
import ie.velvinor.delphinus.domain.RegisterUserRequest;
import ie.velvinor.delphinus.domain.StorePurchaseInformationRequest;
import ie.velvinor.delphinus.domain.Transport;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripSyncRequest;
import ie.velvinor.delphinus.domain.UpdateIceListRequest;
import ie.velvinor.delphinus.domain.UpdateTripRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.VerifyPhoneNumberRequest;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.VesselChecklist;
import ie.velvinor.delphinus.net.model.SyncTripsResponse;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.domain.VesselType;
import ie.velvinor.safetrx.mapbox.TilesetMetadata;
import ie.velvinor.safetrx.model.ChangeEmailRequest;
import ie.velvinor.safetrx.model.ChangePasswordRequest;
import ie.velvinor.safetrx.model.DeleteUserRequest;
import ie.velvinor.safetrx.model.FlotillaValidationResponse;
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

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import safetrx.R;

public class ServiceClient {
    
    /**
     * Each template's first %s takes a base URL, which must end in a slash because the templates
     * continue straight into the path; for example, base "B/" gives String.format(PING_URI, "B/")
     * = "B/apix/v2018/ping".
     */
    private static final String PING_URI = "%sapix/v2018/ping";
    private static final String START_TRIP_URI = "%smobile/start";
    private static final String USER_URI = "%smobile/users";
    private static final String LOGIN_URI = "%smobile/login";
    private static final String VESSEL_TYPE_URI = "%smobile/vesseltypes";
    private static final String VESSEL_WEBFORM_TOKEN_URI = "%smobile/users/vessels/token/%s";
    private static final String VESSEL_URI = "%smobile/users/vessels/%s";
    private static final String UPDATE_USER_URI = "%smobile/users/%s";
    private static final String CREATE_TRIP_URI = "%smobile/users/%s/trips";
    /**
     * The path segments are trip id then user id, which is the order endTrip passes them.
     */
    private static final String END_TRIP_URI = "%smobile/end/%s/%s";
    private static final String UPDATE_TRIP_URI = "%smobile/trips";
    private static final String CREATE_TRANSPORT_URL = "%smobile/users/%s/transports/";
    private static final String GET_TRANSPORT_URL = "%smobile/users/%s/transports/%s/";
    private static final String DELETE_TRANSPORT_URL = "%smobile/users/%s/transports/%s/";
    private static final String HAS_ACTIVE_TRIP_URI = "%smobile/trips/%s";
    private static final String GET_ACTIVE_PRODUCTS_URI = "%smobile/products";
    private static final String VERIFY_DEVELOPER_PAYLOAD_URI = "%smobile/users/%s/sku/%s/%s";
    private static final String GENERATE_DEVELOPER_PAYLOAD_URI = "%smobile/users/%s/sku/%s";
    private static final String CONSUME_PURCHASE_ITEM = "%smobile/users/sku";
    private static final String POST_COMMENT_URI = "%smobile/ping/incident_photo";
    private static final String MARK_MESSAGE_AS_READ_URI = "%smobile/users/%s/message/%s";
    private static final String VESSEL_CHECKLIST_URI = "%smobile/users/%s/vessels/%s/checklist";
    private static final String ICE_URI = "%smobile/users/%s/ice";
    private static final String DELETE_ICE_URI = "%smobile/users/%s/ice/%s";
    private static final String PERFORMANCE_BATCH_UPLOAD_URI = "%smobile/performanceping";
    private static final String PHONE_VERIFICATION_URI = "%smobile/users/%s/phone";
    private static final String SAFETRX_DIAGNOSTIC_LOG_URI = "%smobile/logs/%s";
    private static final String CHANGE_PASSWORD_URI = "%smobile/users/%s/password";
    private static final String CHANGE_EMAIL_URI = "%smobile/users/%s/username/%s";
    private static final String SAR_AIS_URI = "%sapix/ais/json";
    /**
     * Filled with the alternate base URL rather than the main one, as are the SAR AIS, flag alpha
     * and message centre templates.
     */
    private static final String GROUP_TRACKING_URI = "%sapi/mobile/trips/related/%s";
    private static final String FLAG_ALPHA_URI = "%sapi/mobile/flagalphas";
    private static final String MESSAGE_CENTRE_URI = "%sapix/admin/messagecentre";
    private static final String GET_TRANSPORT_IMAGE_URL = "%smobile/users/%s/transports/%s/image";
    private static final String UPDATE_TRANSPORT_IMAGE_URL = "%smobile/users/%s/transports/%s/image";
    private static final String DELETE_INDIVIDUAL_TRIP_URI = "%smobile/users/%s/%s";
    private static final String SYNC_TRIPS_URI = "%smobile/users/%s/sync_trips";
    private static final String OUT_OF_TRIP_EMERGENCY_CALL_URI = "%smobile/ootec";
    private static final String WRITE_PURCHASE_INFO_URI = "%smobile/subscriptions/play";
    private static final String UPDATE_ICE_ACTIVITY_URI = "%smobile/users/%s/turn_onoff_ice";
    private static final String SAVE_ASSET_SELF_TEST = "%sasset/self-test";
    private static final String CREATE_OR_LINK_ASSET = "%sasset/%s/create_or_link";
    private static final String REMOVE_OR_UNLINK_ASSET = "%sasset/%s";
    private static final String UPDATE_ASSET = "%sasset/%s";
    private static final String GET_ASSETS = "%sasset/user/%s";
    private static final String GET_ASSET_CONFIG = "%sasset/config";
    private static final String ASSET_BASE = "%sasset/";
    private static final String MOBILE_BASE = "%smobile/";
    private static final String SHARE_POINT = "%smobile/sharePoint";
    /**
     * These three start with a slash and are appended to the flotilla base URL once, at
     * construction; only the first keeps a %s, filled later with the event code.
     */
    private static final String FLOTILLA_VALIDATION_URI = "/api/events/liveinfo/%s";
    private static final String GENERATE_GROUP_SHARE_URI = "/api/events/generategroupsharecode/";
    private static final String VALIDATE_GROUP_SHARE_URI = "/api/events/joingroupshare/";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed client
     * to other threads.
     */
    private static volatile ServiceClient instance;
    /**
     * Holds the application context taken in the constructor; it is passed to every rest template
     * and used to reach preferences and the application object.
     */
    private Context context;
    /**
     * Used by most calls; setBaseServiceUrl can replace it at runtime, which redirects every later
     * call that formats with it.
     */
    private String baseServiceUrl;
    /**
     * Used only by ping, getSARAISData, getGroupTrackingData, getFlagAlphaData and getMessages.
     */
    private String altBaseServiceUrl;
    /**
     * Still contains a %s for the event code after construction; validateFlotillaCode formats it.
     */
    private String flotillaUrl;
    private String validateGroupShareUrl;
    private String generateGroupShareUrl;
    private String homeCountry;
    /**
     * Timeout passed to the rest template for every call except ping.
     */
    private int connectionTimeout = 5000;
    /**
     * Larger timeout used only by ping.
     */
    private int pingConnectionTimeout = 30000;

    static {
        // Runs once, when the class is first loaded, before any instance or request exists.
        try {
            Bugfender.d("ServiceClient", "Initialising secure http client.");
            // Any exception here is swallowed so that loading the class cannot fail with an
            // initializer error; later requests then run against whatever state the template is
            // left in.
            DelphinusRestTemplate.initialise();
        } catch(Exception e) {
            // Initialisation failures are ignored.
        }
    }

    public ServiceClient(Context c){
        // The application context is kept so the shared instance does not hold on to the component
        // that happened to create it.
        context = c.getApplicationContext();
        // Resources are read through the passed context, not the stored one.
        initializeResources(c);
    }

    private void initializeResources(Context c) {
        baseServiceUrl = c.getResources().getString(R.string.baseUrl);
        altBaseServiceUrl = c.getResources().getString(R.string.altBaseUrl);
        flotillaUrl = c.getResources().getString(R.string.flotillaBaseUrl) + FLOTILLA_VALIDATION_URI;
        // Must be read before the two group-share URLs below, which append it; moving it after
        // them would append "null".
        homeCountry = c.getResources().getString(R.string.homeCountry);
        // For example, a flotilla base "F" and home country "IE" give
        // "F/api/events/generategroupsharecode/IE".
        generateGroupShareUrl = c.getResources().getString(R.string.flotillaBaseUrl) + GENERATE_GROUP_SHARE_URI + homeCountry;
        validateGroupShareUrl = c.getResources().getString(R.string.flotillaBaseUrl) + VALIDATE_GROUP_SHARE_URI + homeCountry;
    }

    /**
     * The context of the first caller builds the instance; the context passed on later calls is
     * ignored. The constructor is public, so separate instances can still be created directly.
     */
    public static ServiceClient getInstance(Context c){
        if(instance == null){
            synchronized (ServiceClient.class) {
                if(instance == null){
                    instance = new ServiceClient(c);
                }
            }
        }
        return instance;
    }

    /**
     * Builds its own headers instead of calling initAndSetHeaders, so this request carries no
     * Authorization and no Connection header. The response body is read as a String and discarded.
     */
    public void createUser(RegisterUserRequest req) throws ServiceException {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        Locale locale = DelphinusApplication.getInstance(context).getLocale();
        // Sends the language and then the full locale, e.g. "en,en_IE".
        headers.setAcceptLanguage(locale.getLanguage() + "," + locale.toString());

        HttpEntity<RegisterUserRequest> httpReqParameters = new HttpEntity<>(req, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        // Registers Gson so the request object can be written as JSON.
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        restTemplate.exchange(String.format(USER_URI, baseServiceUrl), HttpMethod.POST,
                httpReqParameters, String.class);
    }

    /**
     * Posts a multipart form: a "vessel" part holding the request as JSON text and, when an image
     * is given, an "image" part with the raw bytes. The current user must be set, because its id
     * goes into the URL.
     */
    public void createTransport(RegisterTransportRequest req, byte[] image) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        // Replaces the JSON content type set by initAndSetHeaders; the Accept set on the next line
        // likewise replaces the JSON Accept.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setAccept(Collections.singletonList((MediaType.TEXT_PLAIN)));

        // The request is serialised up front, so the part is sent as text with its own JSON
        // content-type header rather than being converted by the form converter.
        String reqString = new Gson().toJson(req);
        User user = DelphinusApplication.getInstance(context).getUser();

        //Create the multipart request
        MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<>();
        HttpHeaders tempHeaders = new HttpHeaders();
        tempHeaders.add("Content-Type", "application/json; charset=UTF-8");
        //Add the transportRequest part
        multipartRequest.add("vessel", new HttpEntity<>(reqString, tempHeaders));
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        formConverter.addPartConverter(new GsonHttpMessageConverter());

        // With no image only the vessel part is sent, and no byte converter is added.
        if(image != null){
            //Add the image part
            multipartRequest.add("image", image);
            ByteArrayHttpMessageConverter byteConverter = new ByteArrayHttpMessageConverter();
            // Limits the byte converter to image/jpeg.
            byteConverter.setSupportedMediaTypes(Arrays.asList(MediaType.IMAGE_JPEG));
            formConverter.addPartConverter(byteConverter);
        }

        // now in http entity
        HttpEntity<Object> requestEntity = new HttpEntity<>(multipartRequest, headers);


        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        // The form converter, with its part converters, is what writes the multipart body.
        restTemplate.getMessageConverters().add(formConverter);

        String url = String.format(CREATE_TRANSPORT_URL, baseServiceUrl, user.getUserId());
        restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
    }

    /**
     * Posts a multipart form whose only possible part is "image". With a null image the form
     * carries no parts.
     */
    public void updateTransportImage(byte[] image, String transportId) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setAccept(Collections.singletonList((MediaType.TEXT_PLAIN)));

        User user = DelphinusApplication.getInstance(context).getUser();

        //Create the multipart request
        MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<>();
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        formConverter.addPartConverter(new StringHttpMessageConverter());
        
        if(image != null){
            //Add the image part
            multipartRequest.add("image", image);
            formConverter.addPartConverter(new ByteArrayHttpMessageConverter());
        }

        // now in http entity
        HttpEntity<Object> requestEntity = new HttpEntity<>(multipartRequest, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(formConverter);
        // A plain string converter is added after the form converter for the text response.
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String url = String.format(UPDATE_TRANSPORT_IMAGE_URL, baseServiceUrl, user.getUserId(), transportId);
        restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
    }
    
    /**
     * Uses the same user transport collection URL as createTransport, but with PUT and a JSON body
     * instead of a multipart form.
     */
    public void updateTransport(UpdateTransportRequest req) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<UpdateTransportRequest> httpReqParameters = new HttpEntity<>(req, headers);
        
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        User user = DelphinusApplication.getInstance(context).getUser();
        String url = String.format(CREATE_TRANSPORT_URL, baseServiceUrl, user.getUserId());
        restTemplate.exchange(url, HttpMethod.PUT, httpReqParameters, String.class);
    }

    public void deleteTransport(String userId, String transportId) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();

        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String url = String.format(DELETE_TRANSPORT_URL, baseServiceUrl, userId, transportId);
        // A null response type means no body is read.
        restTemplate.exchange(url, HttpMethod.DELETE, httpReqParameters, (Class<Object>) null);
    }

    /**
     * Fetches the body as text and parses it with Gson; an empty body makes Gson return null, so
     * callers may receive null.
     */
    public Transport getTransport(String transportId, String userId) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);
        headers.setContentType(MediaType.APPLICATION_JSON);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String url = String.format(GET_TRANSPORT_URL, baseServiceUrl, userId, transportId);
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, String.class);

        String transport = response.getBody();

        Transport jsonTransport = new Gson().fromJson(transport, Transport.class);
        
        return jsonTransport;
    }

    /**
     * Authenticates with the username and password in the request itself rather than the stored
     * ones, so the credentials being sent are the ones being tested.
     */
    public User login(LoginRequest req) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders(req.getUsername(), req.getPassword());
        HttpEntity<LoginRequest> httpReqParameters = new HttpEntity<>(req, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<User> response = restTemplate.exchange(String.format(LOGIN_URI, baseServiceUrl), HttpMethod.POST,
                httpReqParameters, User.class);

        // Returns the User that Gson built from the response body.
        return (response != null) ? response.getBody() : null;
    }

    /**
     * Returns the raw response body, which is used as the active trip id; the caller interprets an
     * empty or missing body.
     */
    public String hasActiveTrip(String userId) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String url = String.format(HAS_ACTIVE_TRIP_URI, baseServiceUrl, userId);
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, String.class);

        String tripId = response.getBody();

        return tripId;
    }

    /**
     * Posts the sync request under the given user's id and returns the parsed SyncTripsResponse.
     */
    public SyncTripsResponse syncTrips(User user, TripSyncRequest req) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<TripSyncRequest> httpReqParameters = new HttpEntity<>(req, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(SYNC_TRIPS_URI, baseServiceUrl, user.getUserId());
        ResponseEntity<SyncTripsResponse> response = restTemplate.exchange(url, method, httpReqParameters, SyncTripsResponse.class);

        SyncTripsResponse tripResponse = response.getBody();

        return tripResponse;
    }

    public void createOutOfTripEmergencyCall(OutOfTripEmergencyCall ootec){
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<OutOfTripEmergencyCall> httpReqParameters = new HttpEntity<>(ootec, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(OUT_OF_TRIP_EMERGENCY_CALL_URI, baseServiceUrl);
        // The response type is null, so no body is read.
        restTemplate.exchange(url, method, httpReqParameters, null);
    }

    /**
     * The user id in the path comes from the trip, not from the application's current user.
     */
    public CreateTripResponse createTrip(Trip trip) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Trip> httpReqParameters = new HttpEntity<>(trip, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String userId = trip.getUserId();
        String url = String.format(CREATE_TRIP_URI, baseServiceUrl, userId);
        ResponseEntity<CreateTripResponse> response = restTemplate.exchange(url, method, httpReqParameters, CreateTripResponse.class);

        CreateTripResponse tripResponse = response.getBody();

        return tripResponse;
    }

    public void endTrip(String tripId, String userId) {
        HttpHeaders headers = initAndSetHeaders();
        // The PUT carries a literal empty JSON object, and the string converter writes it
        // unchanged.
        HttpEntity<String> httpReqParameters = new HttpEntity<>("{}", headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        HttpMethod method = HttpMethod.PUT;
        String url = String.format(END_TRIP_URI, baseServiceUrl, tripId, userId);
        restTemplate.exchange(url, method, httpReqParameters, String.class);
    }


    public List<VesselType> vesselTypes() {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        // Forces UTF-8 when decoding the text body.
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        // fetch the payload as a String and parse it with Gson
        String str = restTemplate.exchange(String.format(VESSEL_TYPE_URI, baseServiceUrl), HttpMethod.GET,
                httpReqParameters, String.class).getBody();
        // A TypeToken is needed because a generic List<VesselType> has no class literal to hand
        // Gson.
        Type listType = new TypeToken<List<VesselType>>(){}.getType();
        List<VesselType> list = new Gson().fromJson(str,listType);
        return list;
    }

    public String getVesselToken(String token) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<String> httpReqParameters = new HttpEntity<>("{}", headers);
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        // A null token becomes the literal path segment "new", so the same endpoint serves both
        // new and existing tokens.
        if (token != null)
            return restTemplate.exchange(String.format(VESSEL_WEBFORM_TOKEN_URI, baseServiceUrl, token), HttpMethod.POST,
                httpReqParameters, String.class).getBody();
        else
            return restTemplate.exchange(String.format(VESSEL_WEBFORM_TOKEN_URI, baseServiceUrl, "new"), HttpMethod.POST,
                    httpReqParameters, String.class).getBody();
    }

    /**
     * Like createTransport, but the vessel JSON goes in as a plain string part and the raw
     * response text is returned.
     */
    public String addVessel(User user, Vessel vessel, byte[] image) {
        HttpHeaders headers = initAndSetHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setAccept(Collections.singletonList((MediaType.TEXT_PLAIN)));
        String vesselJson = new Gson().toJson(vessel);
        //Create the multipart request
        MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<>();
        //Add the vessel json. Don't set custom headers here
        multipartRequest.add("vessel", vesselJson);
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        formConverter.addPartConverter(new StringHttpMessageConverter());

        if(image != null){
            //Add the image part
            multipartRequest.add("image", image);
            formConverter.addPartConverter(new ByteArrayHttpMessageConverter());
        }

        // now in http entity
        HttpEntity<Object> requestEntity = new HttpEntity<>(multipartRequest, headers);


        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(formConverter);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        // The user id fills the %s of VESSEL_URI.
        String url = String.format(VESSEL_URI, baseServiceUrl, user.getUserId());
        return restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class).getBody();
    }

    /**
     * Uses the same VESSEL_URI as addVessel, but with GET, and parses the text body into a list
     * with Gson.
     */
    public List<Vessel> getVessels(String userId) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        String url = String.format(VESSEL_URI, baseServiceUrl, userId);

        String jsonVessels = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, String.class).getBody();

        Type vesselListType = new TypeToken<List<Vessel>>(){}.getType();
        List<Vessel> vessels = new Gson().fromJson(jsonVessels, vesselListType);
        return vessels;
    }

    /**
     * Sent to the alternate base URL with the longer ping timeout. Any exception, including one
     * while normalising speeds, is rethrown as a ServiceException.
     */
    public PingResponse ping(Ping ping) throws ServiceException {
        // Speed values may use a comma as the decimal separator; they are
        // normalised to a dot before being sent.
        try {
            // Must run before the ping is serialised; otherwise commas would reach the JSON.
            sanitiseSpeedForTransmission(ping.getTripPoints());
            HttpHeaders headers = initAndSetHeaders();
            // The ping is serialised by hand and sent as the body string.
            String pingJson = new Gson().toJson(ping);
            HttpEntity<String> mobileReq = new HttpEntity<>(pingJson, headers);
            DelphinusRestTemplate restTemplate = getRestTemplate(pingConnectionTimeout);
            restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
            ResponseEntity<PingResponse> response = restTemplate.exchange(String.format(PING_URI, altBaseServiceUrl),
                    HttpMethod.POST, mobileReq, PingResponse.class);
            PingResponse r = response.getBody();
            // Copies the HTTP status onto the response object as text, for example "200".
            r.setStatusCode(response.getStatusCode().toString());
            return r;
        } catch(Exception e){
           throw new ServiceException("Exception when sending ping", e);
        }
    }

    /**
     * Replaces every comma in each point's speed string with a dot, so "4,5" becomes "4.5" and
     * "1,234,5" becomes "1.234.5". A null or empty list, and points with a null speed, are left as
     * they are.
     */
    private void sanitiseSpeedForTransmission(List<? extends IPoint> pts){
        if(pts != null && !pts.isEmpty()){
            for(int i = 0; i < pts.size(); i++){
                IPoint pt = pts.get(i);
                if(pt.getSpeed() != null) {
                    // The points are modified in place.
                    pts.get(i).setSpeed(pt.getSpeed().replace(",", "."));
                }
            }
        }
    }

    /**
     * Packs the trip changes into one request and POSTs it to a URL with no ids in it; the trip
     * and user ids travel only in the body.
     */
    public void updateActiveTrip(String tripId, String userId, int adults, int children, TripPoint dest, ETA eta, TripPoint waypoint) {
        UpdateTripRequest req = new UpdateTripRequest();
        req.setTripId(tripId);
        req.setUserId(userId);
        req.setEta(eta);
        req.setDestination(dest);
        req.setAdultSouls(adults);
        req.setChildSouls(children);
        req.setWaypoint(waypoint);

        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<UpdateTripRequest> httpReqParameters = new HttpEntity<>(req, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(UPDATE_TRIP_URI, baseServiceUrl);
        // A null response type means no body is read.
        restTemplate.exchange(url, method, httpReqParameters, null);
    }

    /**
     * Sends the same request body and URL as updatePurchaseInformation; only the method differs
     * (POST here, PUT there).
     */
    public void storePurchaseInformation(String purchaseState, String orderId, long time, String purchaseToken) {
        StorePurchaseInformationRequest req = new StorePurchaseInformationRequest(purchaseState, orderId, time, purchaseToken);

        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<StorePurchaseInformationRequest> httpReqParameters = new HttpEntity<>(req, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(WRITE_PURCHASE_INFO_URI, baseServiceUrl);
        restTemplate.exchange(url, method, httpReqParameters, null);
    }

    public void updatePurchaseInformation(String purchaseState, String orderId, long time, String purchaseToken) {
        StorePurchaseInformationRequest req = new StorePurchaseInformationRequest(purchaseState, orderId, time, purchaseToken);

        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<StorePurchaseInformationRequest> httpReqParameters = new HttpEntity<>(req, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.PUT;
        String url = String.format(WRITE_PURCHASE_INFO_URI, baseServiceUrl);
        restTemplate.exchange(url, method, httpReqParameters, null);
    }

    /**
     * All three values are placed directly in the path; nothing is read back, so the call reports
     * only through what the exchange itself does.
     */
    public void verifyDeveloperPayload(String userId, String sku, String devPayload) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        HttpMethod method = HttpMethod.GET;
        String url = String.format(VERIFY_DEVELOPER_PAYLOAD_URI, baseServiceUrl, userId, sku, devPayload);
        restTemplate.exchange(url, method, httpReqParameters, null);
    }

    /**
     * Asks for plain text and returns the generated payload as the raw response body.
     */
    public String generateDeveloperPayload(String userId, String sku) {
        HttpHeaders headers = initAndSetHeaders();
        headers.setAccept(Collections.singletonList((MediaType.TEXT_PLAIN)));
        HttpEntity<String> httpReqParameters = new HttpEntity<>("{}", headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String url = String.format(GENERATE_DEVELOPER_PAYLOAD_URI, baseServiceUrl, userId, sku);
        return restTemplate.exchange(url, HttpMethod.POST, httpReqParameters, String.class).getBody();
    }

    /**
     * PUTs the purchase item and returns the Credit parsed from the response.
     */
    public Credit consumeCreditPurchase(PlayStorePurchaseItem playStorePurchaseItem) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<PlayStorePurchaseItem> httpReqParameters = new HttpEntity<>(playStorePurchaseItem, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.PUT;
        String url = String.format(CONSUME_PURCHASE_ITEM, baseServiceUrl);
        return restTemplate.exchange(url, method, httpReqParameters, Credit.class).getBody();
    }

    /**
     * Gson gets only the raw List type, so the elements are Gson's generic map and primitive
     * values rather than a domain type.
     */
    public List getAvailableProducts() {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<List> response = restTemplate.exchange(String.format(GET_ACTIVE_PRODUCTS_URI, baseServiceUrl),
                HttpMethod.GET, httpReqParameters, List.class);
        

        return (response != null) ? response.getBody() : null;
    }

    /**
     * The URL takes the user id before the transmission id, the reverse of the parameter order.
     */
    public void markMessageAsRead(String transmissionId, String userId) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<String> httpReqParameters = new HttpEntity<>("{}", headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        HttpMethod method = HttpMethod.PUT;
        String url = String.format(MARK_MESSAGE_AS_READ_URI, baseServiceUrl, userId, transmissionId);
        // A null response type means no body is read.
        restTemplate.exchange(url, method, httpReqParameters, (Class<String>) null);
    }

    /**
     * Posts a multipart form with a "ping" JSON part and, if an image is given, an "image.1" byte
     * part; speeds are normalised first, for the same reason as in ping, but errors are not
     * wrapped here.
     */
    public IncidentPhotoResponse postPhoto(PhotoPing ping, byte[] image) {
        sanitiseSpeedForTransmission(ping.getTripPoints());
        HttpHeaders headers = initAndSetHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        String pingJson = new Gson().toJson(ping);
        //Create the multipart request
        MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<>();
        //Add the pingJSON part
        HttpHeaders tempHeaders = new HttpHeaders();
        tempHeaders.setContentType(MediaType.APPLICATION_JSON);
        // The ping part carries its own application/json header so the server can tell it apart
        // from the image bytes.
        multipartRequest.add("ping", new HttpEntity<>(pingJson, tempHeaders));
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        formConverter.addPartConverter(new GsonHttpMessageConverter());

        if(image != null){
            //Add the image part
            multipartRequest.add("image.1", image);
            ByteArrayHttpMessageConverter byteConverter = new ByteArrayHttpMessageConverter();
            byteConverter.setSupportedMediaTypes(Arrays.asList(MediaType.IMAGE_JPEG));
            formConverter.addPartConverter(byteConverter);
        }

        // now in http entity
        HttpEntity<Object> requestEntity = new HttpEntity<>(multipartRequest, headers);


        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(formConverter);
        // Gson is also registered on the template itself so the IncidentPhotoResponse body can be
        // read.
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(POST_COMMENT_URI, baseServiceUrl);
        ResponseEntity<IncidentPhotoResponse> response = restTemplate.exchange(url, method, requestEntity, IncidentPhotoResponse.class);
        return response.getBody();
    }

    public VesselChecklist getCheckLists(String vesselId, String userId) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // The path takes the user id before the vessel id, the reverse of the parameter order.
        String url = String.format(VESSEL_CHECKLIST_URI, baseServiceUrl, userId, vesselId);
        ResponseEntity<VesselChecklist> response = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, VesselChecklist.class);
        if(response == null)
            throw new RuntimeException("Failed to get a response from the checklist service.");

        return response.getBody();
    }

    /**
     * Creating and updating an entry share the same ICE_URI; addIce uses POST, updateIce uses PUT,
     * and each returns the saved Ice from the body.
     */
    public Ice addIce(String userId, Ice ice) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Ice> httpReqParameters = new HttpEntity<>(ice, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<Ice> response = restTemplate.exchange(String.format(ICE_URI, baseServiceUrl, userId),
                HttpMethod.POST, httpReqParameters, Ice.class);


        return (response != null) ? response.getBody() : null;
    }

    public void deleteIce(String userId, String id) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        // Deletion addresses a single entry by id under the user's ICE collection.
        String url = String.format(DELETE_ICE_URI, baseServiceUrl, userId, id);
        restTemplate.exchange(url, HttpMethod.DELETE, httpReqParameters, (Class<Object>) null);
    }

    public Ice updateIce(String userId, Ice ice) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Ice> httpReqParameters = new HttpEntity<>(ice, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<Ice> response = restTemplate.exchange(String.format(ICE_URI, baseServiceUrl, userId),
                HttpMethod.PUT, httpReqParameters, Ice.class);


        return (response != null) ? response.getBody() : null;
    }

    /**
     * Each batch is sent as serialised ping JSON, with the total count and this batch's id in
     * custom headers; for example, totalBatches 3 gives the header value "3".
     */
    public String uploadPerformanceTripBatch(Ping ping, int totalBatches, String deviceID, String batchID) {
        // Mutates the ping's points before serialisation, as in ping.
        sanitiseSpeedForTransmission(ping.getTripPoints());
        HttpHeaders headers = initAndSetHeaders();
        headers.set("X-safetrx-batch-total", String.valueOf(totalBatches));
        headers.set("X-safetrx-batch-id", batchID);
        String pingJson = new Gson().toJson(ping);

        HttpEntity<String> httpReqParameters = new HttpEntity<>(pingJson, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(PERFORMANCE_BATCH_UPLOAD_URI, baseServiceUrl);
        ResponseEntity<String> response = restTemplate.exchange(url, method, httpReqParameters, String.class);
        
        return response != null ? response.getBody() : null;
    }

    /**
     * Serialises the request by hand and returns the raw response text.
     */
    public String updatePhoneNumber(String userId, VerifyPhoneNumberRequest req) {
        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String s = new Gson().toJson(req);

        HttpMethod method = HttpMethod.PUT;
        String url = String.format(PHONE_VERIFICATION_URI, baseServiceUrl, userId);

        HttpEntity<String> httpReqParameters = new HttpEntity<>(s, headers);
        ResponseEntity<String> response = restTemplate.exchange(url, method, httpReqParameters, String.class);
        

        return response != null ? response.getBody() : null;
    }

    /**
     * Posts the text as the body to a path keyed by this device's id; the JSON content-type header
     * from initAndSetHeaders is sent unchanged.
     */
    public void log(String text) {
        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(SAFETRX_DIAGNOSTIC_LOG_URI, baseServiceUrl, DelphinusApplication.getInstance(context).getDeviceId());

        HttpEntity<String> httpReqParameters = new HttpEntity<>(text, headers);
        restTemplate.exchange(url, method, httpReqParameters, String.class);
    }

    /**
     * The target user is the application's current user, which must be set.
     */
    public void changePassword(String oldPwd, String newPwd) {
        ChangePasswordRequest req = new ChangePasswordRequest(oldPwd, newPwd);

        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String s = new Gson().toJson(req);

        HttpMethod method = HttpMethod.PUT;
        String url = String.format(CHANGE_PASSWORD_URI, baseServiceUrl, DelphinusApplication.getInstance(context).getUser().getUserId());

        HttpEntity<String> httpReqParameters = new HttpEntity<>(s, headers);
        restTemplate.exchange(url, method, httpReqParameters, (Class<String>) null);
    }

    public void changeEmail(String email) {
        ChangeEmailRequest req = new ChangeEmailRequest(email);

        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String s = new Gson().toJson(req);

        HttpMethod method = HttpMethod.PUT;
        // The new email goes both into the path and into the JSON body.
        String url = String.format(CHANGE_EMAIL_URI, baseServiceUrl, DelphinusApplication.getInstance(context).getUser().getUserId(), email);

        HttpEntity<String> httpReqParameters = new HttpEntity<>(s, headers);
        restTemplate.exchange(url, method, httpReqParameters, (Class<String>) null);
    }

    /**
     * PUTs the hand-serialised request to the current user's URL; deleteMember sends a DELETE to
     * the same URL.
     */
    public void updateMember(UpdateMemberRequest req) {
        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String s = new Gson().toJson(req);

        HttpMethod method = HttpMethod.PUT;
        String url = String.format(UPDATE_USER_URI, baseServiceUrl, DelphinusApplication.getInstance(context).getUser().getUserId());

        HttpEntity<String> httpReqParameters = new HttpEntity<>(s, headers);
        restTemplate.exchange(url, method, httpReqParameters, (Class<String>) null);
    }

    /**
     * Sends the password in a JSON body on a DELETE request to the current user's URL.
     */
    public void deleteMember(String password) {
        DeleteUserRequest req = new DeleteUserRequest(password);

        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String s = new Gson().toJson(req);

        HttpMethod method = HttpMethod.DELETE;
        String url = String.format(UPDATE_USER_URI, baseServiceUrl, DelphinusApplication.getInstance(context).getUser().getUserId());

        HttpEntity<String> httpReqParameters = new HttpEntity<>(s, headers);
        restTemplate.exchange(url, method, httpReqParameters, (Class<String>) null);
    }

    /**
     * Fetches the SAR AIS feed from the alternate base and turns its text into a JSONObject. Parse
     * and encoding errors are printed and give null rather than an exception.
     */
    public JSONObject getSARAISData() {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        String url = String.format(SAR_AIS_URI, altBaseServiceUrl);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, String.class);
        if (responseEntity != null) {
            String jsonBody = responseEntity.getBody();
            try {
                jsonBody = new String(jsonBody.getBytes("UTF-8"), "UTF-8");

                // The response is a GeometryCollection; rename it to a FeatureCollection
                jsonBody = jsonBody.replace("\"geometries\"", "\"features\"");
                // These are plain text replacements, so every quoted occurrence is renamed
                // wherever it appears, for example
                // {"type":"GeometryCollection","geometries":[...]} becomes
                // {"type":"FeatureCollection","features":[...]}.
                jsonBody = jsonBody.replace("\"GeometryCollection\"", "\"FeatureCollection\"");

                JSONObject jsonObj = new JSONObject(jsonBody);
                return jsonObj;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The code is placed in the path against the alternate base, and the RelatedTripsResponse is
     * read with Gson.
     */
    public RelatedTripsResponse getGroupTrackingData(String code) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        String url = String.format(GROUP_TRACKING_URI, altBaseServiceUrl, code);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<RelatedTripsResponse> responseEntity = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, RelatedTripsResponse.class);
        return (responseEntity != null) ? responseEntity.getBody() : null;

    }

    /**
     * Unlike getSARAISData, JSON and encoding failures are rethrown as GeneralException instead of
     * returning null.
     */
    public JSONArray getFlagAlphaData() throws GeneralException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        String url = String.format(FLAG_ALPHA_URI, altBaseServiceUrl);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, String.class);
        if(responseEntity != null) {
            String jsonBody = responseEntity.getBody();
            try {
                // The body is re-read from ISO-8859-1 bytes as UTF-8
                jsonBody = new String(jsonBody.getBytes("ISO-8859-1"), "UTF-8");
                JSONArray jsonArray = new JSONArray(jsonBody);
                return jsonArray;
            } catch (JSONException e) {
                e.printStackTrace();
                throw new GeneralException("JSON Error with response from server for Flag Alpha feed \n" + e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new GeneralException("UnSupported Encoding \n" + e);
            }
        }

        return null;
    }

    /**
     * Builds a query string from whichever filters are non-null, then parses the text body into a
     * list of broadcasts.
     */
    public List<SafeTrxBroadcast> getMessages(Long from, Long to, Double lat, Double lon) {
        String params = null;
        String url = String.format(MESSAGE_CENTRE_URI, altBaseServiceUrl);
        boolean startedParams = false;

        // The "?" is added only when at least one filter is given; with all four null the URL has
        // no query at all.
        if(from != null || to != null || lat != null || lon != null) {
            // Build a query string from the given filters
            params = "?";
        }
        if(from != null) {
            params += "from="+from;
            startedParams = true;
        }

        // startedParams decides whether an "&" is needed; for example from=5 and lat=2.0 give
        // "?from=5&latitude=2.0".
        if(to != null){
            params += (startedParams?"&":"") + "to=" + to;
            startedParams = true;
        }

        if(lat != null) {
            params += (startedParams?"&":"") + "latitude=" + lat;
            startedParams = true;
        }

        // As the last filter, longitude does not need to update startedParams.
        if(lon != null) {
            params += (startedParams?"&":"") + "longitude=" + lon;
        }

        if(params != null){
            url += params;
        }

        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, httpReqParameters, String.class);
        if(responseEntity != null) {
            String jsonBody = responseEntity.getBody();
            Gson gson = new Gson();
            Type typeOfListOfMessages = new TypeToken<Collection<SafeTrxBroadcast>>() {}.getType();
            List<SafeTrxBroadcast> messages = gson.fromJson(jsonBody, typeOfListOfMessages);
            return messages;
        }

        return null;
    }


    /**
     * Does nothing when no user is signed in; otherwise it deletes the trip under that user's id.
     */
    public void deleteTrip(String tripId) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);
        
        User user = DelphinusApplication.getInstance(context).getUser();
        if(user != null){
            DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

            String url = String.format(DELETE_INDIVIDUAL_TRIP_URI, baseServiceUrl, user.getUserId(), tripId);
            restTemplate.exchange(url, HttpMethod.DELETE, httpReqParameters, (Class<Object>) null);
        }
        
    }

    /**
     * Like deleteTrip, it silently skips the request when there is no current user.
     */
    public void updateIceActive(UpdateIceListRequest iceInfo) {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<UpdateIceListRequest> httpReqParameters = new HttpEntity<>(iceInfo, headers);

        User user = DelphinusApplication.getInstance(context).getUser();
        if(user != null){
            DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
            restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

            String url = String.format(UPDATE_ICE_ACTIVITY_URI, baseServiceUrl, user.getUserId());
            restTemplate.exchange(url, HttpMethod.PUT, httpReqParameters, (Class<Object>) null);
        }
    }

    /**
     * Takes a complete URL and sends no headers at all, so no credentials or locale go with it.
     */
    public TilesetMetadata getTilesetMetadata(String tilesetURL) {
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<TilesetMetadata> responseEntity = restTemplate.exchange(tilesetURL, HttpMethod.GET, null, TilesetMetadata.class);
        TilesetMetadata tilesetMetadata = responseEntity.getBody();
        return tilesetMetadata;
    }

    public AssetConfigResponse getAssetConfig() throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // Fetches the asset configuration from the main base and returns the parsed body.
        ResponseEntity<AssetConfigResponse> responseEntity = restTemplate.exchange(String.format(GET_ASSET_CONFIG, baseServiceUrl), HttpMethod.GET,
                httpReqParameters, AssetConfigResponse.class);
        AssetConfigResponse assetConfigResponse = responseEntity.getBody();
        return assetConfigResponse;
    }

    public Asset saveAssetSelfTest(AssetSelfTestRequest req) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<AssetSelfTestRequest> httpReqParameters = new HttpEntity<>(req, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<Asset> response = restTemplate.exchange(String.format(SAVE_ASSET_SELF_TEST, baseServiceUrl),
                HttpMethod.POST, httpReqParameters, Asset.class);


        return (response != null) ? response.getBody() : null;
    }

    public Asset refreshAssetSelfTest(String assetID) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<AssetSelfTestRequest> httpReqParameters = new HttpEntity<>(headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // ASSET_BASE plus "%s" forms "%sasset/%s", filled with the base URL and the asset id.
        ResponseEntity<Asset> response = restTemplate.exchange(String.format(ASSET_BASE+"%s", baseServiceUrl, assetID),
                HttpMethod.GET, httpReqParameters, Asset.class);


        return (response != null) ? response.getBody() : null;
    }

    public Asset addAsset(Asset asset) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Asset> httpReqParameters = new HttpEntity<>(asset, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // Create-or-link is keyed by the asset's assetId, whereas updateAsset and removeAsset key
        // on get_id().
        ResponseEntity<Asset> response = restTemplate.exchange(String.format(CREATE_OR_LINK_ASSET, baseServiceUrl, asset.getAssetId()),
                HttpMethod.POST, httpReqParameters, Asset.class);


        return (response != null) ? response.getBody() : null;
    }

    public Asset updateAsset(Asset asset) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Asset> httpReqParameters = new HttpEntity<>(asset, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // Updates are sent with POST, not PUT.
        ResponseEntity<Asset> response = restTemplate.exchange(String.format(UPDATE_ASSET, baseServiceUrl, asset.get_id()),
                HttpMethod.POST, httpReqParameters, Asset.class);


        return (response != null) ? response.getBody() : null;
    }

    public void removeAsset(Asset asset) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        HttpEntity<Asset> httpReqParameters = new HttpEntity<>(asset, headers);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // Sends the asset as the body of the DELETE; the parsed response is not used.
        restTemplate.exchange(String.format(UPDATE_ASSET, baseServiceUrl, asset.get_id()),
                HttpMethod.DELETE, httpReqParameters, Asset.class);
    }

    public List<Asset> getUserAssets(String userId) throws ServiceException {
        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
        String url = String.format(GET_ASSETS, baseServiceUrl, userId);
        // Reads the response into an array so Gson needs no TypeToken.
        ResponseEntity<Asset[]> response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, Asset[].class);

        if(response == null)
            return new ArrayList<>();

        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove elements.
        return Arrays.asList(response.getBody());
    }

    public String getSharePoint(SharePointRequest req) {
        HttpHeaders headers = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpMethod method = HttpMethod.POST;
        String url = String.format(SHARE_POINT, baseServiceUrl);

        HttpEntity<SharePointRequest> httpReqParameters = new HttpEntity<>(req, headers);
        ResponseEntity<SharePointResponse> response = restTemplate.exchange(url, method, httpReqParameters, SharePointResponse.class);
        
        // Returns only the token from the SharePointResponse body.
        return response.getBody().getToken();
    }

    public FlotillaValidationResponse validateFlotillaCode(String eventCode) throws GeneralException {
        // Authenticates with a fixed service account and password instead of the stored user
        // credentials; the two group-share calls below do the same.
        HttpHeaders headers = initAndSetHeaders("safetrx-api", "YOUR_API_PASSWORD");

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        HttpEntity<Object> httpReqParameters = new HttpEntity<>(headers);
        // flotillaUrl still holds the %s for the event code, which is filled in here.
        ResponseEntity<FlotillaValidationResponse> responseEntity = restTemplate.exchange(String.format(flotillaUrl, eventCode), HttpMethod.GET,
                httpReqParameters, FlotillaValidationResponse.class);
        FlotillaValidationResponse validationResponse = null;

        if(responseEntity!=null) {
            validationResponse = responseEntity.getBody();
        }

        return validationResponse;
    }

    public GroupShareCodeResponse validatePrivateGroupCode(GroupShareCodeRequest req) throws GeneralException {

        HttpHeaders headers = initAndSetHeaders("safetrx-api", "YOUR_API_PASSWORD");
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        HttpEntity<GroupShareCodeRequest> httpReqParameters = new HttpEntity<>(req, headers);

        // The URL was fully built at construction and already ends with the home country.
        ResponseEntity<GroupShareCodeResponse> responseEntity = restTemplate.exchange(validateGroupShareUrl, HttpMethod.POST,
                httpReqParameters, GroupShareCodeResponse.class);

        return responseEntity.getBody();

    }


    public GroupShareCodeResponse generateGroupShareCode(GroupShareCodeRequest req) throws GeneralException, JSONException {
        HttpHeaders headers = initAndSetHeaders("safetrx-api", "YOUR_API_PASSWORD");
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        HttpEntity<GroupShareCodeRequest> httpReqParameters = new HttpEntity<>(req, headers);

         ResponseEntity<GroupShareCodeResponse> responseEntity = restTemplate.exchange(generateGroupShareUrl, HttpMethod.POST,
                 httpReqParameters, GroupShareCodeResponse.class);

        return responseEntity.getBody();

    }

    /**
     * Reads the stored username and password on every call, so new credentials apply from the next
     * request.
     */
    private HttpHeaders initAndSetHeaders() {
        AppPreferences prefs = AppPreferences.getInstance(context);
        return initAndSetHeaders(prefs.getUsername(), prefs.getPassword());
    }

    /**
     * Every other method starts from these headers and overrides only what it needs, such as
     * content type or Accept for multipart calls.
     */
    private HttpHeaders initAndSetHeaders(String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // Most requests keep this JSON content type; the multipart calls replace it with
        // setContentType.
        headers.add("Content-Type", "application/json; charset=UTF-8");
        headers.set("Connection", "Close");
        headers.setAuthorization(new HttpBasicAuthentication(username, password));
        // The Accept-Language header lists the preferred language first, followed
        // by the full locale.
        Locale locale = DelphinusApplication.getInstance(context).getLocale();
        // For example, a locale of en_IE produces "en,en_IE".
        headers.setAcceptLanguage(locale.getLanguage() + "," + locale.toString());
        return headers;
    }

    /**
     * A new template per request means the converters each method adds never pile up on a shared
     * template.
     */
    private DelphinusRestTemplate getRestTemplate(int timeout){
        return new DelphinusRestTemplate(context, timeout);
    }

    /**
     * Affects every later call that formats with the main base URL. The alternate base and the
     * flotilla and group-share URLs, which are fixed at construction, are left unchanged.
     */
    public void setBaseServiceUrl(String baseServiceUrl) {
        this.baseServiceUrl = baseServiceUrl;
    }
}
