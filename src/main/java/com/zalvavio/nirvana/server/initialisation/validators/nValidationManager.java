package com.zalvavio.nirvana.server.initialisation.validators;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.server.tlr;

/**
 * Server initialisation validation framework. Runs every validator against the server and rectifies any that fail, repeating
 * for up to 10 passes. If for example a channel has been destroyed but a join still exists then the join is removed
 * 
 */
public class nValidationManager extends nValidator
{
	private Vector myValidators = new Vector();

	public nValidationManager()
	{
		// Each pass runs the validators in this order.
		myValidators.addElement(new nChannelValidator());
		myValidators.addElement(new nJoinValidator());
		myValidators.addElement(new nRemoteJoinValidator());
		myValidators.addElement(new nRealmValidator());
	}

	@Override
	public boolean isValidate(tlr aLocalServer)
	{
		int aCount = 0;
		boolean aValidated = false;

		// Up to 10 passes. Rectifying one validator can leave objects another checks, so all
		// validators rerun until a pass has no failure.
		while (aCount < 10 && aValidated == false)
		{
			aCount++;
			aValidated = true;
			for (int j = 0; j < myValidators.size(); j++)
			{
				nValidator aVal = (nValidator) myValidators.elementAt(j);
				if (!aVal.isValidate(aLocalServer))
				{
					aVal.rectify(aLocalServer);
					aValidated = false;
				}
			}
		}

		// False if the tenth pass still found a failure.
		return aValidated;
	}

	@Override
	public boolean rectify(tlr aLocalServer)
	{
		return true;
	}

}
