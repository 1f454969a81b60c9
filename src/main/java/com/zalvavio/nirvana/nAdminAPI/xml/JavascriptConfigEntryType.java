package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The JavaScript, WebSocket, long poll and CORS settings of an HTTP interface.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JavascriptConfigEntryType", propOrder = {
    "customHeadersConfig"
})
public class JavascriptConfigEntryType {

    @XmlElement(name = "CustomHeadersConfig")
    protected List<CustomHeadersConfigEntryType> customHeadersConfig;
    @XmlAttribute(name = "enableWebSockets")
    protected boolean enableWebSockets;
    @XmlAttribute(name = "enableJavaScript")
    protected boolean enableJavaScript;
    @XmlAttribute(name = "ajaxLPActiveDelay")
    protected Long ajaxLPActiveDelay;
    @XmlAttribute(name = "ajaxLPIdleDelay")
    protected Long ajaxLPIdleDelay;
    @XmlAttribute(name = "CORSAllowCredentials")
    protected boolean corsAllowCredentials;
    @XmlAttribute(name = "CORSAllowedOrigins")
    protected String corsAllowedOrigins;
    @XmlAttribute(name = "enableGZipLP")
    protected boolean enableGZipLP;
    @XmlAttribute(name = "minimumBytesBeforeGZIP")
    protected int minimumBytesBeforeGZIP;

    /**
     * Gets the live list of CustomHeadersConfig elements, created empty on first use; add to it to add elements.
     */
    public List<CustomHeadersConfigEntryType> getCustomHeadersConfig() {
        if (customHeadersConfig == null) {
            customHeadersConfig = new ArrayList<CustomHeadersConfigEntryType>();
        }
        return this.customHeadersConfig;
    }

    /**
     * Gets the value of the enableWebSockets property.
     */
    public boolean isEnableWebSockets() {
        return enableWebSockets;
    }

    /**
     * Sets the value of the enableWebSockets property.
     */
    public void setEnableWebSockets(boolean value) {
        this.enableWebSockets = value;
    }

    /**
     * Gets the value of the enableJavaScript property.
     */
    public boolean isEnableJavaScript() {
        return enableJavaScript;
    }

    /**
     * Sets the value of the enableJavaScript property.
     */
    public void setEnableJavaScript(boolean value) {
        this.enableJavaScript = value;
    }

    /**
     * Gets the value of the ajaxLPActiveDelay property; null when absent.
     */
    public Long getAjaxLPActiveDelay() {
        return ajaxLPActiveDelay;
    }

    /**
     * Sets the value of the ajaxLPActiveDelay property.
     */
    public void setAjaxLPActiveDelay(Long value) {
        this.ajaxLPActiveDelay = value;
    }

    /**
     * Gets the value of the ajaxLPIdleDelay property; null when absent.
     */
    public Long getAjaxLPIdleDelay() {
        return ajaxLPIdleDelay;
    }

    /**
     * Sets the value of the ajaxLPIdleDelay property.
     */
    public void setAjaxLPIdleDelay(Long value) {
        this.ajaxLPIdleDelay = value;
    }

    /**
     * Gets the value of the corsAllowCredentials property.
     */
    public boolean isCORSAllowCredentials() {
        return corsAllowCredentials;
    }

    /**
     * Sets the value of the corsAllowCredentials property.
     */
    public void setCORSAllowCredentials(boolean value) {
        this.corsAllowCredentials = value;
    }

    /**
     * Gets the value of the corsAllowedOrigins property; null when absent.
     */
    public String getCORSAllowedOrigins() {
        return corsAllowedOrigins;
    }

    /**
     * Sets the value of the corsAllowedOrigins property.
     */
    public void setCORSAllowedOrigins(String value) {
        this.corsAllowedOrigins = value;
    }

    /**
     * Gets the value of the enableGZipLP property.
     */
    public boolean isEnableGZipLP() {
        return enableGZipLP;
    }

    /**
     * Sets the value of the enableGZipLP property.
     */
    public void setEnableGZipLP(boolean value) {
        this.enableGZipLP = value;
    }

    /**
     * Gets the value of the minimumBytesBeforeGZIP property.
     */
    public int getMinimumBytesBeforeGZIP() {
        return minimumBytesBeforeGZIP;
    }

    /**
     * Sets the value of the minimumBytesBeforeGZIP property.
     */
    public void setMinimumBytesBeforeGZIP(int value) {
        this.minimumBytesBeforeGZIP = value;
    }

}
