package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes this an anonymous type. The root element annotation lets it be
 * marshalled and unmarshalled on its own as a StorePropertiesEntry element. Every attribute is
 * optional and boxed, so null means not given, and such attributes are left out when written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "StorePropertiesEntry")
public class StorePropertiesEntry {

	/**
	 * The Boolean getters below use the "is" prefix but return Boolean. JavaBeans introspection
	 * recognises "is" only for primitive boolean, so tools that work from bean properties may not
	 * see them. Binding is unaffected because it goes by field.
	 */
	@XmlAttribute(name = "HonorCapacityWhenFull")
    protected Boolean honorCapacityWhenFull;
    @XmlAttribute(name = "SyncOnEachWrite")
    protected Boolean syncOnEachWrite;
    @XmlAttribute(name = "SyncMaxBatchSize")
    protected Integer syncMaxBatchSize;
    @XmlAttribute(name = "SyncBatchTime")
    protected Integer syncBatchTime;
    @XmlAttribute(name = "PerformAutomaticMaintenance")
    protected Boolean performAutomaticMaintenance;
    /**
     * Kept as plain text; nothing here checks or loads the named class.
     */
    @XmlAttribute(name = "ClientMergeEngineClassname")
    protected String clientMergeEngineClassname;
    @XmlAttribute(name = "EnableCaching")
    protected Boolean enableCaching;
    @XmlAttribute(name = "CacheOnReload")
    protected Boolean cacheOnReload;
    @XmlAttribute(name = "Priority")
    protected Integer priority;
    @XmlAttribute(name = "EnableMulticast")
    protected Boolean enableMulticast;
    @XmlAttribute(name = "MultiFileEventsPerSpindle")
    protected Integer multiFileEventsPerSpindle;
    @XmlAttribute(name = "StampDictionary")
    protected Integer stampDictionary;
    // The next three are written by the admin GUI's exporter only.
    @XmlAttribute(name = "FanoutArchiveTarget")
    protected String fanoutArchiveTarget;
    @XmlAttribute(name = "EnableReadBuffering")
    protected Boolean enableReadBuffering;
    @XmlAttribute(name = "ReadBufferSize")
    protected Long readBufferSize;
    
    /**
     * Gets the value of the honorCapacityWhenFull property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isHonorCapacityWhenFull() {
        // May return null. Unboxing into a boolean without a check throws NullPointerException.
        // The same holds for every getter here except isEnableMulticast.
        return honorCapacityWhenFull;
    }

    /**
     * Sets the value of the honorCapacityWhenFull property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setHonorCapacityWhenFull(Boolean value) {
        this.honorCapacityWhenFull = value;
    }

    /**
     * Gets the value of the syncOnEachWrite property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isSyncOnEachWrite() {
        return syncOnEachWrite;
    }

    /**
     * Sets the value of the syncOnEachWrite property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setSyncOnEachWrite(Boolean value) {
        this.syncOnEachWrite = value;
    }

    /**
     * Gets the value of the syncMaxBatchSize property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getSyncMaxBatchSize() {
        // The Integer getters likewise return null when the attribute is absent; no default is
        // applied here.
        return syncMaxBatchSize;
    }

    /**
     * Sets the value of the syncMaxBatchSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setSyncMaxBatchSize(Integer value) {
        this.syncMaxBatchSize = value;
    }

    /**
     * Gets the value of the syncBatchTime property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getSyncBatchTime() {
        return syncBatchTime;
    }

    /**
     * Sets the value of the syncBatchTime property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setSyncBatchTime(Integer value) {
        this.syncBatchTime = value;
    }

    /**
     * Gets the value of the performAutomaticMaintenance property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isPerformAutomaticMaintenance() {
        return performAutomaticMaintenance;
    }

    /**
     * Sets the value of the performAutomaticMaintenance property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setPerformAutomaticMaintenance(Boolean value) {
        this.performAutomaticMaintenance = value;
    }

    /**
     * Gets the value of the clientMergeEngineClassname property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getClientMergeEngineClassname() {
        return clientMergeEngineClassname;
    }

    /**
     * Sets the value of the clientMergeEngineClassname property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setClientMergeEngineClassname(String value) {
        this.clientMergeEngineClassname = value;
    }

    /**
     * Gets the value of the enableCaching property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isEnableCaching() {
        return enableCaching;
    }

    /**
     * Sets the value of the enableCaching property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setEnableCaching(Boolean value) {
        this.enableCaching = value;
    }

    /**
     * Gets the value of the cacheOnReload property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isCacheOnReload() {
        return cacheOnReload;
    }

    /**
     * Sets the value of the cacheOnReload property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setCacheOnReload(Boolean value) {
        this.cacheOnReload = value;
    }

    /**
     * Gets the value of the priority property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setPriority(Integer value) {
        this.priority = value;
    }

    /**
     * Gets the value of the enableMulticast property, false when not set.
     *
     */
    public boolean isEnableMulticast() {
    	// Unlike the other getters, this one maps absent to false, so a caller cannot tell an
    	// unset value from an explicit false. The field stays null, so the attribute is still
    	// omitted on output.
    	if (enableMulticast == null) 
    		return false;
        return enableMulticast;
    }

    /**
     * Sets the value of the enableMulticast property.
     *
     */
    public void setEnableMulticast(Boolean value) {
        // Accepts null, which restores the unset state that reads back as false.
        this.enableMulticast = value;
    }

    /**
     * Gets the value of the multiFileEventsPerSpindle property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getMultiFileEventsPerSpindle() {
        return multiFileEventsPerSpindle;
    }

    /**
     * Sets the value of the multiFileEventsPerSpindle property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setMultiFileEventsPerSpindle(Integer value) {
        this.multiFileEventsPerSpindle = value;
    }

    /**
     * Gets the value of the stampDictionary property.
     * 
     */
    public Integer getStampDictionary() {
        return stampDictionary;
    }

    /**
     * Sets the value of the stampDictionary property.
     * 
     */
    public void setStampDictionary(Integer value) {
        this.stampDictionary = value;
    }

    /**
     * Gets the value of the fanoutArchiveTarget property.
     *
     */
    public String getFanoutArchiveTarget() {
        return fanoutArchiveTarget;
    }

    /**
     * Sets the value of the fanoutArchiveTarget property.
     *
     */
    public void setFanoutArchiveTarget(String value) {
        this.fanoutArchiveTarget = value;
    }

    /**
     * Gets the value of the enableReadBuffering property.
     *
     */
    public Boolean isEnableReadBuffering() {
        return enableReadBuffering;
    }

    /**
     * Sets the value of the enableReadBuffering property.
     *
     */
    public void setEnableReadBuffering(Boolean value) {
        this.enableReadBuffering = value;
    }

    /**
     * Gets the value of the readBufferSize property.
     *
     */
    public Long getReadBufferSize() {
        return readBufferSize;
    }

    /**
     * Sets the value of the readBufferSize property.
     *
     */
    public void setReadBufferSize(Long value) {
        this.readBufferSize = value;
    }
}
