package com.zalvavio.nirvana.nAdminAPI;

/**
 * This is an informary interface that allows the calling code to relay progress information back about the conversion 
 *
 */
public interface nClusterConversionStatus {
	
	/**
	 * This method sends the interface back the status of the task
	 * 
	 * @param taskName - The name of the task
	 * @param current - The current number of events that have been converted
	 * @param total - The total number of events to be converted
	 * @param percent - The current percentage complete
	 */
	public void status(String taskName,long current,long total,int percent);

}
