package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.TripSyncRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.model.Ping;
import ie.velvinor.delphinus.net.model.SyncTripsResponse;
import ie.velvinor.delphinus.net.model.Trip;
import ie.velvinor.delphinus.net.model.TripDetailsResponse;
import ie.velvinor.delphinus.net.model.TripMode;
import ie.velvinor.delphinus.net.model.TripPoint;

import java.util.List;
import java.util.UUID;

import safetrx.R;

public class SyncTripsTask extends DelphinusRoboAsyncTask<SyncTripsResponse> {


    private final User user;
    private List<String> localTripIds;

    /**
     * Used to send trip IDs and receive a list of trips we need to update. These could
     * include trips which we have in the db and need to delete (because they've been deleted)
     * or trips that were created on another device which need to be added.
     *
     * @param context     The activity context that wants to execute this command
     * @param command     post action
     * @param user        The current user
     * @param localTripIds list of trips in the db
     * @param progressMsg message to be displayed when task in progress
     */
    public SyncTripsTask(Activity context, PostActionCommand<SyncTripsResponse> command, User user, List<String> localTripIds, String progressMsg) {
        super(context);
        this.user = user;
        this.command = command;
        this.localTripIds = localTripIds;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(progressMsg);

    }

    @Override
    public SyncTripsResponse doCall() {

        // Stays null when there is no connection, so doCall then returns null after showing the
        // dialog.
        SyncTripsResponse response = null;

        // Check to make sure the phone is connected to the network
        if (isConnected()) {

            response = serviceClient.syncTrips(user, new TripSyncRequest(localTripIds));

            // Deletions are applied before any additions.
            for (String tripId : response.getTripsToDelete()) {
                tripDAO.deleteTripFromDb(tripId, user.getUserId());
            }

            List<TripDetailsResponse> tripsToAdd = response.getTripsToAdd();

            // If there are more than 3 trips, only get the last three
            if (tripsToAdd.size() > 3) {
                // Keeps the last three entries in list order. For example, with 5 trips, indices 2
                // to 4 are kept.
                tripsToAdd = tripsToAdd.subList(tripsToAdd.size() - 3, tripsToAdd.size());
            }

            for (TripDetailsResponse tripDetails : tripsToAdd) {
                Trip trip = tripDetails.getTrip();

                // Only SAILING and PERFORMANCE are handled. Any other mode throws and stops the
                // sync partway, leaving the deletions and earlier additions in place.
                switch (trip.getMode()) {
                    case SAILING:
                        ie.velvinor.delphinus.domain.Trip domainTrip = (ie.velvinor.delphinus.domain.Trip) trip.toDomainTrip();

                        // A sail trip that can't be stored is skipped and the sync continues. A
                        // performance trip failure instead propagates out of doCall.
                        try {
                            // The local row id becomes the trip's _id before its pings are logged
                            // against it.
                            domainTrip.set_id(String.valueOf(tripDAO.createTrip(domainTrip)));
                            addSailPings(domainTrip, tripDetails.getPings());
                        } catch (Exception e) {
                            // A trip that can't be stored locally is skipped
                            e.printStackTrace();
                        }
                        break;

                    case PERFORMANCE:
                        PerformanceTrip perfTrip = (PerformanceTrip) trip.toDomainTrip();
                        perfTrip.set_id(String.valueOf(tripDAO.createPerformanceTrip(perfTrip)));
                        // Each synced performance trip gets a fresh transaction id. Its photo
                        // pings use that id, while plain pings keep the one from the server ping.
                        perfTrip.setTransId(UUID.randomUUID().toString());

                        addPerfPings(perfTrip, tripDetails.getPings());
                        break;

                    default:
                        throw new IllegalStateException("Trip must be either sail plan or track-only");
                }

            }

        } else {// inform user that the task couldn't be started because of not having a data connection
            DelphinusActivity.showNetworkConnectionRequiredDialog(context, R.string.dataConnectionRequiredToSyncTripsMessage);
        }

        return response;
    }

    /**
     * Logs every trip point of every ping separately, each tagged with its own ping's transaction
     * id.
     */
    private void addSailPings(ie.velvinor.delphinus.domain.Trip trip, List<Ping> pings) {

        for (Ping ping : pings) {

            for (TripPoint tripPoint : ping.getTripPoints()) {
                tripDAO.logPing(trip, tripPoint.toDomainSinglePing(ping), ping.getTransId());
            }

        }

    }

    private void addPerfPings(PerformanceTrip trip, List<Ping> pings) {

        for (Ping ping : pings) {

            for (TripPoint tripPoint : ping.getTripPoints()) {

                // A null or empty media id counts as having no photo.
                boolean hasMediaId = tripPoint.getMediaId() != null &&
                        !tripPoint.getMediaId().isEmpty();

                // If the trip point has an associated photo save it as a photo ping
                if (hasMediaId) {
                    SinglePhotoPing singlePhotoPing = tripPoint.toSinglePhotoPing(trip.getTripId(),
                            trip.getTransId(),
                            trip.getClientVersion());
                    tripDAO.saveIncidentPhotoPing(singlePhotoPing);
                } else {
                    tripDAO.logPerfPing(trip, tripPoint.toDomainSinglePing(ping), ping.getTransId());
                }
            }
        }
    }
}
