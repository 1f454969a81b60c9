/*
 * Base for Swing dialogs that create, edit or copy a leaf node on a realm, with the mode chosen by
 * which constructor runs. Subclasses call the setup helpers to fill their widgets from the
 * existing node (or with defaults when creating), then the retrieve helpers to copy the user's
 * choices into myAttrib. The subclass must assign myAttrib and props before the helpers that write
 * to them run. findRemoteRealmNode should run before retrieveDeadEventsStore, because that lookup
 * uses whichever realm remote then holds.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.base.nClientDefaultStoreValues;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public abstract class BaseLeafNodeEditDialog extends nBaseDialog
{
    protected static final String MODIFIED = "MODIFIED";
    protected static final String CHANNEL_ATTRIBUTES = "CHANNEL_ATTRIBUTES";
    protected static final String REALM = "REALM";
    protected static final String DEAD_EVENT_STORE = "DEAD_EVENT_STORE";
    /**
     * Realm picked in the combo box when it differs from myRealm; while null,
     * retrieveDeadEventsStore searches myRealm instead.
     */
    protected nRealmNode remote;
    /**
     * Set only by setupRealmComboBox, and findRemoteRealmNode does nothing until it is true.
     */
    protected boolean showRealm;
    /**
     * Assigned only by the edit/copy constructor, and both realm helpers iterate it, so they need
     * that constructor.
     */
    protected ArrayList<nNode> realms;
    protected final nRealmNode myRealm;
    /**
     * Null when creating; the setup helpers check for that, but setupOriginalAttributes and
     * createAttributes dereference it directly and so need edit/copy mode.
     */
    protected nLeafNode myChannel;
    protected boolean copy;
    /**
     * Target of retrieveProtobufDescriptors and retrieveDeadEventsStore; it is not assigned in
     * this class.
     */
    protected nChannelAttributes myAttrib;
    protected nChannelAttributes originalAttributes;
    protected nChannelAttributes newAttributes;
    protected String deadEventStoreOrig;
    /**
     * Starts true and is cleared only by the edit/copy constructor.
     */
    protected boolean create = true;
    protected boolean modified = true;

    protected boolean wasCancelled;
    protected String relativePath;
    protected boolean isClusterWide;
    protected Frame myFrame;
    protected nStoreProperties props;

    public BaseLeafNodeEditDialog(Frame mainFrame, nRealmNode selectedRealm)
    {
        super(mainFrame, selectedRealm.getName());
        myFrame = mainFrame;
        myRealm = selectedRealm;
        // A dialog opened on the realm alone creates a cluster-wide node, while the relative-path
        // constructor sets this false.
        isClusterWide = true;
        setResizable(false);
        // The window's close control alone does not hide the dialog; CancelClicked is the path
        // here that hides it and records the cancel.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
    
    
    public BaseLeafNodeEditDialog(Frame mainFrame, final nRealmNode selectedRealm, String relativePath)
    {
        super(mainFrame, selectedRealm.getName());
        // myFrame is left null by this constructor.
        myRealm = selectedRealm;
        isClusterWide = false;
        this.relativePath = relativePath;
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);	
    }
    
    
    public BaseLeafNodeEditDialog(Frame mainFrame, final nRealmNode selectedRealm, final nLeafNode channel, boolean copy, ArrayList<nNode> realms)
    {
        super(mainFrame, selectedRealm.getName());
        this.realms = realms;
        myRealm = selectedRealm;
        myChannel = channel;
        this.copy = copy;
        // Edit and copy keep the existing node's cluster-wide setting instead of choosing one.
        isClusterWide = myChannel.getAttributes().isClusterWide();
        create=false;
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);	
    }
	

	/**
	 * Hides and disposes the dialog, and sets the flag that callers read afterwards through
	 * wasCancelled().
	 */
	public void CancelClicked() 
	{
		setVisible(false);
		wasCancelled = true;
		dispose();
	}


	public boolean wasCancelled() 
	{
		return wasCancelled;
	}	

    /**
     * Lists myRealm first, then every other realm name once in order, deduplicated by name: with
     * myRealm "r1" and realms [r1, r2, r2] the items are r1, r2. myRealm ends up selected.
     */
    protected void setupRealmComboBox(JComboBox cbRealm)
    {
        ArrayList<String> loggedInRealms = new ArrayList<String>();
        cbRealm.addItem(myRealm.getName());
        loggedInRealms.add(myRealm.getName());
        for(int i=0; i<realms.size(); i++)
        {
            nNode snode = realms.get(i);
            if(!loggedInRealms.contains(snode.getName()))
            {
                loggedInRealms.add(snode.getName());
                cbRealm.addItem(snode.getName());
            }
        }
        cbRealm.setSelectedItem(myRealm.getName());
        showRealm = true;
    }
    
    
    /**
     * Only types enabled by the nRuntime flags are offered. For a non-editable combo box Swing
     * ignores a selection that is not in the list, so a disabled type or an unknown existing type
     * leaves the default selection.
     */
    protected void setupChannelTypeComboBox(JComboBox cbChannelType) 
    {
        if (nRuntime.sSupportReliableChannels)
        {
            cbChannelType.addItem("Reliable");
        }

        if (nRuntime.sSupportPersistantChannels)
        {
            cbChannelType.addItem("Persistent");
        }

        if (nRuntime.sSupportMixedChannels)
        {
            cbChannelType.addItem("Mixed");
        }
        
        if(myChannel!=null)
        {
            if (myChannel.getAttributes().getType()==nChannelAttributes.RELIABLE_TYPE)
                cbChannelType.setSelectedItem("Reliable");
            else
                if (myChannel.getAttributes().getType()==nChannelAttributes.PERSISTENT_TYPE)
                    cbChannelType.setSelectedItem("Persistent");
                else
                    if (myChannel.getAttributes().getType()==nChannelAttributes.MIXED_TYPE)
                        cbChannelType.setSelectedItem("Mixed");
        }
        else
        {
            cbChannelType.setSelectedItem("Mixed");
        }
    }
    
    
    protected void setupDeadEventStoreField(JTextField tfDeadEventHandler)
    {
        // The field keeps its text when there is no channel or the channel has no dead event
        // store.
        if(myChannel != null)
        {
            nLeafNode dd  = myChannel.findDeadEventStore();
            if(dd!=null)
                tfDeadEventHandler.setText(dd.getAbsolutePath());
        }           
    }


    /**
     * Maps a combo label back to a type constant; any unrecognised label, such as "", falls back
     * to PERSISTENT_TYPE.
     */
    protected int getChannelType(String selectedItem) 
    {
        int type;
        if (selectedItem.equals("Reliable"))
            type = nChannelAttributes.RELIABLE_TYPE;
        else
            if (selectedItem.equals("Persistent"))
                type = nChannelAttributes.PERSISTENT_TYPE;
            else if (selectedItem.equals("Mixed"))
                type = nChannelAttributes.MIXED_TYPE;
            else
                type = nChannelAttributes.PERSISTENT_TYPE;
        return type;
    }


    /**
     * A name starting with a slash loses that slash, so "/a/b" becomes "a/b"; an
     * empty name gives "".
     */
    protected String getDeadEventStore(String name) 
    {
        String deadEventHandler = "";
        if(name.length()>0)
        {
            deadEventHandler = name;
            if (deadEventHandler.startsWith("/"))
                deadEventHandler = deadEventHandler.substring(1);
        }
        return deadEventHandler;
    }


    /**
     * Snapshots the existing channel's attributes. With no descriptors, a one-element array
     * holding "" is stored, the same shape getProtobufDescriptorNames returns when nothing is
     * chosen.
     */
    protected void setupOriginalAttributes(JButton selectProtoButton) throws nIllegalArgumentException
    {
        originalAttributes = createAttributes();
        
        if (myChannel.getAttributes().getProtobufDescriptorNames() != null)
        {
            // The button shows only the first descriptor name.
            selectProtoButton.setText(myChannel.getAttributes().getProtobufDescriptorNames()[0]);
            originalAttributes.setProtobufDescriptorNames(myChannel.getAttributes().getProtobufDescriptorNames());
            originalAttributes.setProtobufDescriptorSets(myChannel.getAttributes().getProtobufDescriptorSets());
        }
        else
        {
            String[] n = new String[1];
            n[0] = "";
            originalAttributes.setProtobufDescriptorNames(n);
        }
    }
    
    
    protected void setupNewAttributes() throws nIllegalArgumentException
    {
        newAttributes = createAttributes();
    }


    /**
     * A null label or one containing "Set" gives [""], meaning no descriptor; any other label
     * becomes the single name.
     */
    protected String[] getProtobufDescriptorNames(String displayName) 
    {
        String[] newNames = new String[1];
        if (displayName == null || displayName.contains("Set"))
            newNames[0] = "";
        else
        newNames[0] = displayName;
        return newNames;
    }


    /**
     * A missing or blank EVENTSPERSPINDLE gives 0 and " 5 " gives 5. Non-numeric text such as
     * "abc" throws NumberFormatException, which is swallowed, leaving props unchanged.
     */
    protected void setEventsPerSpindleFromStorePropertiesResults(Hashtable results) throws nIllegalArgumentException  
    {
        String eventsPerSpindle = (String) results.get("EVENTSPERSPINDLE");
        try
        {
        int spindle = eventsPerSpindle != null && !eventsPerSpindle.trim().isEmpty() ? Integer.parseInt(eventsPerSpindle.trim()) : 0;
            props.setMultiFileEventsPerSpindle(spindle);
        }
        catch(NumberFormatException e)
        {
        }
    }


    /**
     * Same parsing as the spindle helper, but a missing or blank PRIORITY gives 1.
     */
    protected void setPriorityFromStorePropertiesResults(Hashtable results) throws nIllegalArgumentException  
    {
        String priority = (String) results.get("PRIORITY");
        try
        {
        int storePriority = priority != null && !priority.trim().isEmpty() ? Integer.parseInt(priority.trim()) : 1;
            props.setPriority(storePriority);
        }
        catch(NumberFormatException e)
        {
            
        }
    }


    /**
     * Writes a fixed set of defaults into props, which must already be assigned. The spindle count
     * comes from the client-side default constant.
     */
    protected void setupDefaultStoreProperties() 
    {
        props.setEnableCaching(true);
        props.setCacheOnReload(true);
        props.setHonorCapacityWhenFull(true);
        props.setPerformAutomaticMaintenance(true);
        props.enableMulticast(false);
        props.setStampDictionary(nChannelAttributes.DICTIONARY_STAMPING_DEFAULT);
        props.setEnableReadBuffering(true);
        props.setReadBufferSize(10240L);
        props.setSyncOnEachWrite(false);
        props.setMultiFileEventsPerSpindle(nClientDefaultStoreValues.CLIENT_EVENTS_PER_SPINDLE);
    }


    protected void findRemoteRealmNode(JComboBox cbRealm) 
    {
        // remote is not reset here, so if the user selects myRealm again it keeps any earlier
        // value. The first realm whose name matches wins, and it is cast to nRealmNode.
        if (showRealm && !cbRealm.getSelectedItem().equals(myRealm.getName()))
        {
            for (final nNode snode : realms)
            {
                if (snode.getName().equals(cbRealm.getSelectedItem()))
                {
                    remote = (nRealmNode) snode;
                    break;
                }
            }
        }
    }


    /**
     * A chosen file is read whole and stored as a single descriptor set named after the file. Read
     * errors are shown in an error dialog instead of being thrown.
     */
    protected void retrieveProtobufDescriptors(JFileChooser fchooser, JButton selectProtoButton) throws nIllegalArgumentException
    {
        if ((fchooser != null) && (fchooser.getSelectedFile() != null))
        {
            try
            {
                byte[] buff = fFile.readAllBytes(fchooser.getSelectedFile());
                
                byte[][] protoSets = new byte[1][buff.length];
                
                protoSets[0] = buff;
                
                myAttrib.setProtobufDescriptorNames(new String[] { fchooser.getSelectedFile().getName() });
                
                myAttrib.setProtobufDescriptorSets(protoSets);
            }
            catch (Exception ex)
            {
                this.displayErrorMessage("Could not add protobuf descriptors: " + ex.getMessage());
            }
        }
        else if(myChannel!=null && myChannel.getAttributes().getProtobufDescriptorNames() !=null &&  selectProtoButton.getText().equals(myChannel.getAttributes().getProtobufDescriptorNames()[0]))
        {
            myAttrib.setProtobufDescriptorSets(myChannel.getAttributes().getProtobufDescriptorSets());
            myAttrib.setProtobufDescriptorNames(myChannel.getAttributes().getProtobufDescriptorNames());
        }
        
    }


    protected void retrieveDeadEventsStore(JTextField tfDeadEventHandler) throws nIllegalArgumentException, nSessionNotConnectedException, nUnknownRemoteRealmException,
            nSessionPausedException, nUnexpectedResponseException, nSecurityException, nRequestTimedOutException, nChannelNotFoundException, nIllegalChannelMode 
    {
        // An empty field leaves the dead event handler unset.
        if(tfDeadEventHandler.getText().length()>0)
        {
            nChannelAttributes deadStoreAttrib = new nChannelAttributes();		    	
            deadStoreAttrib.setName(tfDeadEventHandler.getText());
            
            nAbstractChannel dd = null;
            // The lookup runs on the remote realm when one was selected, otherwise on this
            // dialog's realm.
            nRealmNode newRealm = myRealm;
            if (remote != null)
            {
                newRealm = remote;
            }
            try
            {
                dd = newRealm.getSession().findChannel(deadStoreAttrib);
            }
            catch (nIllegalChannelMode|nChannelNotFoundException e)
            {
                dd = newRealm.getSession().findQueue(deadStoreAttrib);
            }
            if(dd != null)
                myAttrib.setDeadEventHandler(dd);
        }
    }


    protected void displayErrorMessage(String message) 
    {
        // Modal error box whose title is supplied by the subclass.
        JOptionPane.showMessageDialog(this, message, getErrorDialogTitle(), JOptionPane.ERROR_MESSAGE);
    }


    protected abstract String getErrorDialogTitle();


    /**
     * Copies name, max events, TTL, type, unique id, engine flags and properties from the existing
     * channel, but takes the realm from myRealm; requires myChannel to be non-null.
     */
    private nChannelAttributes createAttributes() throws nIllegalArgumentException
    {
        nChannelAttributes attributes = new nChannelAttributes(myChannel.getAttributes().getName(), myChannel.getAttributes().getMaxEvents(), myChannel.getAttributes().getTTL(),
                myChannel.getAttributes().getType(), myRealm.getRealm());
        attributes.setUniqueId(myChannel.getAttributes().getUniqueId());
        attributes.useJMSEngine(myChannel.getAttributes().isJMSEngine());
        attributes.useMergeEngine(myChannel.getAttributes().isMergeEngine());
        attributes.getProperties().copy(myChannel.getAttributes().getProperties());
        return attributes;
    }
}
