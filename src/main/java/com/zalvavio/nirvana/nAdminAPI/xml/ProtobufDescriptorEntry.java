package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A protobuf descriptor set of a channel or queue, Base64 encoded.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ProtobufDescriptorEntry")
public class ProtobufDescriptorEntry {

    @XmlAttribute(name = "descriptorName", required = true)
    protected String descriptorName;
    @XmlAttribute(name = "data")
    protected String data;

    /**
     * Gets the value of the descriptorName property; null when absent.
     */
    public String getDescriptorName() {
        return descriptorName;
    }

    /**
     * Sets the value of the descriptorName property.
     */
    public void setDescriptorName(String value) {
        this.descriptorName = value;
    }

    /**
     * Gets the value of the data property; null when absent.
     */
    public String getData() {
        return data;
    }

    /**
     * Sets the value of the data property.
     */
    public void setData(String value) {
        this.data = value;
    }

}
