package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A scheduler: its source (Base64), subject and cluster flag.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Scheduler")
public class Scheduler {

    @XmlAttribute(name = "source")
    protected String source;
    @XmlAttribute(name = "subject")
    protected String subject;
    @XmlAttribute(name = "clusterWide")
    protected boolean clusterWide;

    /**
     * Gets the value of the source property; null when absent.
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     */
    public void setSource(String value) {
        this.source = value;
    }

    /**
     * Gets the value of the subject property; null when absent.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the value of the subject property.
     */
    public void setSubject(String value) {
        this.subject = value;
    }

    /**
     * Gets the value of the clusterWide property.
     */
    public boolean isClusterWide() {
        return clusterWide;
    }

    /**
     * Sets the value of the clusterWide property.
     */
    public void setClusterWide(boolean value) {
        this.clusterWide = value;
    }

}
