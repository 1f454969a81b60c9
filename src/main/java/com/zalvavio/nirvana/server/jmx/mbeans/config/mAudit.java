package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cAuditConfig;

/**
 * MBean exposing the realm audit configuration group.
 */
public class mAudit extends mJMXConfig
{	
	public mAudit()
	{		
		// The group key comes from cAuditConfig.sName, so it follows that constant.
		super(cAuditConfig.sName, mAudit.class, "Nirvana Realm Audit configuration parameters.");
	}
}
