package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Attribute names are case-sensitive and do not all follow the field names, e.g. "Name" and
 * "Clientestablishmenttimeout". They must match existing documents exactly or the values are
 * silently left unset.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmMulticastBasicConfigurationEntry")
public class RealmMulticastBasicConfigurationEntry {

	@XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "MulticastAddress", required = true)
    protected String multicastAddress;
    @XmlAttribute(name = "AdapterAddress", required = true)
    protected String adapterAddress;
    /**
     * Boxed so an absent attribute stays null and the getter can substitute its default. The
     * setter accepts null to go back to that default.
     */
    @XmlAttribute(name = "AdapterBufferSize")
    protected Long adapterBufferSize;
    @XmlAttribute(name = "Clientestablishmenttimeout")
    protected Long clientestablishmenttimeout;
    /**
     * These four are primitives, so an absent attribute leaves false. Every marshal writes them
     * because a primitive is never null, so false and absent cannot be told apart.
     */
    @XmlAttribute(name = "useforClusters", required = true)
    protected boolean useforClusters;
    @XmlAttribute(name = "useforChannels", required = true)
    protected boolean useforChannels;
    @XmlAttribute(name = "useforStatusUpdates", required = true)
    protected boolean useforStatusUpdates;
    @XmlAttribute(name = "allowLoopback", required = true)
    protected boolean allowLoopback;
    /**
     * Written by the admin GUI's exporter only, so it is boxed and left out when not set.
     */
    @XmlAttribute(name = "useforDatagroups")
    protected Boolean useforDatagroups;
    
    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the multicastAddress property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMulticastAddress() {
        return multicastAddress;
    }

    /**
     * Sets the value of the multicastAddress property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMulticastAddress(String value) {
        this.multicastAddress = value;
    }

    /**
     * Gets the value of the adapterAddress property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAdapterAddress() {
        return adapterAddress;
    }

    /**
     * Sets the value of the adapterAddress property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAdapterAddress(String value) {
        this.adapterAddress = value;
    }

    /**
     * Gets the value of the adapterBufferSize property.
     *
     * @return
     *     the value, or 1450000 when not set
     *
     */
    public long getAdapterBufferSize() {
    	// With no AdapterBufferSize attribute this returns 1450000. With AdapterBufferSize="0" it
    	// returns 0, since only null triggers the default. The field itself stays null, so
    	// marshalling still omits the attribute.
    	if (adapterBufferSize == null) 
    		return 1450000;
        return adapterBufferSize;
    }

    /**
     * Sets the value of the adapterBufferSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public void setAdapterBufferSize(Long value) {
        this.adapterBufferSize = value;
    }

    /**
     * Sets the value of the adapterBufferSize property from a plain number, as the multicast
     * configuration holds it.
     *
     */
    public void setAdapterBufferSize(long value) {
        this.adapterBufferSize = value;
    }

    /**
     * Gets the value of the clientestablishmenttimeout property.
     *
     * @return
     *     the value, or 60000 when not set
     *
     */
    public long getClientestablishmenttimeout() {
    	// Same pattern: 60000 is returned only when the attribute is absent, and an explicit 0 is
    	// returned as 0.
    	if (clientestablishmenttimeout == null) 
    		return 60000;
        return clientestablishmenttimeout;
    }

    /**
     * Sets the value of the clientestablishmenttimeout property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public void setClientestablishmenttimeout(Long value) {
        this.clientestablishmenttimeout = value;
    }

    /**
     * Gets the value of the useforClusters property.
     *
     */
    public boolean isUseforClusters() {
        return useforClusters;
    }

    /**
     * Sets the value of the useforClusters property.
     *
     */
    public void setUseforClusters(boolean value) {
        this.useforClusters = value;
    }

    /**
     * Gets the value of the useforChannels property.
     * 
     */
    public boolean isUseforChannels() {
        return useforChannels;
    }

    /**
     * Sets the value of the useforChannels property.
     * 
     */
    public void setUseforChannels(boolean value) {
        this.useforChannels = value;
    }

    /**
     * Gets the value of the useforStatusUpdates property.
     * 
     */
    public boolean isUseforStatusUpdates() {
        return useforStatusUpdates;
    }

    /**
     * Sets the value of the useforStatusUpdates property.
     * 
     */
    public void setUseforStatusUpdates(boolean value) {
        this.useforStatusUpdates = value;
    }

    /**
     * Gets the value of the allowLoopback property.
     * 
     */
    public boolean isAllowLoopback() {
        return allowLoopback;
    }

    /**
     * Sets the value of the allowLoopback property.
     * 
     */
    public void setAllowLoopback(boolean value) {
        this.allowLoopback = value;
    }

    /**
     * Gets the value of the useforDatagroups property.
     * 
     */
    public Boolean isUseforDatagroups() {
        return useforDatagroups;
    }

    /**
     * Sets the value of the useforDatagroups property.
     * 
     */
    public void setUseforDatagroups(Boolean value) {
        this.useforDatagroups = value;
    }
}
