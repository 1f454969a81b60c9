/*
 * Reads numbered adapter_N entries from the properties file named by the DEBUGCONFIGFILE system
 * property into a list of fDebugConfig prefixes, and getConfig returns the first one that the
 * given ip starts with. The list is rebuilt whenever the loader reports changed properties.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.collections.Vector;

import java.util.Properties;

public final class fDebugConfigManager {

    // static
    private static final fDebugConfigManager myfDebugConfigManager = createInstance();
    private propertiesLoader myPropertiesLoader;
    private final Vector myVector = new Vector();

    /**
     * Returns null when DEBUGCONFIGFILE was unset at class load, so callers must check for null
     * before calling getConfig.
     */
    public static fDebugConfigManager getInstance() {
        return myfDebugConfigManager;
    }

    private static fDebugConfigManager createInstance() {
        fDebugConfigManager aDebugConfigManager = null;
        String aConfigFile = System.getProperty("DEBUGCONFIGFILE");
        
        if (aConfigFile != null) {
            aDebugConfigManager = new fDebugConfigManager();
            aDebugConfigManager.setFileName(aConfigFile);
        }
        return aDebugConfigManager;
    }

    /**
     * dummy private constructor to avoid other creation
     */
    private fDebugConfigManager() {
    }

    private void setFileName(String filename) {
        myPropertiesLoader = new propertiesLoader(filename);
        loadHash();
    }

    private void loadHash() {
        if (myVector == null) {
            return;
        }
        myVector.clear();
        Properties ps = myPropertiesLoader.get();
        int cnt = 0;
        // Keys are read from adapter_0 upward and the scan stops at the first gap, so adapter_0,
        // adapter_1 and adapter_3 load only two entries.
        while (true) {
            String ss;
            if ((ss = ps.getProperty("adapter_" + cnt)) != null) {
                myVector.add(new fDebugConfig(ps.getProperty("adapter_" + cnt)));
                cnt++;
            } else {
                break;
            }
        }
    }
    
    public fDebugConfig getConfig(String ip){
        if (myPropertiesLoader.propertiesChanged()) {
            loadHash();
        }
        
        fDebugConfig aConfig = null;
        
        for (fDebugConfig aD : (Vector<fDebugConfig>) myVector) {
        	if (ip.startsWith(aD.getMyIP())){
        		aConfig=aD;
        		break;
        	}
        }
        return aConfig;
    }
}
