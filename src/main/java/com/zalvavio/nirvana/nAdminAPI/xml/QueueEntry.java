package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A queue: attributes, store properties, protobuf descriptors and ACL.
 * Child elements are written in the order of propOrder; attributes and elements left null are omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "channelAttributesEntry",
    "storePropertiesEntry",
    "protobufDescriptorsEntries",
    "queuePermissionSet"
})
@XmlRootElement(name = "QueueEntry")
public class QueueEntry {

    @XmlElement(name = "ChannelAttributesEntry")
    protected ChannelAttributesEntry channelAttributesEntry;
    @XmlElement(name = "StorePropertiesEntry")
    protected StorePropertiesEntry storePropertiesEntry;
    @XmlElement(name = "ProtobufDescriptorEntry")
    protected List<ProtobufDescriptorEntry> protobufDescriptorsEntries;
    @XmlElement(name = "QueuePermissionSet")
    protected QueuePermissionSet queuePermissionSet;

    /**
     * Gets the value of the channelAttributesEntry property; null when absent.
     */
    public ChannelAttributesEntry getChannelAttributesEntry() {
        return channelAttributesEntry;
    }

    /**
     * Sets the value of the channelAttributesEntry property.
     */
    public void setChannelAttributesEntry(ChannelAttributesEntry value) {
        this.channelAttributesEntry = value;
    }

    /**
     * Gets the value of the storePropertiesEntry property; null when absent.
     */
    public StorePropertiesEntry getStorePropertiesEntry() {
        return storePropertiesEntry;
    }

    /**
     * Sets the value of the storePropertiesEntry property.
     */
    public void setStorePropertiesEntry(StorePropertiesEntry value) {
        this.storePropertiesEntry = value;
    }

    /**
     * Gets the value of the protobufDescriptorsEntries property; null when absent.
     */
    public List<ProtobufDescriptorEntry> getProtobufDescriptorsEntries() {
        return protobufDescriptorsEntries;
    }

    /**
     * Sets the value of the protobufDescriptorsEntries property.
     */
    public void setProtobufDescriptorsEntries(List<ProtobufDescriptorEntry> value) {
        this.protobufDescriptorsEntries = value;
    }

    /**
     * Gets the value of the queuePermissionSet property; null when absent.
     */
    public QueuePermissionSet getQueuePermissionSet() {
        return queuePermissionSet;
    }

    /**
     * Sets the value of the queuePermissionSet property.
     */
    public void setQueuePermissionSet(QueuePermissionSet value) {
        this.queuePermissionSet = value;
    }

}
