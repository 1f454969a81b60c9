package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}ChannelAttributesEntry" minOccurs="0"/>
 *         &lt;element ref="{}StorePropertiesEntry" minOccurs="0"/>
 *         &lt;element ref="{}ProtobufDescriptorEntry" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}ChannelPermissionSet" minOccurs="0"/>
 *         &lt;element ref="{}ChannelKeySet" minOccurs="0"/>
 *         &lt;element ref="{}ChannelJoinSet" minOccurs="0"/>
 *         &lt;element ref="{}DurableSet" minOccurs="0"/>
 *         &lt;element ref="{}EventsSet" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "channelAttributesEntry",
    "storePropertiesEntry",
    "protobufDescriptorsEntries",
    "channelPermissionSet",
    "channelKeySet",
    "channelJoinSet",
    "durableSet",
    "eventsSet"
})
@XmlRootElement(name = "ChannelEntry")
public class ChannelEntry {

    // Every child element is optional in the schema, so any getter here may return null. The
    // propOrder strings must match these field names exactly. Renaming a field without updating
    // propOrder breaks the JAXB context.
    @XmlElement(name = "ChannelAttributesEntry")
    protected ChannelAttributesEntry channelAttributesEntry;
    @XmlElement(name = "StorePropertiesEntry")
    protected StorePropertiesEntry storePropertiesEntry;
    // Unlike the lazily created lists in other entries, this list has no default. It may be null
    // when no ProtobufDescriptorEntry elements were present, so callers must check it before
    // iterating.
    @XmlElement(name = "ProtobufDescriptorEntry")
    protected List<ProtobufDescriptorEntry> protobufDescriptorsEntries;
    @XmlElement(name = "ChannelPermissionSet")
    protected ChannelPermissionSet channelPermissionSet;
    @XmlElement(name = "ChannelKeySet")
    protected ChannelKeySet channelKeySet;
    @XmlElement(name = "ChannelJoinSet")
    protected ChannelJoinSet channelJoinSet;
    @XmlElement(name = "DurableSet")
    protected DurableSet durableSet;
    @XmlElement(name = "EventsSet")
    protected EventsSet eventsSet;

    /**
     * Gets the value of the channelAttributesEntry property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelAttributesEntry }
     *     
     */
    public ChannelAttributesEntry getChannelAttributesEntry() {
        // Returns null when the document had no ChannelAttributesEntry element.
        return channelAttributesEntry;
    }

    /**
     * Sets the value of the channelAttributesEntry property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelAttributesEntry }
     *     
     */
    public void setChannelAttributesEntry(ChannelAttributesEntry value) {
        this.channelAttributesEntry = value;
    }

    /**
     * Gets the value of the storePropertiesEntry property.
     * 
     * @return
     *     possible object is
     *     {@link StorePropertiesEntry }
     *     
     */
    public StorePropertiesEntry getStorePropertiesEntry() {
        return storePropertiesEntry;
    }

    /**
     * Sets the value of the storePropertiesEntry property.
     * 
     * @param value
     *     allowed object is
     *     {@link StorePropertiesEntry }
     *     
     */
    public void setStorePropertiesEntry(StorePropertiesEntry value) {
        this.storePropertiesEntry = value;
    }

    /**
     * Gets the value of the channelPermissionSet property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelPermissionSet }
     *     
     */
    public ChannelPermissionSet getChannelPermissionSet() {
        return channelPermissionSet;
    }

    /**
     * Sets the value of the channelPermissionSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelPermissionSet }
     *     
     */
    public void setChannelPermissionSet(ChannelPermissionSet value) {
        this.channelPermissionSet = value;
    }

    /**
     * Gets the value of the channelKeySet property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelKeySet }
     *     
     */
    public ChannelKeySet getChannelKeySet() {
        return channelKeySet;
    }

    /**
     * Sets the value of the channelKeySet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelKeySet }
     *     
     */
    public void setChannelKeySet(ChannelKeySet value) {
        this.channelKeySet = value;
    }

    /**
     * Gets the value of the channelJoinSet property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelJoinSet }
     *     
     */
    public ChannelJoinSet getChannelJoinSet() {
        return channelJoinSet;
    }

    /**
     * Sets the value of the channelJoinSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelJoinSet }
     *     
     */
    public void setChannelJoinSet(ChannelJoinSet value) {
        this.channelJoinSet = value;
    }

    /**
     * Gets the value of the durableSet property.
     * 
     * @return
     *     possible object is
     *     {@link DurableSet }
     *     
     */
    public DurableSet getDurableSet() {
        return durableSet;
    }

    /**
     * Sets the value of the durableSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link DurableSet }
     *     
     */
    public void setDurableSet(DurableSet value) {
        this.durableSet = value;
    }

    /**
     * Gets the value of the eventsSet property.
     * 
     * @return
     *     possible object is
     *     {@link EventsSet }
     *     
     */
    public EventsSet getEventsSet() {
        return eventsSet;
    }

    /**
     * Sets the value of the eventsSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link EventsSet }
     *     
     */
    public void setEventsSet(EventsSet value) {
        this.eventsSet = value;
    }

	/**
	 * @return the protobufDescriptorsEntries
	 */
	public List<ProtobufDescriptorEntry> getProtobufDescriptorsEntries() {
		// May return null. The list returned is the one held here, so changes to it show up in the
		// next marshal.
		return protobufDescriptorsEntries;
	}

	/**
	 * @param protobufDescriptorsEntries the protobufDescriptorsEntries to set
	 */
	public void setProtobufDescriptorsEntries(
			List<ProtobufDescriptorEntry> protobufDescriptorsEntries) {
		// The caller's list is stored as given, not copied. Later changes the caller makes to it
		// therefore alter this entry's output.
		this.protobufDescriptorsEntries = protobufDescriptorsEntries;
	}

}
