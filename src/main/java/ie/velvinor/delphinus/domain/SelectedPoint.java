/*
 * Parcelable pair of ints, a selected point and the total number of points, so the two values can
 * pass between Android components in a Parcel.
 */
package ie.velvinor.delphinus.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedPoint implements Parcelable {
	private int selectedPoint;
	private int totalPoints;

	public SelectedPoint(int totalPoints, int selectedPoint) {
		this.totalPoints = totalPoints;
		this.selectedPoint = selectedPoint;
	}

	public int getSelectedPoint() {
		return selectedPoint;
	}

	public void setSelectedPoint(int selectedPoint) {
		this.selectedPoint = selectedPoint;
	}

	public int getTotalPoints() {
		return totalPoints;
	}

	public void setTotalPoints(int totalPoints) {
		this.totalPoints = totalPoints;
	}

	/**
	 * Reads back the two-element array written by writeToParcel, total first and then selection;
	 * the order must match or the values swap.
	 */
	public SelectedPoint(Parcel in) {
		int[] data = new int[2];
		
		in.readIntArray(data);
		this.totalPoints = data[0];
		this.selectedPoint = data[1];
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the pair as one int array, which the Parcel constructor reads back with the same
		// layout.
		out.writeIntArray(new int[]
				{this.totalPoints, this.selectedPoint});
	}
	
	/**
	 * Raw Creator required by Parcelable; it rebuilds instances through the Parcel constructor and
	 * sizes arrays for the framework.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SelectedPoint createFromParcel(Parcel in) {
            return new SelectedPoint(in); 
        }
   
        public SelectedPoint[] newArray(int size) {
            return new SelectedPoint[size];
        }
    };

}
