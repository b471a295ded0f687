// Stand-in for com.flurry.android.FlurryEventRecordStatus (Flurry analytics SDK): what FlurryAgent.logEvent
// answers, with the two values the FlurryAgent stand-in gives.
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
