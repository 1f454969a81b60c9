/*
 * Swing form that shows an SSL interface's certificate, key store, trust store, random-number,
 * JSSE provider and PKCS11 settings and writes edits back to it. The constructor and updateConfig
 * copy values from the nSSLInterfaceAPI into entry panels, but the three passwords get a fixed
 * placeholder instead of their real values. commit compares each field with the live interface,
 * calls a setter only where they differ, and reports whether any setter ran. For an nInterface
 * that is not an nSSLInterfaceAPI, the constructor loads no values and commit does nothing and
 * returns false.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fBooleanEntryPanel;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI;

import java.awt.GridLayout;

import javax.swing.SwingConstants;

public class nCertificateConfig extends GradientPanel implements nInterfaceCommit {
    /**
     * Interface being edited, replaced by updateConfig; the constructor and commit check it with
     * instanceof before casting.
     */
    private nInterface myInterface;

    /**
     * Shown in the provider field when the interface has no provider; commit treats this exact,
     * case-sensitive text as "leave the provider as it is".
     */
    private static final String sDefault = "Default";
    
    private final fBooleanEntryPanel myEnableClientCert = new fBooleanEntryPanel("Enable Client Cert Validation");
    private final fEntryPanel myKeyStore = new fEntryPanel("Key store path");
    private final fEntryPanel myTrustStore = new fEntryPanel("Trust store path");
    private final fEntryPanel myAlias = new fEntryPanel("Certificate Alias");
    private final fEntryPanel myPrivateKeyPassword = new fEntryPanel("Private Key Passwd", true, true);
    private final fEntryPanel myKeystorePassword = new fEntryPanel("Key Store Passwd", true, true);
    private final fEntryPanel myCAStorePassword = new fEntryPanel("CA Store Passwd", true, true);
    
    private final fEntryPanel myCRLFileName = new fEntryPanel("CRL file name");
    
    private final fEntryPanel myRandomAlg = new fEntryPanel("Random Algoritm");
    private final fEntryPanel myRandomProv = new fEntryPanel("Random Provider");

    private final fEntryPanel myProvider = new fEntryPanel("JSSE Provider");
    
    private final fEntryPanel myPKCS11ConfigFile = new fEntryPanel("Location of PKCS11 NSS config file");
    private final fEntryPanel myPKCS11NSSName = new fEntryPanel("PKCS11 NSS name");
    
    private final GridLayout gridLayout1 = new GridLayout();
    /**
     * Placeholder written into all three password fields in place of the real passwords; commit
     * sends a password only when its field no longer equals this text, ignoring case.
     */
    private static final String defaultPassword = "**********";

    public nCertificateConfig(nInterface config) {
        myInterface = config;
        if (myInterface instanceof nSSLInterfaceAPI) {
            nSSLInterfaceAPI certif = (nSSLInterfaceAPI)myInterface;
            
            myEnableClientCert.setValue(certif.getCertRequired());
            myKeyStore.setValue(certif.getKeyStore());
            myAlias.setValue(certif.getAlias());
            myTrustStore.setValue(certif.getTrustStore());
            myKeystorePassword.setValue(defaultPassword);
            myCAStorePassword.setValue(defaultPassword);
            myPrivateKeyPassword.setValue(defaultPassword);
            myCRLFileName.setValue(certif.getCRLFile());
            
            myRandomAlg.setValue(certif.getRandomAlgorithm());
            myRandomProv.setValue(certif.getRandomProvider());
            
            String provider = certif.getProvider();
        	// A null provider is displayed as the Default label, so the field never has to hold
        	// null.
        	if ( provider == null )
        		provider = sDefault;
        	
        	myProvider.setValue(provider);
        	
        	myPKCS11ConfigFile.setValue(certif.getPKCS11ConfigFile());
        	myPKCS11NSSName.setValue(certif.getPKCS11NSSName());
        }
        
        // Layout errors are only printed; the values already loaded stay in the fields.
        try {
            jbInit();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    void jbInit() {
    	myKeyStore.setAlignment(SwingConstants.LEFT);
    	myTrustStore.setAlignment(SwingConstants.LEFT);
    	myAlias.setAlignment(SwingConstants.LEFT);
    	myPrivateKeyPassword.setAlignment(SwingConstants.LEFT);
    	myKeystorePassword.setAlignment(SwingConstants.LEFT);
    	myCAStorePassword.setAlignment(SwingConstants.LEFT);
    	
    	myRandomAlg.setToolTipText("The algorithm to use to generate random numbers");
    	myRandomProv.setToolTipText("The provider to use to generate random numbers");
    	
        // GridLayout() starts with zero columns, so with 7 rows AWT derives the column count from
        // the number of components: 13 fields give (13 + 7 - 1) / 7 = 2 columns, filled row by
        // row.
        gridLayout1.setRows(7);
        
        this.setLayout(gridLayout1);
        
        // The add order fixes each field's grid cell, so reordering these calls moves the fields
        // on screen.
        this.add(myEnableClientCert);
        this.add(myProvider);
        this.add(myKeyStore);
        this.add(myTrustStore);
        this.add(myAlias);
        this.add(myPrivateKeyPassword);
        this.add(myKeystorePassword);
        this.add(myCAStorePassword);
        this.add(myCRLFileName);
        this.add(myRandomAlg);
        this.add(myRandomProv);
        this.add(myPKCS11ConfigFile);
        this.add(myPKCS11NSSName);
    }

    public boolean commit() throws Exception {
        boolean changed = false;
        if (!(myInterface instanceof nSSLInterfaceAPI)) {
            return changed;
        }
        
        nSSLInterfaceAPI certif = (nSSLInterfaceAPI)myInterface;
        
        // The random algorithm is compared ignoring case, while the random provider below is
        // compared case-sensitively, so a case-only edit to the algorithm is not committed.
        if (!myRandomAlg.getValue().equalsIgnoreCase(certif.getRandomAlgorithm())) {
        	changed = true;
            certif.setRandomAlgorithm(myRandomAlg.getValue());
        }
        
        if (!certif.getRandomProvider().equals(myRandomProv.getValue())) {
        	changed = true;
            certif.setRandomProvider(myRandomProv.getValue());
        }
        
        if (myEnableClientCert.getValue() != certif.getCertRequired()) {
            changed = true;
            certif.setCertRequired(myEnableClientCert.getValue());
        }
        
        if (!certif.getKeyStore().equalsIgnoreCase(myKeyStore.getValue())) {
            changed = true;
            certif.setKeyStore(myKeyStore.getValue());
        }

        // An emptied alias field is sent as null rather than as an empty string.
        if (!certif.getAlias().equalsIgnoreCase(myAlias.getValue())) {
            changed = true;
            String alias = myAlias.getValue();
            if ( alias.length() == 0 )
            	alias = null;
            certif.setAlias(alias);
        }
        
        if (!certif.getTrustStore().equalsIgnoreCase(myTrustStore.getValue())) {
            changed = true;
            certif.setTrustStore(myTrustStore.getValue());
        }

        // Each password field is checked only against the placeholder, never against the stored
        // password, so retyping the same password still counts as a change.
        if (!defaultPassword.equalsIgnoreCase(myKeystorePassword.getValue())) {
            changed = true;
            certif.setKeyStorePassword(myKeystorePassword.getValue());
        }
        if (!defaultPassword.equalsIgnoreCase(myCAStorePassword.getValue())) {
            changed = true;
            certif.setTrustStorePassword(myCAStorePassword.getValue());
        }
        if (!defaultPassword.equalsIgnoreCase(myPrivateKeyPassword.getValue())) {
            changed = true;
            certif.setPrivateKeyPassword(myPrivateKeyPassword.getValue());
        }

        // When the interface has no CRL file, a blank field means there is nothing to set;
        // otherwise any case-insensitive difference, including a cleared field, is sent as the
        // field text.
        if (certif.getCRLFile() == null) {
            if (myCRLFileName.getValue().length() > 0) {
                certif.setCRLFile(myCRLFileName.getValue());
                changed = true;
            }
        } else if (!certif.getCRLFile().equalsIgnoreCase(myCRLFileName.getValue())) {
            changed = true;
            certif.setCRLFile(myCRLFileName.getValue());
        }
        
        // A field that still reads Default keeps the current provider. Example: with stored
        // provider P and an empty field, the values differ, so val becomes null and
        // setProvider(null) is called; with no stored provider, the field text is sent unchanged.
        String val = myProvider.getValue();
        if (!val.equals(sDefault)) {
    		String provider = certif.getProvider();
    		if ( provider != null ) {
    			if (!provider.equals(val)) {
    				if ( val.length() == 0 )
    					val = null;
                	certif.setProvider(val);
                	changed = true;
    			}
    		} else {
            	certif.setProvider(val);
            	changed = true;
            }
        }
    
        if (!certif.getPKCS11ConfigFile().equalsIgnoreCase(myPKCS11ConfigFile.getValue())) {
            changed = true;
            certif.setPKCS11ConfigFile(myPKCS11ConfigFile.getValue());
        }
        
        if (!certif.getPKCS11NSSName().equalsIgnoreCase(myPKCS11NSSName.getValue())) {
            changed = true;
            certif.setPKCS11NSSName(myPKCS11NSSName.getValue());
        }
        
        // True when at least one setter ran; nDataContainer.commit uses this to decide whether to
        // call modInterface.
        return changed;
    }

    /**
     * The form holds no pending state apart from the field values, so cancel has nothing to undo
     * and returns true.
     */
    public boolean cancel() {
        return true;
    }

    /**
     * Reloads every field from the new interface, discarding unsaved edits and resetting the
     * password placeholders; unlike the constructor it casts without an instanceof check, so it
     * expects an nSSLInterfaceAPI.
     */
    public void updateConfig(nInterface value) {
      myInterface = value;
      nSSLInterfaceAPI certif = (nSSLInterfaceAPI)myInterface;
      myEnableClientCert.setValue(certif.getCertRequired());
      myKeyStore.setValue(certif.getKeyStore());
      myAlias.setValue(certif.getAlias());
      myTrustStore.setValue(certif.getTrustStore());
      myKeystorePassword.setValue(defaultPassword);
      myCAStorePassword.setValue(defaultPassword);
      myPrivateKeyPassword.setValue(defaultPassword);
      myCRLFileName.setValue(certif.getCRLFile());
      myRandomProv.setValue(certif.getRandomProvider());
      myRandomAlg.setValue(certif.getRandomAlgorithm());
      String provider = certif.getProvider();
      if ( provider == null )
          provider = sDefault;
      myProvider.setValue(provider);
      myPKCS11ConfigFile.setValue(certif.getPKCS11ConfigFile());
      myPKCS11NSSName.setValue(certif.getPKCS11NSSName());
    }

}
