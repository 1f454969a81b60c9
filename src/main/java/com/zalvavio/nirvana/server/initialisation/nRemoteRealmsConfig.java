/*
 * Applies a one-off bootstrap properties file from the server's bin directory to the stored realm
 * and interface configuration at start-up. process loads the file into configProperties, rewrites
 * the host of each stored realm's connections from its "<realm>.address" entry and saves the realm
 * storage. It then sets each interface's bind adapter from
 * "<localRealm>.interfaces.<name>.adapter", disables interfaces whose port clashes with a
 * higher-priority auto-starting one, and saves the driver configuration. After a full run the file
 * is renamed with an _old suffix, so a later start finds no file and skips the work.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.storage.nRealmStorage;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class nRemoteRealmsConfig {

    /**
     * Resolves to the server directory plus the separator plus "bin"; both file paths below are
     * built from it once, at class load.
     */
    private static final String REMOTE_REALMS_CONFIG_DIR = String.format("%s%sbin", fEnvironment.getServerDir(), File.separator);

    private static final String REMOTE_REALMS_CONFIG_NAME = "remote_realms_bootstrap.conf";

    private static final String OLD_REMOTE_REALMS_CONFIG_NAME = "remote_realms_bootstrap_old.conf";

    private static final String REMOTE_REALMS_CONFIG_PATH = REMOTE_REALMS_CONFIG_DIR + File.separator + REMOTE_REALMS_CONFIG_NAME;

    private static final String OLD_REMOTE_REALMS_CONFIG_PATH = REMOTE_REALMS_CONFIG_DIR + File.separator + OLD_REMOTE_REALMS_CONFIG_NAME;

    private static final String ADDRESS_PROPERTY = "address";

    private static final String CONFIG_PROPERTY_SEPARATOR = ".";

    private static final String MISSING_CONFIG_VALUE = "";
    
    private static final int LOWEST_PRIORITY = 1;

    private static final int HIGHEST_PRIORITY = 5;

    /**
     * Higher number wins: isLowerPriority compares these values, and protocols absent from the map
     * never win or lose against anything.
     */
    private static final Map<String, Integer> protocolPriorities = new HashMap<String, Integer>();

    /**
     * Shared by loadConfigValue and changeAdapter; it is filled only inside process and emptied by
     * close, so those helpers return their defaults outside that window.
     */
    private Properties configProperties;
    
    private static final String INTERFACES_ADAPTER_KEY_FORMAT = "%s.interfaces.%s.adapter";

    /**
     * Opened by process and released only in close, which runs from the finally block on every
     * exit path.
     */
    private InputStream inputStream;

    static {
        // Five protocol strings get ranks 5 down to 1, keyed by the strings fConnectionDetails
        // returns for these codes.
        protocolPriorities.put(fConnectionDetails.getProtocolString(1), HIGHEST_PRIORITY);
        protocolPriorities.put(fConnectionDetails.getProtocolString(3), 4);
        protocolPriorities.put(fConnectionDetails.getProtocolString(0), 3);        
        protocolPriorities.put(fConnectionDetails.getProtocolString(2), 2);
        protocolPriorities.put(fConnectionDetails.getProtocolString(13), LOWEST_PRIORITY);

    }

    /**
     * Reads nothing and changes nothing unless the bootstrap file exists; the rename at the end is
     * what makes it a one-time action.
     */
    public void process() {
        File remoteRealmsConfig = new File(REMOTE_REALMS_CONFIG_PATH);
        if (!remoteRealmsConfig.exists()) {
            if (nConstants.logger.canLog(fLogLevel.INFO)) {
                nConstants.logger.info(String.format("Skipping remote realms hosts processing. No configuration file with name %s detected under realm directory %s.",
                        REMOTE_REALMS_CONFIG_NAME, REMOTE_REALMS_CONFIG_DIR));
            }
            return;
        }
        nConstants.logger.log("Start processing configuration with name "+ REMOTE_REALMS_CONFIG_NAME);

        configProperties = new Properties();
        boolean processed = false;
        try {
            inputStream = new FileInputStream(REMOTE_REALMS_CONFIG_PATH);
            configProperties.load(inputStream);
            
            // Returning here still runs the finally block, which closes the stream, but processed
            // stays false so the file is kept for the next start.
            tlr tlrRealm = tlr.getInstance();
            if (tlrRealm == null) {
                nConstants.logger.error("TLR has not loaded yet. Skipping processing remote realm configuration. Unable to find information for realms.");
                return;
            }
            
            nRealmStorage realmConfiguration = tlrRealm.getRealmConfiguration();

            for (String realmName : realmConfiguration.getRealmNames()) {
                String address = loadConfigValue(realmName, ADDRESS_PROPERTY);
                
                if (nConstants.logger.canLog(fLogLevel.INFO)) {
                    nConstants.logger.info("Local realm name looked up from the realms storage to check configurations for is: " + realmName);
                }
                
                // loadConfigValue returns the empty string when a realm has no "<realm>.address"
                // entry, so such realms keep their hosts.
                if (!address.equals(MISSING_CONFIG_VALUE)) {
                    replaceRealmHostName(realmConfiguration, realmName, address);
                } else {
                    nConstants.logger.log("Could not find entry for realm with name " + realmName);
                }
            }
            
            // Realm hosts are persisted before the adapter migration starts, so they are kept even
            // if migrateAdapters then throws.
            realmConfiguration.saveToFile();
            
            cDriverManager driverManager = tlr.getDriverManager();
            migrateAdapters(driverManager);
            processed = true;
        } catch (FileNotFoundException e) {
            nConstants.logger.error(String.format("Processing remote realm configuration %s on server start up failed.", REMOTE_REALMS_CONFIG_NAME));
        } catch (IOException e) {
            nConstants.logger.error(e);
        } finally {
            close();
            
            
            // The rename is attempted only after both saves and the migration finished without an
            // exception; a failed rename leaves the file to be applied again next start.
            if (processed && !renameConfigFile()) {
                nConstants.logger.log("Successfully process the remote realms hosts configuration file, but renaming the file has failed.");
            }
        }
    }

    /**
     * Rebuilds the realm rather than editing it: a fresh nSecureRealm gets the name, rewritten
     * connections and the old ACL, then is stored under the same name.
     */
    private void replaceRealmHostName(nRealmStorage realmConfiguration, String realmName, String newHostAddress) throws IOException {
        nSecureRealm realm = realmConfiguration.get_nRealm(realmName);
        if (realm == null) {
            nConstants.logger.log("No secure realm instance found for realm with name " + realmName + ". Skipping hosts update.");
            return;
        }
        
        nSecureRealm newRealm = new nSecureRealm();
        newRealm.setName(realmName);
        Vector<fConnectionDetails> realmConnections = realm.getConnections();
        List<fConnectionDetails> newConnections = new ArrayList<>();
        // Every connection yields exactly one entry in newConnections, so the array below has
        // exactly realmConnections.size() slots.
        for (fConnectionDetails connection : realmConnections) {
            if (connection.getType() == fConnectionDetails.s_shm) {
                newConnections.add(connection);
                continue;
            }
            // Connections on either of these two literal hosts keep their host unchanged.
            if (isDefaultAdapterConnection(connection)) {
                newConnections.add(connection);
                continue;
            }
            // Only type, port, file and the four flags set below carry over to the copy; the host
            // becomes newHostAddress.
            fConnectionDetails newConnection = new fConnectionDetails(connection.getType(), newHostAddress, connection.getPort(), connection.getFile());
            newConnection.setAllowForInterRealm(connection.getAllowForInterRealm());
            newConnection.setClientConnectFlag(connection.getClientConnectFlag());
            newConnection.setAdvertise(connection.getAdvertise());
            newConnection.setVirtualName(connection.getVirtualName());
            newConnections.add(newConnection);
            
            nConstants.logger.log(String.format("Updating host name %s to %s for realm server %s.", connection.getHost(), newHostAddress, realmName));
        }

        newRealm.setConnectionsDetails(newConnections.toArray(new fConnectionDetails[realmConnections.size()]));
        
        fAclList acls = realm.getACL();
        nConstants.logger.log("Setting initial ACLs for the secure realm with name " + realmName + ": " + acls );
        
        newRealm.setACL(acls);
        
        nConstants.logger.log("Attempting to add the updated secure realm " + newRealm + " in the realms storage for realm with name: " + realmName);
        realmConfiguration.add_nRealm(realmName, newRealm);
    }
    
    private boolean isDefaultAdapterConnection(fConnectionDetails connectionDetails) {
        return connectionDetails.getHost().equals("0:0:0:0:0:0:0:1") || connectionDetails.getHost().equals("0.0.0.0");
    }

    private void migrateAdapters(cDriverManager driverManager)  throws IOException {
        Iterator<nDriverStatus> channelListIterator = driverManager.getAdapters();
        while (channelListIterator.hasNext()) {
            nDriverStatus driverStatus = channelListIterator.next();
            fDriverConfig config = driverStatus.getConfig();
            
            if (!isSharedMemoryDriver(config)) {
                changeAdapter(config);
            }
            
            // A fresh iterator is requested for each outer adapter, so every pair is checked in
            // both directions; only the lower-ranked side of a pair can be disabled.
            Iterator<nDriverStatus> channelListIteratorSecond = driverManager.getAdapters();
            
            while (channelListIteratorSecond.hasNext()) {
                nDriverStatus driverStatus2 = channelListIteratorSecond.next();
                fDriverConfig config2 = driverStatus2.getConfig();
                
                // Matching by name skips comparing an adapter with itself.
                if (config2.getName().equals(config.getName())) {
                    continue;
                }
                
                if (shouldPrioritizeProtocols(config, config2)) {
                    if (isLowerPriority(config.getProtocol(), config2.getProtocol())) {
                        if (config2.getAutoStart()) {
                            driverStatus.setStatus(nDriverStatus.s_stopped);
                            driverStatus.getConfig().setAutoStart(false);
                            nConstants.logger.log(String.format("Disable interface %s with name %s during migration, because the port is already in use.", driverStatus.getConfig().getURL(), driverStatus.getConfig().getName()));
                        }
                    }
                }
            }
        }
        
        // Written once after all adapters are handled, so adapter changes and disabled auto-starts
        // are persisted together.
        driverManager.saveToFile();
    }

    private void changeAdapter(fDriverConfig config) {
        String realmName = tlr.getInstance().getLocalRealm();
        String interfaceName = config.getName();
        String adapterConfigKey = String.format(INTERFACES_ADAPTER_KEY_FORMAT, realmName, interfaceName);
        String adapter = configProperties.getProperty(adapterConfigKey, "0.0.0.0");
        config.setAdapter(adapter);

        nConstants.logger.log(String.format("Changing adapter for interface %s to %s for realm node %s", interfaceName, adapter, realmName));
    }

    private boolean shouldPrioritizeProtocols(fDriverConfig firstDrivers, fDriverConfig secondDriver) {
        
        if (firstDrivers.getPort() != secondDriver.getPort()) {
            return false;
        }
        
        if (isDefaultAdapter(firstDrivers) || isDefaultAdapter(secondDriver) || firstDrivers.getAdapter().equals(secondDriver.getAdapter())) {
            return true;
        }
        
        return false;
    }

    /**
     * Matches either of two literal wildcard strings; any other spelling counts as a specific
     * adapter.
     */
    private boolean isDefaultAdapter(fDriverConfig driverConfig) {
        return driverConfig.getAdapter().equals("0:0:0:0:0:0:0:0") || driverConfig.getAdapter().equals("0.0.0.0");
    }

    private boolean isSharedMemoryDriver(fDriverConfig firstDriver) {
        return firstDriver.getProtocol().equals(fConnectionDetails.getProtocolString(12));
    }
    
    /**
     * Returns true only when both protocols are ranked and protocol1 ranks strictly lower; equal
     * ranks give false, so neither side is disabled.
     */
    private boolean isLowerPriority(String protocol1, String protocol2) {
        Integer priority1 = protocolPriorities.get(protocol1);
        Integer priority2 = protocolPriorities.get(protocol2);
        return priority1 != null && priority2 != null && priority1 < priority2;
    }

    /**
     * Clears the loaded properties as well as closing the stream, so nothing read from the file
     * stays in memory after process ends.
     */
    private void close() {
        if (configProperties != null) {
            configProperties.clear();
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                nConstants.logger.error("An error occurred while closing the input stream for processing the remote realms configuration.", e);
            }
        }
    }

    /**
     * Keys are the realm name, a dot and the property, e.g. "r1" and "address" give "r1.address".
     */
    private String loadConfigValue(String realmName, String configurationProperty) {
        String complexKey = realmName + CONFIG_PROPERTY_SEPARATOR + configurationProperty;
        return configProperties.getProperty(complexKey, MISSING_CONFIG_VALUE);
    }

    /**
     * Returns File.renameTo's result; false leaves the bootstrap file in place, and an existing
     * _old file may make the rename fail on some platforms.
     */
    private boolean renameConfigFile() {
        return new File(REMOTE_REALMS_CONFIG_PATH).renameTo(new File(OLD_REMOTE_REALMS_CONFIG_PATH));
    }
}
