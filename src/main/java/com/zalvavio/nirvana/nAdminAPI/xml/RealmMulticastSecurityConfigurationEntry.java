package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The security part of a multicast configuration: CRC type NONE/CRC/MD5/SHA, encryption level NONE/AES-128/AES-192/AES-256.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmMulticastSecurityConfigurationEntry")
public class RealmMulticastSecurityConfigurationEntry {

    @XmlAttribute(name = "CRCtype")
    protected String crCtype;
    @XmlAttribute(name = "Encryptionlevel")
    protected String encryptionlevel;
    @XmlAttribute(name = "RotateEncryptionKeyTime")
    protected long rotateEncryptionKeyTime;
    @XmlAttribute(name = "RotateEnryptionKeyWait")
    protected long rotateEnryptionKeyWait;
    @XmlAttribute(name = "SessionIDSize")
    protected long sessionIDSize;

    /**
     * Gets the value of the crCtype property; null when absent.
     */
    public String getCRCtype() {
        return crCtype;
    }

    /**
     * Sets the value of the crCtype property.
     */
    public void setCRCtype(String value) {
        this.crCtype = value;
    }

    /**
     * Gets the value of the encryptionlevel property; null when absent.
     */
    public String getEncryptionlevel() {
        return encryptionlevel;
    }

    /**
     * Sets the value of the encryptionlevel property.
     */
    public void setEncryptionlevel(String value) {
        this.encryptionlevel = value;
    }

    /**
     * Gets the value of the rotateEncryptionKeyTime property.
     */
    public long getRotateEncryptionKeyTime() {
        return rotateEncryptionKeyTime;
    }

    /**
     * Sets the value of the rotateEncryptionKeyTime property.
     */
    public void setRotateEncryptionKeyTime(long value) {
        this.rotateEncryptionKeyTime = value;
    }

    /**
     * Gets the value of the rotateEnryptionKeyWait property.
     */
    public long getRotateEnryptionKeyWait() {
        return rotateEnryptionKeyWait;
    }

    /**
     * Sets the value of the rotateEnryptionKeyWait property.
     */
    public void setRotateEnryptionKeyWait(long value) {
        this.rotateEnryptionKeyWait = value;
    }

    /**
     * Gets the value of the sessionIDSize property.
     */
    public long getSessionIDSize() {
        return sessionIDSize;
    }

    /**
     * Sets the value of the sessionIDSize property.
     */
    public void setSessionIDSize(long value) {
        this.sessionIDSize = value;
    }

}
