/*
 * Defines the fixed strings for analytics: parameter keys and values, screen names, other event
 * names and button names, each group in its own nested interface. Fields in an interface are
 * implicitly public, static and final, and as compile-time String constants their values are
 * copied into referring code when it is compiled, so a changed value only reaches recompiled code.
 * The values are the text itself, with no validation: FlurryAgentUtils hands whatever strings it
 * receives to FlurryAgent unchanged, so editing a value, unlike renaming its constant, changes
 * what is recorded.
 */
package ie.velvinor.safetrx.flurry;

/**
 * Declares no methods and serves only as a namespace; its nested interfaces are implicitly static,
 * so they are referred to as FlurryEvents.Screens and so on.
 */
public interface FlurryEvents {

    /**
     * Keys for the parameter map of an event, as opposed to event names.
     */
    public interface ParameterNames {
        /**
         * ListItemID and ListItemName are separate keys, so an item can be recorded by identifier,
         * by display name, or both in one map.
         */
        public static final String ListItemID = "ListItemID";
        public static final String ListItemName = "ListItemName";
        public static final String CurrentScreen = "CurrentScreen";
        /**
         * The key under which logViewedActionEvent stores ParameterValues.Viewed; the map built
         * there holds just that one entry.
         */
        public static final String Action = "Action";
        /**
         * Depth is a key like the others; its value is whatever string the caller puts in the map,
         * since the parameter map is String to String.
         */
        public static final String Depth = "Depth";
    }

    /**
     * Values for the Action key; only two are named here, but the map accepts any string.
     */
    public interface ParameterValues {
        /**
         * Written by logViewedActionEvent, so every event logged through that helper carries
         * Action set to Viewed.
         */
        public static final String Viewed = "Viewed";
        /**
         * Pressed has no helper in FlurryAgentUtils, so a caller that wants it must build the
         * parameter map itself and pass it to logEvent.
         */
        public static final String Pressed = "Pressed";
    }

    /**
     * Screen name strings. Most values match their constant names, but a few contain a slash, a
     * hyphen or a colon that a Java identifier cannot, and those characters are part of the value.
     */
    public interface Screens {
        public static final String SplashScreen = "SplashScreen";
        public static final String LoginScreen = "LoginScreen";
        /**
         * RegisterationScreen here and RegistrationScreen further down are distinct constants with
         * distinct values, so anything recorded under one is kept apart from the other.
         */
        public static final String RegisterationScreen = "RegisterationScreen";
        public static final String HomeScreen = "HomeScreen";
        public static final String MyProfileScreen = "MyProfileScreen";
        public static final String AccountDetailsScreen = "AccountDetailsScreen";
        public static final String EmergencyContatsListScreen = "EmergencyContatsListScreen";
        public static final String AddEmergencyContactScreen = "AddEmergencyContactScreen";
        public static final String EditEmergencyContactScreen = "EditEmergencyContactScreen";
        /**
         * Value includes a slash, Vessels/CraftsListScreen, which the constant name cannot
         * contain.
         */
        public static final String VesselsCraftsListScreen = "Vessels/CraftsListScreen";
        public static final String AddVesselScreen = "AddVesselScreen";
        public static final String EditVesselScreen = "EditVesselScreen";
        public static final String HelpCentreListScreen = "HelpCentreListScreen";
        public static final String SaftyInformationListScreen = "SaftyInformationListScreen";
        public static final String SaftyInfoDetailsScreen = "SaftyInfoDetailsScreen";
        public static final String TripHistoryListScreen = "TripHistoryListScreen";
        public static final String JourneyLogScreen = "JourneyLogScreen";
        public static final String StartTrackingScreen = "StartTrackingScreen";
        /**
         * Value spells In-App with a hyphen; SailPlanInAppMapScreen below follows the same
         * pattern.
         */
        public static final String TrackOnlyInAppMapScreen = "TrackOnlyIn-AppMapScreen";
        public static final String TrackInProgressScreen = "TrackInProgressScreen";
        public static final String EditTripEndPointScreen = "EditTripEndPointScreen";
        public static final String TrackOnlyCompleteTripSummaryScreen = "TrackOnlyCompleteTripSummaryScreen";
        public static final String MessageCentreListScreen = "MessageCentreListScreen";
        public static final String MessageCentreDetailScreen = "MessageCentreDetailScreen";
        public static final String UsefulLinksListScreen = "UsefulLinksListScreen";
        public static final String AboutScreen = "AboutScreen";
        public static final String BurgerMenuScreen = "BurgerMenuScreen";
        public static final String TripReviewAndEditScreen = "TripReviewAndEditScreen";
        public static final String EULAScreen = "EULAScreen";
        /**
         * PushNotification has no Screen suffix in name or value, unlike its neighbours in this
         * group.
         */
        public static final String PushNotification = "PushNotification";
        public static final String DistressCallOverlayScreen = "DistressCallOverlayScreen";
        /**
         * Each SailPlanSetup_ constant turns the underscore of its name into a colon in its value,
         * from CheckListScreen through CreateNewTripScreen, giving eight values that share the
         * SailPlanSetup: prefix.
         */
        public static final String SailPlanSetup_CheckListScreen = "SailPlanSetup:CheckListScreen";
        public static final String SailPlanSetup_DisclaimerScreen = "SailPlanSetup:DisclaimerScreen";
        public static final String SailPlanSetup_EmergencyContactScreen = "SailPlanSetup:EmergencyContactScreen";
        public static final String SailPlanSetup_StartTripScreen = "SailPlanSetup:StartTripScreen";
        public static final String SailPlanSetup_StartPointScreen = "SailPlanSetup:StartPointScreen";
        public static final String SailPlanSetup_EndPointScreen = "SailPlanSetup:EndPointScreen";
        public static final String SailPlanSetup_WaypointScreen = "SailPlanSetup:WaypointScreen";
        public static final String SailPlanSetup_CreateNewTripScreen = "SailPlanSetup:CreateNewTripScreen";
        public static final String SailPlanTripInProgressScreen = "SailPlanTripInProgressScreen";
        public static final String SailPlanInAppMapScreen = "SailPlanIn-AppMapScreen";
        public static final String SailPlanCompleteTripSummaryScreen = "SailPlanCompleteTripSummaryScreen";
        public static final String SailPlanEscalationPDFScreen = "SailPlanEscalationPDFScreen";
        public static final String ExplorerMapScreen = "ExplorerMapScreen";
        public static final String ExplorerMapSelfTestScreen = "ExplorerMapSelfTestScreen";
        public static final String PointOfInterestMapScreen = "PointOfInterestMapScreen";
        public static final String NearbyInformationItemScreen = "NearbyInformationItemScreen";
        public static final String NearbyInformationListScreen = "NearbyInformationListScreen";
        public static final String NearbyInformationDetailsScreen = "NearbyInformationDetailsScreen";
        public static final String AssetScreen = "AssetScreen";
        public static final String WeatherScreen = "WeatherScreen";
        public static final String ManageSingleAssetScreen = "ManageSingleAssetScreen";
        public static final String CustomerSupportEmailScreen = "CustomerSupportEmailScreen";
        /**
         * Distinct from RegisterationScreen above; both values are kept.
         */
        public static final String RegistrationScreen = "RegistrationScreen";
        public static final String AddressBookScreen = "AddressBookScreen";
        public static final String HelpCentreLandingScreen = "HelpCentreLandingScreen";
        public static final String VehicleDetailsScreen = "VehicleDetailsScreen";
        public static final String FlagAlphaScreen = "FlagAlphaScreen";
        public static final String ChangeEmailScreen = "ChangeEmailScreen";
        public static final String ChangePasswordScreen = "ChangePasswordScreen";
        public static final String DeleteAccountScreen = "DeleteAccountScreen";
    }

    /**
     * Event names that are neither screens nor buttons, such as calls placed, links followed, app
     * lifecycle changes, map pins and alert popups.
     */
    public interface Other {
        public static final String CallPlaced = "CallPlaced";
        /**
         * The value is LinkFollowed while the constant is LinkedFollowed; anything matching the
         * recorded text needs LinkFollowed.
         */
        public static final String LinkedFollowed = "LinkFollowed";
        public static final String NetworkOperation = "NetworkOperation";
        public static final String EmergencyCall = "EmergencyCall";
        public static final String PinSelected = "PinSelected";
        public static final String DroppedPin = "DroppedPin";
        public static final String DistressViewLongPress = "DistressViewLongPress";
        /**
         * AppBackgrounded, AppForceClosed and AppResumed are three separate names for lifecycle
         * changes; nothing in this interface orders or pairs them.
         */
        public static final String AppBackgrounded = "AppBackgrounded";
        public static final String AppForceClosed = "AppForceClosed";
        public static final String AppResumed = "AppResumed";
        public static final String OpenedFromNotification = "OpenedFromNotification";
        public static final String OpenedFromShortcut = "OpenedFromShortcut";
        public static final String CallOutSelected = "CallOutSelected";
        /**
         * AlertViewPopup and GroupAlertViewPopup are separate values, so single and group alerts
         * can be counted apart.
         */
        public static final String AlertViewPopup = "AlertViewPopup";
        public static final String GroupAlertViewPopup = "GroupAlertViewPopup";
        public static final String SendSMS = "SendSMS";
    }

    /**
     * Names for buttons and other tappable controls, the largest group; values mostly equal the
     * constant names, with the exceptions noted below.
     */
    public interface Buttons {
        public static final String SharePositionButton = "SharePositionButton";
        public static final String EmergencyContactDetailsButton = "EmergencyContactDetailsButton";
        public static final String VesselPickerButton = "VesselPickerButton";
        public static final String EmailUsageExplainationButton = "EmailUsageExplainationButton";
        public static final String MyProfileButton = "MyProfileButton";
        public static final String AppAndLinksButton = "AppAndLinksButton";
        public static final String OnBoardVesselButton = "OnBoardVesselButton";
        public static final String EmergencyCallButton = "EmergencyCallButton";
        public static final String AddNewContactButton = "AddNewContactButton";
        public static final String AccountDetailsButton = "AccountDetailsButton";
        public static final String StartButton = "StartButton";
        public static final String SaveContactButton = "SaveContactButton";
        public static final String EmergencyContactListButton = "EmergencyContactListButton";
        public static final String AddNewVesselButton = "AddNewVesselButton";
        public static final String AddVechicleDetailsButton = "AddVechicleDetailsButton";
        public static final String AboutButton = "AboutButton";
        public static final String SaveAccountButton = "SaveAccountButton";
        public static final String DeleteMessageButton = "DeleteMessageButton";
        public static final String DeleteContactButton = "DeleteContactButton";
        public static final String EditContactsButton = "EditContactsButton";
        public static final String VesselListButton = "VesselListButton";
        public static final String SelectFromContactsButton = "SelectFromContactsButton";
        public static final String ExplorerButton = "ExplorerButton";
        public static final String TripHistoryButton = "TripHistoryButton";
        public static final String TrackOnlyButton = "TrackOnlyButton";
        public static final String MessageCenterButton = "MessageCenterButton";
        /**
         * NeighbourHelpMenuItem, NeighbourHelpButtonHome and NeighbourHelpButtonDistress are three
         * distinct values, so records from each stay separate.
         */
        public static final String NeighbourHelpMenuItem = "NeighbourHelpMenuItem";
        public static final String TripInProgressButton = "TripInProgressButton";
        public static final String StopButton = "StopButton";
        public static final String DeleteTripButton = "DeleteTripButton";
        public static final String MapFilterButton = "MapFilterButton";
        public static final String MapMarkerButton = "MapMarkerButton";
        public static final String MapGroupMemberMarkerButton = "MapGroupMemberMarkerButton";
        public static final String PlaybackButton = "PlaybackButton";
        /**
         * ETAPickerButton, VesselPickerButton and ActivityPickerButton are separate values, one
         * per picker.
         */
        public static final String ETAPickerButton = "ETAPickerButton";
        public static final String EditTripButton = "EditTripButton";
        public static final String EditWayPointButton = "EditWayPointButton";
        public static final String EditEndPointButton = "EditEndPointButton";
        public static final String DoneButton = "DoneButton";
        public static final String ViewMapAlertButton = "ViewMapAlertButton";
        /**
         * The Playback buttons are five separate values: the general PlaybackButton above plus
         * Play, Rewind, FastForward and Back.
         */
        public static final String PlaybackPlayButton = "PlaybackPlayButton";
        public static final String PlaybackRewindButton = "PlaybackRewindButton";
        public static final String PlaybackFastForwardButton = "PlaybackFastForwardButton";
        public static final String PlaybackBackButton = "PlaybackBackButton";
        public static final String SaveEditedTripInProgressButton = "SaveEditedTripInProgressButton";
        public static final String AgreeButton = "AgreeButton";
        public static final String RegisterButton = "RegisterButton";
        public static final String BurgerMenuButton = "BurgerMenuButton";
        public static final String HomeButton = "HomeButton";
        public static final String ActivityPickerButton = "ActivityPickerButton";
        /**
         * Increment and decrement for child and adult counts are four separate values, one per
         * count and direction.
         */
        public static final String IncChildCountButton = "IncChildCountButton";
        public static final String DecChildCountButton = "DecChildCountButton";
        public static final String IncAdultCountButton = "IncAdultCountButton";
        public static final String DecAdultCountButton = "DecAdultCountButton";
        public static final String LoginButton = "LoginButton";
        public static final String SetSailButton = "SetSailButton";
        public static final String LogOutButton = "LogOutButton";
        public static final String ForgotPasswordButton = "ForgotPasswordButton";
        public static final String GroupActivityButton = "GroupActivityButton";
        public static final String SailPlanButton = "SailPlanButton";
        public static final String DiversUpButton = "DiversUpButton";
        public static final String DiversDownButton = "DiversDownButton";
        public static final String NearbyInformationButton = "NearbyInformationButton";
        public static final String LocalWeatherButton = "LocalWeatherButton";
        public static final String HelpCentreItemButton = "HelpCentreItemButton";
        public static final String AboutItemButton = "AboutItemButton";
        public static final String SendCustomerSupportEmailButton = "SendCustomerSupportEmailButton";
        public static final String CustomerSupportFormButton = "CustomerSupportFormButton";
        public static final String HelpButton = "HelpButton";
        public static final String SafetyInformationButton = "SafetyInformationButton";
        public static final String MoreFAQsButton = "MoreFAQsButton";
        public static final String DonateButton = "DonateButton";
        /**
         * The numbered registration buttons carry the step number in the value,
         * RegistrationScreen1 through RegistrationScreen3.
         */
        public static final String RegistrationScreen1ContinueButton = "RegistrationScreen1ContinueButton";
        public static final String RegistrationScreen2ContinueButton = "RegistrationScreen2ContinueButton";
        public static final String RegistrationScreen3SaveButton = "RegistrationScreen3SaveButton";
        /**
         * The value capitalises AddLater, RegistrationScreen3AddLaterButton, though the constant
         * name writes addLater.
         */
        public static final String RegistrationScreen3addLaterButton = "RegistrationScreen3AddLaterButton";
        public static final String ShareSailPlanTripInProgressButton = "ShareSailPlanTripInProgressButton";
        public static final String ShareCompletedTripButton = "ShareCompletedTripButton";
        public static final String SharePerformanceTripInProgressButton = "SharePerformanceTripInProgressButton";
        public static final String MapSatelliteToggleButton = "MapSatelliteToggleButton";
        /**
         * PushNotificationGroupAlert and PushNotificationMessageCentre sit in Buttons though their
         * names lack the Button suffix; the group a constant is in does not alter its value.
         */
        public static final String PushNotificationGroupAlert = "PushNotificationGroupAlert";
        public static final String AlphaFlagYesButton = "AlphaFlagYesButton";
        public static final String PushNotificationMessageCentre = "PushNotificationMessageCentre";
        public static final String GenerateGroupShareCodeButton = "GenerateGroupShareCodeButton";
        /**
         * The value is GroupShareEnterButtonButton, which is longer than the constant name.
         */
        public static final String GroupShareEnterButton = "GroupShareEnterButtonButton";
        public static final String GroupCodeAddButton = "GroupCodeAddButton";
        public static final String NextButton = "NextButton";
        public static final String TrackingIntervalButton = "TrackingIntervalButton";
        public static final String NeighbourHelpButtonHome = "NeighbourHelpButtonHome";
        public static final String NeighbourHelpButtonDistress = "NeighbourHelpButtonDistress";
        public static final String ChangeEmailButton = "ChangeEmailButton";
        public static final String ChangePasswordButton = "ChangePasswordButton";
        public static final String GroupCodeShareButton = "GroupCodeShareButton";
        public static final String MapShowTrackingLegendButton = "MapShowTrackingLegendButton";
        /**
         * MapFilterOptionButton and MapFilterButton are distinct values.
         */
        public static final String MapFilterOptionButton = "MapFilterOptionButton";
    }
}
