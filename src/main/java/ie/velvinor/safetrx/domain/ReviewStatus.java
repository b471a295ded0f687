/*
 * Tracks when to prompt the user for a review: trips are counted, and once three accumulate a
 * prompt is due, up to three prompts, unless the user has reviewed. isReviewDue both answers and
 * records the prompt, resetting the trip count, so each call that returns true uses up one prompt.
 * Setting a year other than the current one clears all counters and the reviewed flag.
 */
package ie.velvinor.safetrx.domain;

import java.io.Serializable;
import java.util.Calendar;

public class ReviewStatus implements Serializable {

    private static final int MAX_NUMBER_OF_REVIEWS          = 3;
    private static final int NUMBER_OF_TRIPS_PER_REVIEW     = 3;

    private int numberOfTrips;
    private int dialogDisplayedCount;
    private boolean hasReviewed = false;
    private int reviewYear = getCurrentYear();



    public void incrementNumberOfTrips(){
        numberOfTrips++;
    }

    public void incrementDialogDisplayCount(){
        setNumberOfTrips(0);
        dialogDisplayedCount++;
    }

    /**
     * A review is due whenever:
     * user hasn't reviewed AND
     * the number of reviews is less than 3 AND
     * the number of numberOfTrips is equal to 3
     */
    public boolean isReviewDue(){
        // Trip count must equal three exactly; at four it stays false until a reset.
        if(!hasReviewed && dialogDisplayedCount < MAX_NUMBER_OF_REVIEWS &&
                                                numberOfTrips == NUMBER_OF_TRIPS_PER_REVIEW){
            incrementDialogDisplayCount();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Resets the review counters and flag for the current year
     */
    private void resetReviewStatus(){
        setReviewYear();
        setNumberOfTrips(0);
        setDialogDisplayedCount(0);
        setHasReviewed(false);
    }

    private int getCurrentYear () {
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR);
    }


    public void setHasReviewed(boolean hasReviewed) {
        this.hasReviewed = hasReviewed;
    }

    public void setReviewYear() {
        setReviewYear(getCurrentYear());
    }

    void setReviewYear(int year)
    {
        if(year != getCurrentYear()){
            // resetReviewStatus calls back here with the current year, so this branch runs once
            // and does not recurse further.
            resetReviewStatus();
        }

        this.reviewYear = getCurrentYear();
    }


    private void setNumberOfTrips(int numberOfTrips) {
        this.numberOfTrips = numberOfTrips;
    }

    private void setDialogDisplayedCount(int dialogDisplayedCount) {
        this.dialogDisplayedCount = dialogDisplayedCount;
    }

}
