package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A realm ACL entry for a security group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmGroupACLEntry")
public class RealmGroupACLEntry {

    @XmlAttribute(name = "groupname", required = true)
    protected String groupname;
    @XmlAttribute(name = "connectToRealm")
    protected boolean connectToRealm;
    @XmlAttribute(name = "changeRealmConfig")
    protected boolean changeRealmConfig;
    @XmlAttribute(name = "addremoveChannels")
    protected boolean addremoveChannels;
    @XmlAttribute(name = "addremoveJoins")
    protected boolean addremoveJoins;
    @XmlAttribute(name = "overrideConnectionCount")
    protected boolean overrideConnectionCount;
    @XmlAttribute(name = "addremoveRealms")
    protected boolean addremoveRealms;
    @XmlAttribute(name = "fullControl")
    protected boolean fullControl;
    @XmlAttribute(name = "listACLEntries")
    protected boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries")
    protected boolean modifyACLEntries;
    @XmlAttribute(name = "useAdminAPI")
    protected boolean useAdminAPI;
    @XmlAttribute(name = "createP2PService")
    protected Boolean createP2PService;
    @XmlAttribute(name = "manageDatagroups")
    protected Boolean manageDatagroups;
    @XmlAttribute(name = "publishDatagroups")
    protected Boolean publishDatagroups;
    @XmlAttribute(name = "ownDatagroups")
    protected Boolean ownDatagroups;

    /**
     * Gets the value of the groupname property; null when absent.
     */
    public String getGroupname() {
        return groupname;
    }

    /**
     * Sets the value of the groupname property.
     */
    public void setGroupname(String value) {
        this.groupname = value;
    }

    /**
     * Gets the value of the connectToRealm property.
     */
    public boolean isConnectToRealm() {
        return connectToRealm;
    }

    /**
     * Sets the value of the connectToRealm property.
     */
    public void setConnectToRealm(boolean value) {
        this.connectToRealm = value;
    }

    /**
     * Gets the value of the changeRealmConfig property.
     */
    public boolean isChangeRealmConfig() {
        return changeRealmConfig;
    }

    /**
     * Sets the value of the changeRealmConfig property.
     */
    public void setChangeRealmConfig(boolean value) {
        this.changeRealmConfig = value;
    }

    /**
     * Gets the value of the addremoveChannels property.
     */
    public boolean isAddremoveChannels() {
        return addremoveChannels;
    }

    /**
     * Sets the value of the addremoveChannels property.
     */
    public void setAddremoveChannels(boolean value) {
        this.addremoveChannels = value;
    }

    /**
     * Gets the value of the addremoveJoins property.
     */
    public boolean isAddremoveJoins() {
        return addremoveJoins;
    }

    /**
     * Sets the value of the addremoveJoins property.
     */
    public void setAddremoveJoins(boolean value) {
        this.addremoveJoins = value;
    }

    /**
     * Gets the value of the overrideConnectionCount property.
     */
    public boolean isOverrideConnectionCount() {
        return overrideConnectionCount;
    }

    /**
     * Sets the value of the overrideConnectionCount property.
     */
    public void setOverrideConnectionCount(boolean value) {
        this.overrideConnectionCount = value;
    }

    /**
     * Gets the value of the addremoveRealms property.
     */
    public boolean isAddremoveRealms() {
        return addremoveRealms;
    }

    /**
     * Sets the value of the addremoveRealms property.
     */
    public void setAddremoveRealms(boolean value) {
        this.addremoveRealms = value;
    }

    /**
     * Gets the value of the fullControl property.
     */
    public boolean isFullControl() {
        return fullControl;
    }

    /**
     * Sets the value of the fullControl property.
     */
    public void setFullControl(boolean value) {
        this.fullControl = value;
    }

    /**
     * Gets the value of the listACLEntries property.
     */
    public boolean isListACLEntries() {
        return listACLEntries;
    }

    /**
     * Sets the value of the listACLEntries property.
     */
    public void setListACLEntries(boolean value) {
        this.listACLEntries = value;
    }

    /**
     * Gets the value of the modifyACLEntries property.
     */
    public boolean isModifyACLEntries() {
        return modifyACLEntries;
    }

    /**
     * Sets the value of the modifyACLEntries property.
     */
    public void setModifyACLEntries(boolean value) {
        this.modifyACLEntries = value;
    }

    /**
     * Gets the value of the useAdminAPI property.
     */
    public boolean isUseAdminAPI() {
        return useAdminAPI;
    }

    /**
     * Sets the value of the useAdminAPI property.
     */
    public void setUseAdminAPI(boolean value) {
        this.useAdminAPI = value;
    }

    /**
     * Gets the value of the createP2PService property; null when absent.
     */
    public Boolean isCreateP2PService() {
        return createP2PService;
    }

    /**
     * Sets the value of the createP2PService property.
     */
    public void setCreateP2PService(Boolean value) {
        this.createP2PService = value;
    }

    /**
     * Gets the value of the manageDatagroups property; null when absent.
     */
    public Boolean isManageDatagroups() {
        return manageDatagroups;
    }

    /**
     * Sets the value of the manageDatagroups property.
     */
    public void setManageDatagroups(Boolean value) {
        this.manageDatagroups = value;
    }

    /**
     * Gets the value of the publishDatagroups property; null when absent.
     */
    public Boolean isPublishDatagroups() {
        return publishDatagroups;
    }

    /**
     * Sets the value of the publishDatagroups property.
     */
    public void setPublishDatagroups(Boolean value) {
        this.publishDatagroups = value;
    }

    /**
     * Gets the value of the ownDatagroups property; null when absent.
     */
    public Boolean isOwnDatagroups() {
        return ownDatagroups;
    }

    /**
     * Sets the value of the ownDatagroups property.
     */
    public void setOwnDatagroups(Boolean value) {
        this.ownDatagroups = value;
    }

}
