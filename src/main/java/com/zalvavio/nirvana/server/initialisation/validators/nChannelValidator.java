package com.zalvavio.nirvana.server.initialisation.validators;

import com.zalvavio.nirvana.server.tlr;

/**
 * Channel validator; currently accepts every server as valid
 * 
 */
public class nChannelValidator extends nValidator
{

	@Override
	public boolean isValidate(tlr aLocalServer)
	{
		return true;
	}

	/**
	 * Always succeeds, because isValidate never fails for this validator.
	 */
	@Override
	public boolean rectify(tlr aLocalServer)
	{
		return true;
	}

}
