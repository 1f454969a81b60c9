/*
 * Shows the security settings of a multicast configuration, two combo boxes and three numeric
 * fields, and writes edited values back. The constructor calls jbInit, which loads values through
 * updateConfig before adding tooltips and components. commit then compares each control with the
 * nMulticastConfiguration kept in myConfiguration, calls only the setters for values that differ
 * and reports whether any did.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fComboEntryPanel;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;

import java.awt.Dimension;
import java.awt.GridLayout;

class nMulticastSecurityConfig extends GradientPanel {
    /**
     * Stored by updateConfig; commit reads and writes it, so both methods act on the same
     * configuration object.
     */
    private nMulticastConfiguration myConfiguration;

    private final fComboEntryPanel crcType = new fComboEntryPanel("CRC Type");
    private final fComboEntryPanel encryptionLevel = new fComboEntryPanel("Encryption Level");
    private final fEntryPanel rotateEncryptionKeyCount = new fEntryPanel("Rotate Encryption Key Wait");
    private final fEntryPanel rotateEncryptionKeyTime = new fEntryPanel("Rotate Encryption Key Time");
    private final fEntryPanel sessionIDSize = new fEntryPanel("Session ID Size");
    private final GridLayout gridLayout1 = new GridLayout();

    /**
     * Exceptions while building are printed rather than thrown, so a null configuration yields a
     * partly built panel without its preferred size.
     */
    public nMulticastSecurityConfig(nMulticastConfiguration argMyConfiguration) {
        try {
            jbInit(argMyConfiguration);
            this.setPreferredSize(new Dimension(550, 225));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void jbInit(nMulticastConfiguration argMyConfiguration) {
        this.setLayout(gridLayout1);
        updateConfig(argMyConfiguration);
        crcType.setToolTipText("The type of CRC to use for guaranteed data integrity");
        encryptionLevel.setToolTipText("The level of encryption to use, application dependent");
        rotateEncryptionKeyCount
        .setToolTipText("The packet count to wait before rotating the new encryption key into use.");
        rotateEncryptionKeyTime
        .setToolTipText("The max time to wait (milliseconds) before rotating the new encryption key into use.");
        sessionIDSize.setToolTipText("The length of the session ID used for ensuring integrity and increasing security of data");

        gridLayout1.setRows(11);
        this.add(crcType, null);
        this.add(encryptionLevel, null);
        this.add(rotateEncryptionKeyCount, null);
        this.add(rotateEncryptionKeyTime, null);
        this.add(sessionIDSize, null);
    }

    /**
     * Replaces the edited configuration and overwrites all five controls, discarding unsaved
     * edits; the stored CRC type and encryption level are used directly as list positions.
     */
    void updateConfig(nMulticastConfiguration argMyConfiguration) {
        myConfiguration = argMyConfiguration;
        crcType.setValue("CRC Type", nMulticastConfiguration.DigestNames);
        crcType.setSelected(myConfiguration.getCRCType());
        encryptionLevel.setValue("Encryption Level", nMulticastConfiguration.EncryptionLevel);
        encryptionLevel.setSelected(myConfiguration.getEncryptionLevel());
        rotateEncryptionKeyCount.setValue(myConfiguration.getRotateEncryptionKeyCount() + "");
        rotateEncryptionKeyTime.setValue(myConfiguration.getRotateEncryptionKeyTime() + "");
        sessionIDSize.setValue(myConfiguration.getUniqueSessionIDSize() + "");
    }

    /**
     * Returns true if any setter ran. Numeric text is trimmed, then parsed; empty or non-numeric
     * text throws NumberFormatException, and setters already called in this run stay applied.
     */
    public boolean commit() throws nAdminIllegalArgumentException {
        boolean changed = false;
        int ivInt;
        byte ivByte;


        // The selected position is itself the stored code, with no mapping in between: choosing
        // the third entry stores 2.
        if(crcType.getSelected() != myConfiguration.getCRCType()) {
            changed = true;
            ivByte = (byte)crcType.getSelected();
            myConfiguration.setCRCType(ivByte);
        }

        // Same rule as the CRC type; the int position is narrowed to byte by the cast.
        if(encryptionLevel.getSelected() != myConfiguration.getEncryptionLevel()) {
            changed = true;
            ivByte = (byte) encryptionLevel.getSelected();
            myConfiguration.setEncryptionLevel(ivByte);
        }

        if(Integer.parseInt(rotateEncryptionKeyCount.getValue().trim()) != myConfiguration.getRotateEncryptionKeyCount()) {
            changed = true;
            ivInt = Integer.parseInt(rotateEncryptionKeyCount.getValue().trim());
            myConfiguration.setRotateEncryptionKeyCount(ivInt);
        }

        if(Integer.parseInt(rotateEncryptionKeyTime.getValue().trim()) != myConfiguration.getRotateEncryptionKeyTime()) {
            changed = true;
            ivInt = Integer.parseInt(rotateEncryptionKeyTime.getValue().trim());
            myConfiguration.setRotateEncryptionKeyTime(ivInt);
        }

        // Checked last, so an exception from any earlier parse or setter leaves the session ID
        // size unchanged.
        if(Integer.parseInt(sessionIDSize.getValue().trim()) != myConfiguration.getUniqueSessionIDSize()) {
            changed = true;
            ivInt = Integer.parseInt(sessionIDSize.getValue().trim());
            myConfiguration.setUniqueSessionIDSize(ivInt);
        }
        return changed;
    }
}
