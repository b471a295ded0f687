package ie.velvinor.delphinus.domain;

/**
 * The Interface Transactionable.
 */
public interface Transactionable {
	
	/**
	 * Gets the trans id.
	 * @return the transId
	 */
	public String getTransId();
	
	/**
	 * This method sets the transaction ID of this Transactionable object.
	 *
	 * @param transId the new trans id
	 */
	public void setTransId(String transId);
	
	/**
	 * Gets the batch id.
	 * @return the batchId
	 */
	public String getBatchId();
	
	/**
	 * This method sets the batch ID of this Transactionable object.
	 *
	 * @param batchId the new batchId
	 */
	public void setBatchId(String batchId);
}
