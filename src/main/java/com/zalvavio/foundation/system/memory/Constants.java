/*
 * Works out process-wide flags for the paged memory code once, when the class loads: whether
 * mapping is supported for this OS, architecture and Java version, whether off-heap page swapping
 * is on, and two debug switches. The static helpers send messages to the shared logger.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public class Constants {
	public static final boolean sMappingSupported;
	public static final boolean sEnableSwapping;
	public static final boolean sDebug;
	public static final boolean sValidate;
	static {
		
		String n;
		String a;
		String v;
		boolean isHPX = false;
		boolean isSun = false;
		boolean isSparc = false;
		boolean is8 = false;
		
		// Any failure is swallowed, such as a missing property or a version with no dot like "17",
		// where s[1] does not exist. Flags set before the failure keep their values and the rest
		// stay false. A version of "17.0.2" gives an s[1] of "0", so is8 is false.
		try
		{
			n = fSystemConfiguration.getProperty("os.name");
			n = n.toLowerCase();
			isHPX = n.contains("hp-ux");
			isSun = n.startsWith("sunos");
			a = fSystemConfiguration.getProperty("os.arch");
	
			isSparc = a.startsWith("sparc");
	
			v = fSystemConfiguration.getProperty("java.version");
			String s[];
			s = v.split("\\.");
			is8 = (Integer.parseInt(s[1]) == 8);
		}
		catch(Exception e)
		{
			
		}

		// Mapping is turned off on HP-UX, and on SunOS SPARC only when the version's second
		// component is 8.
		sMappingSupported = !(is8 && isSparc && isSun) && !isHPX;
		// Defaults to true when the property is not set.
		boolean useOffHeapPaging = fSystemConfiguration.getBoolean("OffHeapPaging", true);
		if (useOffHeapPaging) fConstants.logger.log("Enabling Off Heap memory page swapping");
		else fConstants.logger.log("Disabling Off Heap memory page swapping");
		sEnableSwapping = useOffHeapPaging;
		sDebug = fEnvironment.isDebugEnabled("MappedMemory");
		sValidate = fEnvironment.isDebugEnabled("MemoryValidate");
	}
	/**
	 * In debug mode the message goes both to standard error, with a prefix, and to the info log.
	 */
	public static void debugMsg(String str) {
		if (sDebug) {
			System.err.println("[**** (DEBUG MODE) ****] MappedMemory> " + str);
		}
		if (sDebug) {
			fConstants.logger.info(str);
		}
	}

	public static void debugMsg(Throwable e) {
		if (sDebug) {
			fConstants.logger.log(e);
		}
	}
    public static void log(String str)
    {
        fConstants.logger.info("PagedManager> " + str);
    }

    public static void log(Throwable e)
    {
        fConstants.logger.log(e);
    }
}
