/*
 * Startup screen that plays a one-shot frame animation and, after a delay based on its frame
 * count, decides where the user goes next. A version change or an unaccepted EULA sends the user
 * to EULAActivity. Otherwise nextStep logs in with stored credentials, then either opens the
 * message centre for a message id from the launch intent or runs HasActiveTripTask, whose trip id
 * feeds DeterminePostStartupActionTask to pick the next activity. The callbacks share prefs,
 * tripDAO and messageId, and the delayed routing runnable waits on handler until onDestroy removes
 * it.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.DeterminePostStartupActionTask;
import ie.velvinor.delphinus.task.HasActiveTripTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.safetrx.activities.MessageCentreListActivity;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.UpdateMemberRequest;
import ie.velvinor.safetrx.tasks.UpdateMemberTask;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class SplashscreenActivity extends AppCompatActivity {
    /**
     * Looked up once in onCreate and used twice: for the routing decision, and for the local
     * active trip id that is compared with the server's trip id on a CONFLICT response.
     */
    private TripDAO tripDAO;
    /**
     * Created on the main thread in onCreate, so the delayed routing runnable also runs there;
     * onDestroy clears it.
     */
    private Handler handler;
    /**
     * Preference store read for the stored version, EULA acceptance and group code info.
     */
    AppPreferences prefs;

    /**
     * Message centre id from the launch intent extra; when non-null after a successful login,
     * routing goes straight to MessageCentreListActivity and skips the active trip check.
     */
    @Nullable private String messageId;

    /**
     * Cast from the ImageView's drawable, so the splash_animation view must hold an
     * AnimationDrawable or onCreate throws ClassCastException.
     */
    AnimationDrawable splashscreenAnimation;
    public ImageView splashscreenAnimationImageView;

    private void initializeView() {
        splashscreenAnimationImageView = (ImageView) findViewById(R.id.splash_animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first in onCreate, ahead of the login and trip tasks that are started later from
        // the delayed runnable.
        installTls12(getApplicationContext());
        prefs = AppPreferences.getInstance(this);

        setContentView(R.layout.splashscreen);

        // Must follow setContentView, because findViewById only finds splash_animation once the
        // layout is inflated, and the drawable lookup below depends on it.
        initializeView();

        Intent intent = getIntent();
        messageId = intent.getStringExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID");

        tripDAO = TripDAO.getInstance(this);

        splashscreenAnimation = (AnimationDrawable) splashscreenAnimationImageView.getDrawable();
        // One-shot, so the animation stops on its last frame instead of looping.
        splashscreenAnimation.setOneShot(true);

        handler = new Handler();
        // The delay is 500 ms plus the frame count times the splashscreen_fps integer, so that
        // integer acts as milliseconds per frame; for example 12 frames at 40 gives 500 + 480 =
        // 980 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                int versionCode;
                try {
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // Fallback when the package can't be found; it is then compared with the
                    // stored version like any real version code.
                    versionCode = 1;
                }
                // A mismatch with the stored version calls clearOnUpdateOrNewInstall and shows the
                // EULA again before anything else happens.
                if(versionCode != prefs.getVersion()) {
                    prefs.clearOnUpdateOrNewInstall();
                    Intent intent = new Intent(SplashscreenActivity.this, EULAActivity.class);
                    FlurryAgentUtils.endTimedEvent("SplashScreen");
                    SplashscreenActivity.this.startActivity(intent);

                } else if(!prefs.hasAcceptedEULA()) {
                    Intent intent = new Intent(SplashscreenActivity.this, EULAActivity.class);
                    FlurryAgentUtils.endTimedEvent("SplashScreen");
                    SplashscreenActivity.this.startActivity(intent);
                } else {
                    // clear group code info only when no trip is still active
                    boolean clearGroupCodeInfo = tripDAO.getActivePerformanceTrip() == null && tripDAO.getActiveTrip() == null;
                    // Both EULA checks passed, so startup continues with the credential login.
                    nextStep(clearGroupCodeInfo);
                }
            }
        }, 500 + splashscreenAnimation.getNumberOfFrames() * getResources().getInteger(R.integer.splashscreen_fps));

    }

    /**
     * Login flow that also pushes a profile to the server with UpdateMemberTask after success and
     * otherwise routes like nextStep. The username and password drive LoginTask, while the
     * separate user argument is used only to build the UpdateMemberRequest.
     */
    private void loginTask(final String username, String password,
                           final User user) {
        LoginTask loginTask = new LoginTask(this, username, password, new PostActionCommand<User>() {
            @Override
            public void onError(String errorMessage) {
                // Both error overloads show the same login error; OK opens LoginActivity with
                // showEmergencyButton set, without finishing this screen.
                showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                        intent.putExtra("showEmergencyButton", true);
                        FlurryAgentUtils.endTimedEvent("SplashScreen");
                        SplashscreenActivity.this.startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(HttpStatus httpStatus, String errorMessage) {
                showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                        intent.putExtra("showEmergencyButton", true);
                        FlurryAgentUtils.endTimedEvent("SplashScreen");
                        SplashscreenActivity.this.startActivity(intent);
                    }
                });
            }

            @Override
            public void executeAction(final User user1) {
                final SplashscreenActivity context = SplashscreenActivity.this;
                // The request is built from the user passed in, not from user1 returned by the
                // login.
                UpdateMemberRequest req = UpdateMemberRequest.from(user);
                // Listeners on the local broadcast manager receive the logged-in user id before
                // the member update is started.
                final Intent intent = new Intent("safetrx.BROADCAST_USER_ID");
                intent.putExtra("safetrx.EXTRA_AUTO_USER_ID", user1.getUserId());
                LocalBroadcastManager
                        .getInstance(context.getApplicationContext())
                        .sendBroadcast(intent);
                ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(R.string.updatingAccount));
                // A non-cancelable progress dialog is handed to UpdateMemberTask.
                dialog.setCancelable(false);
                PostActionCommand<User> postCommand = new PostActionCommand<User>() {
                    @Override
                    public void onError(String errorMessage) {
                        // The generic error dialog is skipped once the activity is finishing, so a
                        // failure reported after this screen has finished shows nothing.
                        if(!isFinishing()) {
                            showGenericErrorMessage();
                        }
                    }

                    @Override
                    public void onError(HttpStatus httpStatus, String errorMessage) {
                        if(!isFinishing()) {
                            showGenericErrorMessage();
                        }
                    }

                    // On success the server's user replaces user1 as the application user, and an
                    // account-updated broadcast goes out.
                    @Override
                    public void executeAction(User user) {
                        //update the app instance
                        DelphinusApplication.getInstance(getApplicationContext()).setUser(user);
                        //Send Broadcast Intent
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("safetrx.BROADCAST_ACCOUNT_UPDATED"));
                    }
                };
                UpdateMemberTask updateMember = new UpdateMemberTask(context, postCommand, dialog, req);
                updateMember.execute();
                // user1 becomes the application user at once; a successful member update later
                // overwrites it with the server's response.
                DelphinusApplication.getInstance(context).setUser(user1);
                // Opening the message centre ends the flow here and finishes this screen.
                if (messageId != null) {
                    FlurryAgentUtils.endTimedEvent("SplashScreen");
                    Intent intent1 = new Intent(context, MessageCentreListActivity.class);
                    intent1.putExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID", messageId);
                    SplashscreenActivity.this.startActivity(intent1);
                    SplashscreenActivity.this.finish();
                } else {
                    String userId = user1.getUserId();
                    // Callback for HasActiveTripTask. Success yields a trip id for the
                    // post-startup step, and the string passed to the HttpStatus overload of
                    // onError is treated as the server's trip id.
                    final PostActionCommand<String> action = new PostActionCommand<String>() {
                        @Override
                        public void onError(String errorMessage) {
                            // Plain errors show the task's own message; OK opens LoginActivity and
                            // finishes this screen.
                            showDialog(errorMessage, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                                    FlurryAgentUtils.endTimedEvent("SplashScreen");
                                    SplashscreenActivity.this.startActivity(intent);
                                    SplashscreenActivity.this.finish();
                                    dialog.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onError(HttpStatus httpStatus, final String tripId) {
                            if (HttpStatus.CONFLICT.equals(httpStatus)) {
                                // The local active trip id is the user's normal trip first, then
                                // the active performance trip's id if there is none.
                                String activeTripId = tripDAO.getActiveTripIdByUserId(user1.getUserId());

                                if (activeTripId == null) {
                                    PerformanceTrip trip = tripDAO.getActivePerformanceTrip();
                                    if (trip != null) {
                                        activeTripId = trip.getTripId();
                                    }
                                }
                                // A null server id, or one that differs from the local id, asks
                                // the user first. For example, server T2 against local T1, or a
                                // local null, shows the dialog, while T1 against T1 continues
                                // silently.
                                if (tripId == null || !tripId.equals(activeTripId)) {
                                    // Cancel returns to login and finishes; End trip continues
                                    // with the server's trip id.
                                    showActiveTripErrorDialog(new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                      dialog.dismiss();
                                                                      final Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                                                                      SplashscreenActivity.this.startActivity(intent);
                                                                      SplashscreenActivity.this.finish();
                                                                  }
                                                              }, new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                      dialog.dismiss();
                                                                      getDeterminePostStartupActionTask(tripId, user1.getUserId())
                                                                              .execute();
                                                                  }
                                                              }
                                    );
                                } else {
                                    getDeterminePostStartupActionTask(tripId, user1.getUserId())
                                            .execute();
                                }
                            } else {
                                // Any other status shows the login error, and OK only finishes
                                // this screen without opening another one.
                                showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                    }
                                });
                            }
                        }

                        @Override
                        public void executeAction(String s) {
                            getDeterminePostStartupActionTask(s, user1.getUserId())
                                    .execute();
                        }
                    };

                    HasActiveTripTask task = new HasActiveTripTask(SplashscreenActivity.this, userId, action, context.getString(R.string.hasActiveTripProgress));
                    task.execute();
                }
            }
        }, getString(R.string.loginProgress));
        loginTask.execute();
    }


    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        if (hasFocus) {
            // An AnimationDrawable can't be started reliably before the window is attached, so
            // start waits for focus; it is called on every focus gain.
            splashscreenAnimation.start();
        }
    }

    /**
     * Skips the dialog once finishing, so the OK listener then never runs; the title is always the
     * login error title, whatever the message.
     */
    private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        if(!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.loginErrorTitle)
                    .setMessage(message)
                    .setNeutralButton(R.string.OK, onClickListener)
                    .create()
                    .show();
        }
    }

    /**
     * Credential login from stored preferences. Unlike loginTask, it does no member update, and
     * its active trip Cancel button calls clearOnLogout before opening LoginActivity without
     * finishing.
     */
    private void nextStep(boolean resetGroupCode) {
        final AppPreferences preferenceHelper = AppPreferences.getInstance(this);

        if(resetGroupCode) {
            // Passing null and false resets the stored group code info.
            preferenceHelper.setGroupCodeInfo(null,false);
        }
        String username = preferenceHelper.getUsername();
        String password = preferenceHelper.getPassword();

        // Login runs only when both username and password are non-null; if either is null, the
        // user goes to LoginActivity instead.
        if(!(preferenceHelper.getUsername() == null || preferenceHelper.getPassword() == null)) {
            new LoginTask(this, username, password, new PostActionCommand<User>() {
                @Override
                public void onError(String errorMessage) {
                    // Login failures of either kind show the same login error; OK opens
                    // LoginActivity with showEmergencyButton set, leaving this screen in place.
                    showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                            intent.putExtra("showEmergencyButton", true);
                            FlurryAgentUtils.endTimedEvent("SplashScreen");
                            SplashscreenActivity.this.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onError(HttpStatus httpStatus, String errorMessage) {
                    showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                            intent.putExtra("showEmergencyButton", true);
                            FlurryAgentUtils.endTimedEvent("SplashScreen");
                            SplashscreenActivity.this.startActivity(intent);
                        }
                    });
                }

                @Override
                public void executeAction(final User user) {
                    // Stores the logged-in user on the application before any routing.
                    DelphinusApplication.getInstance(SplashscreenActivity.this).setUser(user);
                    if (messageId != null) {
                        FlurryAgentUtils.endTimedEvent("SplashScreen");
                        Intent intent = new Intent(SplashscreenActivity.this, MessageCentreListActivity.class);
                        intent.putExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID", messageId);
                        SplashscreenActivity.this.startActivity(intent);
                        SplashscreenActivity.this.finish();
                    } else {
                        PostActionCommand<String> action = new PostActionCommand<String>() {
                            @Override
                            public void onError(String errorMessage) {
                                showDialog(errorMessage, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                                        FlurryAgentUtils.endTimedEvent("SplashScreen");
                                        SplashscreenActivity.this.startActivity(intent);
                                        SplashscreenActivity.this.finish();
                                        dialog.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onError(HttpStatus httpStatus, final String tripId) {
                                if (HttpStatus.CONFLICT.equals(httpStatus)) {
                                    // Falls back to the active performance trip when the user has
                                    // no normal active trip.
                                    String activeTripId = tripDAO.getActiveTripIdByUserId(user.getUserId());

                                    if (activeTripId == null) {
                                        PerformanceTrip trip = tripDAO.getActivePerformanceTrip();
                                        if (trip != null) {
                                            activeTripId = trip.getTripId();
                                        }
                                    }
                                    // Asks the user only when the server's conflicting trip is not
                                    // the one known locally; a match continues directly.
                                    if (tripId == null || !tripId.equals(activeTripId)) {
                                        showActiveTripErrorDialog(new DialogInterface.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                          dialog.dismiss();
                                                                          // Cancel calls clearOnLogout before returning to
                                                                          // login.
                                                                          preferenceHelper.clearOnLogout();
                                                                          final Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                                                                          SplashscreenActivity.this.startActivity(intent);
                                                                      }
                                                                  }, new DialogInterface.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                          dialog.dismiss();
                                                                          getDeterminePostStartupActionTask(tripId, user.getUserId())
                                                                                  .execute();
                                                                      }
                                                                  }

                                        );
                                    } else {
                                        getDeterminePostStartupActionTask(tripId, user.getUserId())
                                                .execute();
                                    }

                                } else {
                                    // Statuses other than CONFLICT end with finish only.
                                    showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void executeAction(String s) {
                                getDeterminePostStartupActionTask(s, user.getUserId())
                                        .execute();
                            }
                        };

                        HasActiveTripTask task = new HasActiveTripTask(SplashscreenActivity.this, user.getUserId(), action, getString(R.string.hasActiveTripProgress));
                        task.execute();
                    }
                }
            }, getString(R.string.loginProgress)).execute();
        } else {
            // No stored credentials, so the user goes straight to login and the splash screen
            // finishes.
            final Intent intent = new Intent(this, LoginActivity.class);
            FlurryAgentUtils.endTimedEvent("SplashScreen");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds, but doesn't start, the task that decides the next screen for the given trip and
     * user; callers invoke execute. Its callback receives the target activity class.
     */
    private DeterminePostStartupActionTask getDeterminePostStartupActionTask(final String tripId, final String userId) {
        return new DeterminePostStartupActionTask(SplashscreenActivity.this, tripId, userId, new PostActionCommand<Class>() {

            // Plain errors show the login error, and OK opens the login screen.
            @Override
            public void onError(String errorMessage) {
                showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                        intent.putExtra("showEmergencyButton", true);
                        FlurryAgentUtils.endTimedEvent("SplashScreen");
                        SplashscreenActivity.this.startActivity(intent);
                        SplashscreenActivity.this.finish();
                    }
                });
            }

            @Override
            public void onError(HttpStatus httpStatus, String errorMessage) {
                // CONFLICT is handled here; other statuses go to onError. An exact "OPERATOR
                // CLOSED" selects the operator message, and any other text selects the member
                // message. Both cases continue to trip creation.
                if (HttpStatus.CONFLICT.equals(httpStatus)) {
                    String message = "OPERATOR CLOSED".equals(errorMessage)
                            ? SplashscreenActivity.this.getString(R.string.operatorAlreadyClosedTripMessage)
                            : SplashscreenActivity.this.getString(R.string.memberAlreadyClosedTripMessage);
                    showDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For a closed trip the user proceeds to TripCreationActivity through
                            // the same launch helper as a normal result.
                            startNextActivity(TripCreationActivity.class);
                            dialog.dismiss();
                        }
                    });
                } else {
                    onError(errorMessage);
                }
            }

            @Override
            public void executeAction(Class nextScreenTarget) {
                startNextActivity(nextScreenTarget);
            }

            // Shared launch path for the success and closed-trip cases; within this method the
            // splash screen is always finished after starting the target.
            private void startNextActivity(Class nextScreenTarget) {
                final Intent intent = new Intent(SplashscreenActivity.this, nextScreenTarget);
                // Any target other than TripInProgressActivity or PerformanceModeActivity brings
                // an existing instance forward with REORDER_TO_FRONT.
                if (!nextScreenTarget.equals(TripInProgressActivity.class) && !nextScreenTarget.equals(PerformanceModeActivity.class)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    //stop services if the tracking service is running in background and trip is ended
                    stopActiveService();
                } else {
                    // The two in-progress screens clear the activities above an existing instance
                    // and keep the tracking services running.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                FlurryAgentUtils.endTimedEvent("SplashScreen");
                SplashscreenActivity.this.startActivity(intent);
                SplashscreenActivity.this.finish();
            }
        }, getString(R.string.hasActiveTripProgress));
    }

    /**
     * Not cancelable, so back or an outside tap can't dismiss it. The negative button runs
     * cancelListener, and the positive End trip button runs okListener. Unlike showDialog, it
     * doesn't check isFinishing.
     */
    private void showActiveTripErrorDialog(final DialogInterface.OnClickListener cancelListener, final DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.activeTripErrorMessage)
                .setTitle(R.string.activeTripErrorTitle)
                .setNegativeButton(R.string.cancel, cancelListener)
                .setPositiveButton(R.string.endTrip, okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // A null token removes every pending callback and message, so the delayed routing
            // runnable can't fire after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Logged on each resume; navigation paths close the event by calling endTimedEvent with
        // the same SplashScreen name.
        FlurryAgentUtils.logEvent(this, "SplashScreen", ImmutableMap.<String, String>builder()
                .put("Action", "Viewed").put("Depth", "0").build(), true);
    }

    private void stopActiveService() {
        // Both tracking services are stopped; stopService on a service that isn't running has no
        // effect.
        stopService(new Intent(this, TrackTripService.class));
        stopService(new Intent(this, TrackPerformanceTripService.class));
    }
    /**
     * On OK, the app whose package name comes from parentAppPackageName is launched.
     */
    public void showAlertDialog(int titleRes, int messageRes) {
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                               startParentActivity(getApplicationContext(),getResources().getString(R.string.parentAppPackageName));
                           }
                       }
                ).create().show();
    }

    /**
     * Shown when the member update fails; like showAlertDialog it can't be cancelled and sends the
     * user to the parent app on OK.
     */
    public void showGenericErrorMessage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.serviceCurrentlyUnavailableTitle)
                .setMessage(R.string.serviceCurrentlyUnavailableMessage)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startParentActivity(getApplicationContext(),getResources().getString(R.string.parentAppPackageName));
                    }
                })
                .create()
                .show();
    }

    // go back to parent activity.
    public void startParentActivity(Context context,String packageName) {
        // getLaunchIntentForPackage returns null when the package isn't installed or has no
        // launcher activity; the fallback views the package's market details page instead.
        Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (startIntent == null) {
            startIntent = new Intent(Intent.ACTION_VIEW);
            startIntent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // CLEAR_TOP is added to whichever intent was chosen before it is started from the given
        // context.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startIntent);
    }

    private static void installTls12(Context context) {
        // Only devices below API 21 run the provider installer; newer ones return immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            try {
                // Updates the security provider through Google Play services; the call is
                // synchronous, so it blocks the main thread during onCreate.
                ProviderInstaller.installIfNeeded(context);
            } catch (GooglePlayServicesRepairableException e) {
                // Thrown when Google Play Services is not installed, up-to-date, or enabled
                // Show a notification to allow users to install, update, or otherwise enable Google Play services.
                GoogleApiAvailability.getInstance().showErrorNotification(context, e.getConnectionStatusCode());
            } catch (GooglePlayServicesNotAvailableException e) {
                // When Play services is not available at all, the failure is logged to Bugfender
                // and Logcat and startup continues with the existing provider.
                Bugfender.e("Provider Installer", "provider installer failed - " + e.getMessage());
                Log.e("Provider Installer", "provider installer failed - " + e.getMessage(), e);
            }
        }
    }
}
