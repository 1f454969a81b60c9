package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Receives each event written to the audit file.
 */
public interface fAuditListener
{
	/**
	 * @param anEvent the audit event
	 */
	void report(fBaseEvent anEvent);
}
