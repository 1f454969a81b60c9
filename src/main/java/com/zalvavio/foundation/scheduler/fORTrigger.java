package com.zalvavio.foundation.scheduler;

/**
 * Joins two triggers: holds while either holds. Script conditions joined with "or" become this
 * trigger (see fLinker).
 */
public class fORTrigger extends fANDTrigger
{
	public fORTrigger()
	{
		super("OR", "Holds while either trigger holds");
	}

	@Override
	protected fANDTrigger create()
	{
		return new fORTrigger();
	}

	@Override
	public boolean evaluate()
	{
		return myLHS.evaluate() || myRHS.evaluate();
	}
}
