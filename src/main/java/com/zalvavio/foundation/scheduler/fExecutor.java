package com.zalvavio.foundation.scheduler;

/**
 * Common start, stop and run surface that fLinker uses for calendar and trigger runners.
 */
public interface fExecutor 
{ 
	/**
	 * Gets the description
	 * 
	 * @return the description
	 */
	public String getDescription();

	public String getName();

	public void execute();

	public void start();

	public void stop();

}
