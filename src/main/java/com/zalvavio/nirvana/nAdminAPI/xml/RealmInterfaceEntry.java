package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The settings every socket or HTTP interface has.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmInterfaceEntry")
public class RealmInterfaceEntry {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "adapter", required = true)
    protected String adapter;
    @XmlAttribute(name = "port", required = true)
    protected int port;
    @XmlAttribute(name = "alias")
    protected String alias;
    @XmlAttribute(name = "acceptThreads")
    protected int acceptThreads;
    @XmlAttribute(name = "selectThreads")
    protected int selectThreads;
    @XmlAttribute(name = "authtime")
    protected long authtime;
    @XmlAttribute(name = "backlog")
    protected int backlog;
    @XmlAttribute(name = "receivebuffersize")
    protected long receivebuffersize;
    @XmlAttribute(name = "sendbuffersize")
    protected long sendbuffersize;
    @XmlAttribute(name = "advertise")
    protected boolean advertise;
    @XmlAttribute(name = "autostart")
    protected boolean autostart;
    @XmlAttribute(name = "enableNIO")
    protected boolean enableNIO;
    @XmlAttribute(name = "allowforinterrealm")
    protected boolean allowforinterrealm;
    @XmlAttribute(name = "allowclientconnections")
    protected boolean allowclientconnections;

    /**
     * Gets the value of the name property; null when absent.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the adapter property; null when absent.
     */
    public String getAdapter() {
        return adapter;
    }

    /**
     * Sets the value of the adapter property.
     */
    public void setAdapter(String value) {
        this.adapter = value;
    }

    /**
     * Gets the value of the port property.
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     */
    public void setPort(int value) {
        this.port = value;
    }

    /**
     * Gets the value of the alias property; null when absent.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Sets the value of the alias property.
     */
    public void setAlias(String value) {
        this.alias = value;
    }

    /**
     * Gets the value of the acceptThreads property.
     */
    public int getAcceptThreads() {
        return acceptThreads;
    }

    /**
     * Sets the value of the acceptThreads property.
     */
    public void setAcceptThreads(int value) {
        this.acceptThreads = value;
    }

    /**
     * Gets the value of the selectThreads property.
     */
    public int getSelectThreads() {
        return selectThreads;
    }

    /**
     * Sets the value of the selectThreads property.
     */
    public void setSelectThreads(int value) {
        this.selectThreads = value;
    }

    /**
     * Gets the value of the authtime property.
     */
    public long getAuthtime() {
        return authtime;
    }

    /**
     * Sets the value of the authtime property.
     */
    public void setAuthtime(long value) {
        this.authtime = value;
    }

    /**
     * Gets the value of the backlog property.
     */
    public int getBacklog() {
        return backlog;
    }

    /**
     * Sets the value of the backlog property.
     */
    public void setBacklog(int value) {
        this.backlog = value;
    }

    /**
     * Gets the value of the receivebuffersize property.
     */
    public long getReceivebuffersize() {
        return receivebuffersize;
    }

    /**
     * Sets the value of the receivebuffersize property.
     */
    public void setReceivebuffersize(long value) {
        this.receivebuffersize = value;
    }

    /**
     * Gets the value of the sendbuffersize property.
     */
    public long getSendbuffersize() {
        return sendbuffersize;
    }

    /**
     * Sets the value of the sendbuffersize property.
     */
    public void setSendbuffersize(long value) {
        this.sendbuffersize = value;
    }

    /**
     * Gets the value of the advertise property.
     */
    public boolean isAdvertise() {
        return advertise;
    }

    /**
     * Sets the value of the advertise property.
     */
    public void setAdvertise(boolean value) {
        this.advertise = value;
    }

    /**
     * Gets the value of the autostart property.
     */
    public boolean isAutostart() {
        return autostart;
    }

    /**
     * Sets the value of the autostart property.
     */
    public void setAutostart(boolean value) {
        this.autostart = value;
    }

    /**
     * Gets the value of the enableNIO property.
     */
    public boolean isEnableNIO() {
        return enableNIO;
    }

    /**
     * Sets the value of the enableNIO property.
     */
    public void setEnableNIO(boolean value) {
        this.enableNIO = value;
    }

    /**
     * Gets the value of the allowforinterrealm property.
     */
    public boolean isAllowforinterrealm() {
        return allowforinterrealm;
    }

    /**
     * Sets the value of the allowforinterrealm property.
     */
    public void setAllowforinterrealm(boolean value) {
        this.allowforinterrealm = value;
    }

    /**
     * Gets the value of the allowclientconnections property.
     */
    public boolean isAllowclientconnections() {
        return allowclientconnections;
    }

    /**
     * Sets the value of the allowclientconnections property.
     */
    public void setAllowclientconnections(boolean value) {
        this.allowclientconnections = value;
    }

}
