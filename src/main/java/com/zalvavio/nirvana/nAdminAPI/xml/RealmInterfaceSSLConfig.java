package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The certificate and store settings of an SSL interface.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmInterfaceSSLConfig")
public class RealmInterfaceSSLConfig {

    @XmlAttribute(name = "enableClientValidation")
    protected boolean enableClientValidation;
    @XmlAttribute(name = "certificateAlias")
    protected String certificateAlias;
    @XmlAttribute(name = "keyStorePath")
    protected String keyStorePath;
    @XmlAttribute(name = "trustStorePath")
    protected String trustStorePath;
    @XmlAttribute(name = "CRLFile")
    protected String crlFile;

    /**
     * Gets the value of the enableClientValidation property.
     */
    public boolean isEnableClientValidation() {
        return enableClientValidation;
    }

    /**
     * Sets the value of the enableClientValidation property.
     */
    public void setEnableClientValidation(boolean value) {
        this.enableClientValidation = value;
    }

    /**
     * Gets the value of the certificateAlias property; null when absent.
     */
    public String getCertificateAlias() {
        return certificateAlias;
    }

    /**
     * Sets the value of the certificateAlias property.
     */
    public void setCertificateAlias(String value) {
        this.certificateAlias = value;
    }

    /**
     * Gets the value of the keyStorePath property; null when absent.
     */
    public String getKeyStorePath() {
        return keyStorePath;
    }

    /**
     * Sets the value of the keyStorePath property.
     */
    public void setKeyStorePath(String value) {
        this.keyStorePath = value;
    }

    /**
     * Gets the value of the trustStorePath property; null when absent.
     */
    public String getTrustStorePath() {
        return trustStorePath;
    }

    /**
     * Sets the value of the trustStorePath property.
     */
    public void setTrustStorePath(String value) {
        this.trustStorePath = value;
    }

    /**
     * Gets the value of the crlFile property; null when absent.
     */
    public String getCRLFile() {
        return crlFile;
    }

    /**
     * Sets the value of the crlFile property.
     */
    public void setCRLFile(String value) {
        this.crlFile = value;
    }

}
