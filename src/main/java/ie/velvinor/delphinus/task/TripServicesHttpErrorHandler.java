package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.repository.AppPreferences;

import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * Class responsible for providing common http error handling for starting and stopping trips
 */
public class TripServicesHttpErrorHandler {
    
    /**
     * Interface to provide a callback mechanism for handling 
     * actions to be undertaken if a trip database
     * status conflict has been encountered and resolved by the user.
     */
    public interface IContinueOnTripConflictCallback {
    	
    	/**
    	 * Method to be implemented and called once upon the resolution
    	 * of a trip status/state conflict
    	 */
        public void doOnConflictResolved();
    }
    
    /**
     * Convenience method to construct and display a dialog
     * @param message The message to display
     * @param title The title for the dialog
     * @param onClick The button click listener to use as a callback if button pressed
     * @param ctx The app context
     */
    private static void showDialog(final String message, final String title, final OnClickListener onClick, final Context ctx) {
	    // The dialog cannot be cancelled, so the OK button, and with it onClick, is the only way
	    // to close it.
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setMessage(message)
	           .setTitle(title)
	           .setCancelable(false);
	    builder.setNeutralButton(R.string.OK, onClick);
	    AlertDialog dialog = builder.create();
	    dialog.show();  	
    }
    
    /**
     * Convenience method to construct and display a dialog
     * @param onCancel The button click listener to use as a callback if button cancelled
     * @param onLogout The button click listener to use as a callback if logout button pressed
     * @param onEndTrip The button click listener to use as a callback if end trip button pressed
     * @param ctx The app context
     */
    private static void showActiveTripErrorDialog(final OnClickListener onCancel, 
    		final OnClickListener onLogout,
    		final OnClickListener onEndTrip,
    		final Context ctx) {
	    // The dialog cannot be cancelled, so the user must pick Cancel, Log out or End trip.
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setMessage(R.string.activeTripErrorMessage)
	           .setTitle(R.string.activeTripErrorTitle)
	           .setNegativeButton(R.string.cancel, onCancel)
	           .setNeutralButton(R.string.logout, onLogout)
	           .setPositiveButton(R.string.endTrip, onEndTrip)
	           .setCancelable(false);
	    AlertDialog dialog = builder.create();
	    dialog.show();  	
    }

	/**
	 * Handles a failed trip start: GONE shows the server's upgrade prompt, CONFLICT offers to
	 * resolve the trip already active on the server, and any other status shows a generic error.
	 * status must be non-null, and ctx must be an Activity because the listeners cast it.
	 */
	public static void onStartError(final IContinueOnTripConflictCallback onTripConflictCallback,
									final Context ctx, final HttpStatus status, final String response) {
		if (status.equals(HttpStatus.GONE)) {
            // Notify user and navigate to app store   	              	
        	Gson gson = new Gson();
        	// The error body is expected to be JSON for CreateTripResponse; its title and message
        	// are shown as sent by the server.
        	CreateTripResponse createTripResponse = gson.fromJson(response, CreateTripResponse.class);
    	    OnClickListener listener = new OnClickListener() {
    				    	    	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
	    			// The market: URI opens only if something handles it, such as the Play Store
	    			// app. Otherwise the same listing opens as a web page.
	    			try {
	    				// Try to launch Play Store directly
		    			ctx.startActivity(new Intent(Intent.ACTION_VIEW, 
		    					Uri.parse("market://details?id=" + ctx.getPackageName())));
	    			} catch (ActivityNotFoundException e) {
	    				// If that fails, open app page in the browser
	    				ctx.startActivity(new Intent(Intent.ACTION_VIEW, 
	    							Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));				
	    			}

					((Activity)ctx).finish(); // finish starting activity 					
				}
    	    };
    	    
    	    showDialog(createTripResponse.getMessage(), createTripResponse.getTitle(), listener, ctx);
        		            	                  	
        } else if (status.equals(HttpStatus.CONFLICT)) {
        	// Trip already active on server, let the user cancel,
   	        // log out or end the conflicting trip
    		
    		OnClickListener cancelListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();						
				}}; // end dialog click listener
	    	    					
    		OnClickListener logoutListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The stored session and the stored trip are both cleared before the login
					// screen opens, so it starts with no user and no trip.
					AppPreferences prefs = AppPreferences.getInstance(ctx);
					prefs.clearOnLogout();
					prefs.removeTrip();
	            	Intent intent = new Intent(ctx, LoginActivity.class);
	            	ctx.startActivity(intent);
	            	((Activity) ctx).finish(); // finish so that starting activity won't be left open
					
				}}; // end dialog click listener
			
		    OnClickListener endTripListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// Get trip Id from conflicting trip info
					JsonParser parser = new JsonParser();  	
					// The body must hold conflictingActiveTrip.tripId. That id belongs to the trip
					// already active on the server, not the one being started, and it is the trip
					// that gets stopped.
					JsonElement jsonElement = parser.parse(response);
					JsonObject jsonObject = jsonElement.getAsJsonObject();
					JsonElement conflictingActiveTrip = jsonObject.getAsJsonObject("conflictingActiveTrip");
					JsonElement tripId = ((JsonObject) conflictingActiveTrip).get("tripId");
					String newTripId = tripId.getAsString();
					
					// Add a handler to manage results from stopping the trip and resolving the conflict					
					PostActionCommand<Void> command = 
							new PostActionCommand<Void>() {

								// Both error paths show the same failure dialog and never call
								// doOnConflictResolved. Only a successful stop lets the caller
								// continue.
								@Override
								public void onError(String message) {
									// Show error message for generic exception							
									TripServicesHttpErrorHandler.showDialog(ctx.getString(R.string.failedToEndActiveTripMessage), 
											ctx.getString(R.string.failedToEndActiveTripTitle), 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();														
												}
									}, ctx);	
									
								}

								// Handle http errors
								@Override
								public void onError(HttpStatus httpStatus, String reason) {

									TripServicesHttpErrorHandler.showDialog( 
											((Activity) ctx).getString(R.string.failedToEndActiveTripMessage), 
											ctx.getString(R.string.failedToEndActiveTripTitle), 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();														
												}
									}, ctx);
									
								}

								// Action to execute following successful 
								// return of trip completion from server.
								@Override
								public void executeAction(Void result) {
									// Notify handler to execute any required actions upon resolution of conflict
									onTripConflictCallback.doOnConflictResolved();
								}}; // end PostActionCommand
								
								// Create instance and start as an async task
								Activity activity = (Activity) ctx;
								// The logged-in user must be set on the application, since its id
								// is read here.
								String userId = DelphinusApplication.getInstance(ctx).getUser().getUserId();

							// The stop runs in the background after the conflict dialog is already
							// dismissed.
							new StopTripOnServerTask(activity , newTripId, userId, command).execute(); 								
					}}; // end dialog click listener
	    	    					
    		showActiveTripErrorDialog(cancelListener, logoutListener, endTripListener, ctx);
        		            	                  	
        } else {
        	// Some other error, e.g. 500; notify user
			
    	    OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}; // end dialog click listener
			
    	    // The server body is ignored here and a fixed message is shown.
    	    showDialog(ctx.getString(R.string.tripNotStartedErrorMessage), 
    	    		ctx.getString(R.string.tripNotStartedTitle), listener, ctx);
        }		
	}

	/**
	 * Handles a failed trip stop. Every outcome ends in doOnConflictResolved: after OK on a
	 * CONFLICT, or at once for any other status, including null.
	 */
	public static void onStopError(final IContinueOnTripConflictCallback onTripConflictCallback,
								   final Context ctx, final HttpStatus status, final String response) {
		if (HttpStatus.CONFLICT.equals(status)) {

			String message;
			// Only the exact body "OPERATOR CLOSED" selects the operator message. Any other body,
			// including null, gets the member message.
			if ("OPERATOR CLOSED".equals(response)) {
				message = ctx.getString(R.string.operatorAlreadyClosedTripMessage);
			} else {
				message = ctx.getString(R.string.memberAlreadyClosedTripMessage);
            }
            
	    	OnClickListener onClick = new	DialogInterface.OnClickListener() {

				// Cleanup runs only after the user acknowledges the message.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					     
					// We pass control back to handler to clean up
					onTripConflictCallback.doOnConflictResolved();
				}             
	        }; // end on click listener       
	                	        
	        showDialog(message, 
	        		ctx.getString(R.string.genericErrorTitle), onClick, ctx); 
	    } else {
			onTripConflictCallback.doOnConflictResolved();
        }}	
	
}
