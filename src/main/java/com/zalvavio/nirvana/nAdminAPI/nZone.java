package com.zalvavio.nirvana.nAdminAPI;

/**
 * This class represents a Nirvana Zone.
 */
public class nZone extends nBaseZone
{
    /**
     * Constructs a default instance
     * 
     * @param name the name of the instance
     */
	public nZone(String name)
	{
		// The single-argument form passes a null description.
		this(name, null);
	}

    /**
     * Constructs a default instance
     * 
     * @param name the name of the instance
     * @param description the description for the instance
     */	
	public nZone(String name, String description)
	{
		super(name, description);
	}
}
