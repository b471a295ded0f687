/*
 * Stores an estimated arrival time and its creation time as text.
 */
package ie.velvinor.delphinus.domain;

public class ETA {
	private String dateTime;

	private String createDateTime;

	public ETA() {
	}

	public ETA(String dateTime, String createDateTime) {
		this.dateTime = dateTime;
		this.createDateTime = createDateTime;
	}

	public String getDateTime() {
		return dateTime;
	}

	/**
	 * Assumes "date time" text: getDate takes what precedes the first space and getTime what lies
	 * between it and the last colon, so "d 10:30:00" gives "d" and "10:30". getDate throws
	 * StringIndexOutOfBoundsException with no space, getTime with no colon.
	 */
	public String getDate() {
		return dateTime.substring(0, dateTime.indexOf(' '));
	}

	public String getTime() {
		return dateTime.substring(dateTime.indexOf(' ') + 1, dateTime.lastIndexOf(':'));
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(String createDateTime) {
		this.createDateTime = createDateTime;
	}

	@Override
	public String toString() {
		return "ETA{" +
				"dateTime='" + dateTime + '\'' +
				", createDateTime='" + createDateTime + '\'' +
				'}';
	}
}
