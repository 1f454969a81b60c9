/*
 * Builds a Swing dialog that collects a channel's settings (name, type, TTL, capacity, engine
 * choice, publish keys, dead event store, storage properties and a protobuf descriptor) and turns
 * them into nChannelAttributes when OK is pressed. Three constructors set the mode: the first two
 * create a channel on the given realm, cluster-wide or under a folder path, and the third fills
 * the form from an existing channel for modify or copy and offers a list of target realms. Every
 * constructor calls initComponents to build the widgets before initOtherComponents and any field
 * filling, since both read and write those widgets. OkClicked validates the input, builds or
 * updates myattrib, and in create mode creates the channel itself; the caller then reads
 * wasCancelled and getResults. Key editing shares state between the key combo, the name field, the
 * depth spinner and the isEdit flag, and the combo's item listener reruns EditChannelKey on every
 * selection change, including changes made in code.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The OK and Cancel buttons route to the public OkClicked and CancelClicked. The caller learns the
 * outcome through wasCancelled and getResults.
 */
public class nChannelEdit extends nBaseDialog implements nDialogCommonActions
{
	/**
	 * Title chosen by each constructor from the mode: the cluster name for cluster-wide creation,
	 * the realm name for creation under a folder, or the channel name when modifying or copying.
	 */
	private String _title = null;
 
	// selected realm
	private nRealmNode remote = null;
	private boolean showRealm = false; //indicates whether the realm chooser will be shown
	/**
	 * Candidate target realms passed to the third constructor; OkClicked searches it by name when
	 * another realm is chosen in cbToRealm. In the create constructors it stays null and showRealm
	 * stays false, so it is not read.
	 */
	private ArrayList<nNode> realms = null;
    
	/**
	 * Realm the dialog was opened on: the default target for creation and for getResults, and the
	 * session used to look up the dead event store.
	 */
	private final nRealmNode myRealm;
	/**
	 * Existing channel when modifying or copying; null in both create constructors, which is what
	 * initOtherComponents and OkClicked test to tell the modes apart.
	 */
	private nLeafNode myChannel;
	/**
	 * True for the two create constructors. The third sets it false, so OkClicked only builds
	 * attributes for the caller, and btnStorePropsEditClicked edits the existing channel's
	 * properties instead of fresh ones.
	 */
	private boolean create=true;
	
 
	/**
	 * Attributes returned by getResults. Null until OkClicked builds it, unless
	 * btnStorePropsEditClicked already created it in create mode; in that case OkClicked updates
	 * that instance with setters so the chosen storage properties are kept.
	 */
	private nChannelAttributes myattrib = null;
	/**
	 * Set only by CancelClicked; a successful OK leaves it false.
	 */
	private boolean wasCancelled = false;
 
	/**
	 * Folder prefix from the second constructor; OkClicked joins it to the entered name with a
	 * slash, e.g. "sales" and "orders" give "sales/orders".
	 */
	private String relativePath=null;
	/**
	 * Starts true in the first constructor and false in the others. OkClicked overwrites it from
	 * the existing channel in edit mode and clears it when the chosen remote realm has no cluster.
	 */
	private boolean isClusterWide=false;
	/**
	 * True while the key editor holds an entry picked from cbChannelKeys, so SaveChannelKey
	 * removes the selected entry before adding the edited one; DeleteChannelKey and SaveChannelKey
	 * reset it.
	 */
	private boolean isEdit=false;
 
	/**
	 * Parent frame for the storage properties dialog and the file chooser. Only the first
	 * constructor stores it, so it stays null in the other two.
	 */
	private java.awt.Frame myFrame;
	/**
	 * Keys under which getResults stores its values; DEAD_EVENT_STORE is present only when the
	 * dead event store field is non-empty.
	 */
	private static final String CHANNEL_ATTRIBUTES = "CHANNEL_ATTRIBUTES";
	private static final String REALM = "REALM";
	private static final String DEAD_EVENT_STORE = "DEAD_EVENT_STORE";
	/** Creates a new instance of nChannelEdit */
	public nChannelEdit(java.awt.Frame myFrame, nRealmNode myRealm)
	{
		// Create mode for the whole cluster: isClusterWide is forced true, so the title uses the
		// realm's cluster name and OkClicked marks the new attributes cluster-wide.
		super(myFrame, myRealm.getName());
		this.myFrame = myFrame;
		this.myRealm = myRealm;
                isClusterWide = true;
 
		if (isClusterWide) {
			_title = "Add channel to cluster "+ this.myRealm.getCluster().getName() ;
		} else {
			_title = "Add channel to realm "+ this.myRealm.getName() ;
		}
		this.setTitle(_title);
		this.setName("Create Channel");
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		// initComponents must run first because initOtherComponents and the combo calls below use
		// widgets it creates. The realm combo gets only this realm, and since showRealm stays
		// false, OkClicked ignores its selection.
		initComponents();
		initOtherComponents();
		cbToRealm.addItem(this.myRealm.getName());
		cbToRealm.setSelectedItem(myRealm.getName());
	}
 
	/**
	 * Create mode under a folder of one realm: isClusterWide is false, so the title names the
	 * realm and relativePath is prefixed to the entered channel name.
	 */
	public nChannelEdit(java.awt.Frame frame, nRealmNode myRealm, String relativePath)
	{
		super(frame, myRealm.getName());
		this.myRealm = myRealm;
		isClusterWide = false;
		this.relativePath=relativePath;
		if ( isClusterWide ) {
			_title = "Add channel to cluster "+ this.myRealm.getCluster().getName() ;
		} else {
			_title = "Add channel to realm "+ this.myRealm.getName() ;
		}
		this.setTitle(_title);
  
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Same setup order as the first constructor: widgets first, then the runtime-dependent
		// parts, then the single realm entry.
		initComponents();
		initOtherComponents();
		cbToRealm.addItem(this.myRealm.getName());
		cbToRealm.setSelectedItem(myRealm.getName());
	}
 
	/**
	 * Modify or copy mode: the form is prefilled from myChannel, create is false so OkClicked
	 * creates nothing, and showRealm lets the user move the result to another realm from realms.
	 * The paste flag only changes the title.
	 */
	public nChannelEdit(java.awt.Frame frame, nRealmNode myRealm,nLeafNode myChannel, boolean paste, ArrayList<nNode> realms)
	{
		super(frame, myRealm.getName());
		this.realms = realms;
		this.myRealm = myRealm;
		this.myChannel = myChannel;
		isClusterWide = false;
		create=false;
        	if (paste) {
            		_title = "Copy channel "+this.myChannel.getName();
        	} else {
            		_title = "Modify channel "+ this.myChannel.getName() ;
        	}
        	// the gui is initialised
        	initComponents();
        	// Widgets must exist before the realm combo and the fields below are filled.
        	initOtherComponents();
 
        	// fill the combo with the realm names without duplicates,
        	// then select the current one
        	ArrayList list = new ArrayList();
        	// The current realm goes in first so it is the default selection, and a name already
        	// in list is skipped. For example, realms named A, B, A with current realm A give the
        	// items A, B.
        	cbToRealm.addItem(this.myRealm.getName());
        	list.add(this.myRealm.getName());
        	for (int i = 0; i < this.realms.size(); i++) {
        		nNode node = this.realms.get(i);
        		if(!list.contains(node.getName())){
        			list.add(node.getName());
        			cbToRealm.addItem(node.getName());
        		}
        	}
        	cbToRealm.setSelectedItem(myRealm.getName());
		showRealm = true;
 
		this.setTitle(_title);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The name is prefilled as is; relativePath is null in this mode, so OkClicked uses the
		// text unchanged as the full name.
		txtChannelName.setText(this.myChannel.getName());
		txtChannelName.setName("Channel Name");
		// Capacity and TTL are shown as numeric text, which OkClicked parses back with Integer and
		// Long.
		txtChannelCapacity.setText(this.myChannel.getAttributes().getMaxEvents() + "");
		txtChannelTTL.setText(this.myChannel.getAttributes().getTTL() + "");
		// Both engine boxes are set from the channel after initOtherComponents set the JMS box
		// from the runtime flag, so the channel's values win. setSelected fires no action event,
		// so both boxes can end up checked here, and OkClicked then keeps only the JMS engine.
		chkJMSEngine.setSelected(this.myChannel.getAttributes().isJMSEngine());
		chkMergeEngine.setSelected(this.myChannel.getAttributes().isMergeEngine());
		// Maps the stored type constant to its combo label. A label that initOtherComponents did
		// not add is not in the non-editable combo, so setSelectedItem leaves the first listed
		// type selected.
		if (this.myChannel.getAttributes().getType() == nChannelAttributes.RELIABLE_TYPE) {
			cbChannelType.setSelectedItem("Reliable");
		} else if (this.myChannel.getAttributes().getType() == nChannelAttributes.PERSISTENT_TYPE) {
			cbChannelType.setSelectedItem("Persistent");
		} else if (this.myChannel.getAttributes().getType() == nChannelAttributes.MIXED_TYPE) {
			cbChannelType.setSelectedItem("Mixed");
		} else if (this.myChannel.getAttributes().getType() == nChannelAttributes.SIMPLE_TYPE) {
			cbChannelType.setSelectedItem("Simple");
		} else if (this.myChannel.getAttributes().getType() == nChannelAttributes.TRANSIENT_TYPE) {
			cbChannelType.setSelectedItem("Transient");
		} else if (this.myChannel.getAttributes().getType() == nChannelAttributes.OFF_HEAP_TYPE) {
            		cbChannelType.setSelectedItem("OffHeap");
        	} else if (this.myChannel.getAttributes().getType() == nChannelAttributes.PAGED_TYPE) {
            		cbChannelType.setSelectedItem("Paged");
        	}
         	// The button text doubles as a marker: OkClicked keeps the channel's existing
         	// descriptors only while the text still equals the first descriptor name.
         	if (this.myChannel.getAttributes().getProtobufDescriptorNames() != null)
            		btnSelectDescriptor.setText(this.myChannel.getAttributes().getProtobufDescriptorNames()[0]);
		}
	
	/**
	 * Copies the outcome into ht: whatever myattrib holds under CHANNEL_ATTRIBUTES, and the chosen
	 * remote realm or else myRealm under REALM.
	 */
	public void getResults(Hashtable ht)
	{
		ht.put(CHANNEL_ATTRIBUTES, myattrib);
		if(remote != null){
			ht.put(REALM, remote);
		} else {
			ht.put(REALM, myRealm);
		}
		// An empty dead event store field adds no DEAD_EVENT_STORE entry, so the caller finds that
		// key absent.
		if(this.txtDeadEventStore.getText().length() > 0)
		{
			ht.put(DEAD_EVENT_STORE, this.txtDeadEventStore.getText());
		}
	}
	
	/**
	 * True only after CancelClicked has run.
	 */
	public boolean wasCancelled()
    {
	    return wasCancelled;
    }
 
    /**
     * Fills the parts of the form that depend on runtime settings and on the edited channel; it
     * relies on initComponents having built the widgets.
     */
    public void initOtherComponents()
    {
        cbChannelKeys.removeAllItems();
        // Only the channel types the runtime supports are offered, in this order. Paged is added
        // under the same flag as OffHeap.
        if (nRuntime.sSupportTransientChannels) {
            cbChannelType.addItem("Transient");
        }
        if (nRuntime.sSupportSimpleChannels) {
            cbChannelType.addItem("Simple");
        }
        if (nRuntime.sSupportReliableChannels) {
            cbChannelType.addItem("Reliable");
        }
        if (nRuntime.sSupportPersistantChannels) {
            cbChannelType.addItem("Persistent");
        }
        if (nRuntime.sSupportMixedChannels) {
            cbChannelType.addItem("Mixed");
        }
        if (nRuntime.sSupportOffHeapChannels) {
            cbChannelType.addItem("OffHeap");
        }
        if (nRuntime.sSupportOffHeapChannels) {
            cbChannelType.addItem("Paged");
        }
        
        // Adding the first key makes the combo select it, which runs EditChannelKey through the
        // item listener and fills the key editor. The disabling steps after this loop then lock
        // the editor again.
        nChannelPublishKeys[] keyss = null;
        if( myChannel!=null && myChannel.getAttributes().getPublishKeys()!=null ){
            keyss = myChannel.getAttributes().getPublishKeys();
            for (nChannelPublishKeys keys: keyss) {
                // Each entry is stored as "name:depth", for example "id:1". EditChannelKey and
                // OkClicked split it at the last colon.
                cbChannelKeys.addItem(keys.getName()+":"+keys.getDepth());
            } 
        }
         
		// The depth spinner starts at 1, the default depth for a new key.
		spChanKeyDepth.setValue(1);
		
		// Nothing to delete while the channel key list is empty
		if( keyss==null || keyss.length==0 ){
			btnDeleteKey.setEnabled(false);
		}
		// Save, depth and name stay locked until New is pressed or an entry is picked.
		btnSaveKey.setEnabled(false);
		spChanKeyDepth.setEnabled(false);
		txtChanKeyInput.setEnabled(false);
		// The default JMS engine choice comes from the runtime: checked unless enhanced admin
		// functions are on. The third constructor later overwrites it from the channel.
		chkJMSEngine.setSelected(!nRuntime.sEnhancedAdminFunction);
		if(myChannel != null)
		{
			// For an existing channel, the current dead event store is shown by its absolute path,
			// the same text OkClicked looks up again.
			nLeafNode ln = myChannel.findDeadEventStore();
			if(ln != null)
			{
				txtDeadEventStore.setText(ln.getAbsolutePath());
			}
		}
    }
 
	/**
	 * Handler for New: opens the name field and spinner but keeps Save disabled until the name is
	 * typed or the depth changes.
	 */
	private void AddChannelKey(){
		txtChanKeyInput.setEnabled(true);
		spChanKeyDepth.setEnabled(true);
		btnSaveKey.setEnabled(false);
	}
	
	/**
	 * Called from the spinner's change listener; any new depth value makes Save available.
	 */
	private void DepthChanged(){
		btnSaveKey.setEnabled(true);
	}
	
	/**
	 * Called on each key release in the name field, even one that leaves the text unchanged.
	 */
	private void KeyChanged(){
		btnSaveKey.setEnabled(true);
	}
	
	/**
	 * Runs from the combo's item listener on every selection change, including those caused by
	 * addItem, removeItemAt and setSelectedItem elsewhere in this class. With a previous
	 * selection, both a deselect and a select event arrive, and each reloads the current
	 * selection.
	 */
	private void EditChannelKey(){
		if( cbChannelKeys.getSelectedIndex()!=-1 ){
			try {
				// Marks the editor as holding an existing entry, so SaveChannelKey replaces it
				// instead of adding a copy.
				isEdit = true;
				int selectedIndex = cbChannelKeys.getSelectedIndex();
				String selectedKey = (String) cbChannelKeys.getItemAt(selectedIndex);
				int sepIndex = selectedKey.lastIndexOf(':');
				// Splits at the last colon, so "id:2" gives the name "id" and the depth "2", and a
				// colon in the key name stays in the name.
				String channelKeyValue = selectedKey.substring(0, sepIndex);
				String depthValue = 
				selectedKey.substring(sepIndex+1);
				txtChanKeyInput.setText(channelKeyValue);
				// When the value differs, setting the spinner fires its change listener, which
				// enables Save. The disable below comes after it, so Save stays off until the user
				// edits.
				spChanKeyDepth.setValue(new Integer(depthValue));
				txtChanKeyInput.setEnabled(true);
				spChanKeyDepth.setEnabled(true);
				btnSaveKey.setEnabled(false);
				// New is disabled while an existing entry is being edited; SaveChannelKey turns it
				// back on after a non-empty save.
				btnAddKey.setEnabled(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds the name and spinner depth as a "name:depth" entry, e.g. "region" and 3 give
	 * "region:3"; duplicates are not checked. When isEdit is set, the selected entry is removed
	 * first, so with an empty name the edit ends with that entry gone and nothing added.
	 */
	private void SaveChannelKey(){
		if( isEdit ){
			DeleteChannelKey();
		}
		try{
			if( txtChanKeyInput.getText()!=null && txtChanKeyInput.getText().length()!=0 ){
				String newItem=txtChanKeyInput.getText();
				// The spinner's default number model holds Integers, which is what this cast
				// expects.
				Integer newDepth=(Integer)spChanKeyDepth.getValue();
				cbChannelKeys.addItem(newItem+":"+newDepth);
				txtChanKeyInput.setText("");
				txtChanKeyInput.setEnabled(false);
				spChanKeyDepth.setEnabled(false);
				btnSaveKey.setEnabled(false);
				// When this changes the selection, the item listener runs EditChannelKey, which
				// refills the name and depth from the new entry, enables them and sets isEdit. The
				// button states set next and the isEdit reset at the end take precedence over that
				// call.
				cbChannelKeys.setSelectedItem(newItem+":"+newDepth);
				btnDeleteKey.setEnabled(true);
				btnSaveKey.setEnabled(false);
				btnAddKey.setEnabled(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Cleared even when nothing was saved, so a later Save adds unless an entry is picked
		// again first.
		isEdit = false;
	}
	
	/**
	 * Closes the dialog and records the cancel for wasCancelled. Nothing is built or created, and
	 * myattrib keeps any value btnStorePropsEditClicked gave it.
	 */
	public void CancelClicked(){
		this.dispose();
		this.setVisible(false);
		wasCancelled = true;
	}
	
	/**
	 * Validates the form, builds or updates myattrib, and in create mode creates the channel. Any
	 * validation or client error shows a message and returns with the dialog still open, so the
	 * user can correct the form and retry.
	 */
	public void OkClicked(){
		// The target realm only matters in the third constructor. If the combo names another
		// realm, remote becomes the first node in realms with that name, and with no match it
		// keeps its previous value. Choosing the dialog's own realm clears remote, so getResults
		// falls back to myRealm.
		if(showRealm && !cbToRealm.getSelectedItem().equals(myRealm.getName())){
			// a different realm was selected
			// find the appropriate realm from the list
			Iterator i = realms.iterator();
			while(i.hasNext()){
				nNode node = ((nNode)i.next());
				if(node.getName().equals(cbToRealm.getSelectedItem())){
					remote = (nRealmNode)node;
					break;
				}
			}
		} else if(showRealm){
			remote = null;
		}
		
		String name; 
		if(relativePath != null){
			name = relativePath + "/" + txtChannelName.getText();
		} else {
			name = txtChannelName.getText();
		}
		String type = (String)cbChannelType.getSelectedItem();
		String lifetime = txtChannelTTL.getText();
		// An empty TTL or capacity field leaves the value at 0.
		long channelTTL=0;
		int capacity=0;
		String stringCap = txtChannelCapacity.getText();
		
		// Rejects an empty name, also under a folder, e.g. "//" or "a/" from an empty text field.
		if (name.equals("") || name.equals("//") || txtChannelName.getText().equals("")) {
			JOptionPane.showMessageDialog(this, "Channel name can not be empty", "Channel Creation Error", JOptionPane.OK_OPTION);
			return;
		}
		
		try {
			// Parsed as a long: any value from 0 up to the long maximum passes and negatives are
			// rejected. Text that is not a whole number, such as "1.5" or "ten", lands in the
			// catch and is echoed in the message.
			if (!lifetime.equals("")) {
				Long channelTTLL = new Long(lifetime);
				if (channelTTLL <= -1) {
					JOptionPane.showMessageDialog(this, "Channel TTL must be between 0 and " + Integer.MAX_VALUE +" (exclusive)", "Channel Creation Error", JOptionPane.OK_OPTION);
					return;
				}
				channelTTL = channelTTLL.longValue();
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Channel TTL value can not be " + lifetime, "Channel Creation Error", JOptionPane.OK_OPTION);
			return;
		}
 
		try {
			// Capacity must fit an int: "500" gives 500, "-1" is rejected, and "3000000000"
			// overflows the parse and reaches the catch.
			if (!stringCap.equals("")) {
				Integer value = new Integer(stringCap);
				if (value.intValue() <= -1) {
					JOptionPane.showMessageDialog(this, "Channel Capacity must be between 0 and " + Integer.MAX_VALUE +" (exclusive)", "Channel Creation Error", JOptionPane.OK_OPTION);
					return;
				}
				capacity = value.intValue();
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Channel Capacity value can not be " + stringCap, "Channel Creation Error", JOptionPane.OK_OPTION);
			return;
		}
 
		// Turns the combo label back into its type constant; a label outside this list falls back
		// to PERSISTENT_TYPE.
		int typeValue;
		if (type.equals("Reliable")) {
			typeValue = nChannelAttributes.RELIABLE_TYPE;
		} else if (type.equals("Persistent")) {
			typeValue = nChannelAttributes.PERSISTENT_TYPE;
		}
      
       else if (type.equals("Mixed")) {
            typeValue = nChannelAttributes.MIXED_TYPE;
        }
        
        else if (type.equals("Simple")) {
            typeValue = nChannelAttributes.SIMPLE_TYPE;
        }
        
        else if (type.equals("Transient")) {
            typeValue = nChannelAttributes.TRANSIENT_TYPE;
        }
       
       else if (type.equals("OffHeap")) {
            typeValue = nChannelAttributes.OFF_HEAP_TYPE;
        }
        
        else if (type.equals("Paged")) {
            typeValue = nChannelAttributes.PAGED_TYPE;
        }
        
        else {
			typeValue = nChannelAttributes.PERSISTENT_TYPE;
		}
		try {
			// myattrib is still null here unless btnStorePropsEditClicked made it in create mode
			// or an earlier OK failed at createChannel; then only the four basic fields are
			// updated, so properties set earlier survive. For a new object in edit mode,
			// properties are copied from the existing channel's attributes, the same source
			// btnStorePropsEditClicked edits in that mode.
			if (myattrib == null) {
				myattrib = new nChannelAttributes(name, capacity, channelTTL, typeValue);
				//Copy over properties from existing channel
				nStoreProperties props = myattrib.getProperties();
				if(myChannel != null && myChannel.getAttributes() != null)
					props.copy(myChannel.getAttributes().getProperties());
			} else {
				myattrib.setName(name);
				myattrib.setMaxEvents(capacity);
				myattrib.setTTL(channelTTL);
				myattrib.setType(typeValue);
			}
			
			// Setting the clusterWide attribute based on the input
			if(myChannel!=null){
				// The existing channel's flag replaces the constructor value. Moving a
				// cluster-wide channel to a realm with no cluster turns the flag off: true with
				// remote.getCluster() returning null gives false.
				isClusterWide=myChannel.getAttributes().isClusterWide();
			}
			if(isClusterWide && remote!=null)
				isClusterWide=remote.getCluster()!=null;
			myattrib.setClusterWide(isClusterWide);
			
			// Only one engine is kept: a checked JMS box wins and forces the merge engine off,
			// even when both boxes were set from the channel.
			if (chkJMSEngine.isSelected()) {
				myattrib.useJMSEngine(chkJMSEngine.isSelected());
				myattrib.useMergeEngine(false);
			} else {
				myattrib.useMergeEngine(chkMergeEngine.isSelected());
				myattrib.useJMSEngine(false);
			}
 
			// Each combo entry becomes one publish key, in list order. With no entries,
			// setPublishKeys is not called, so the keys already on myattrib are left as they are.
			if( cbChannelKeys.getItemCount()>0 ){
              
				nChannelPublishKeys[] keys = new nChannelPublishKeys[cbChannelKeys.getItemCount()];
				for (int i = 0; i < keys.length; i++) {
					String str = (String)cbChannelKeys.getItemAt(i);
					int sepIdx = str.lastIndexOf(':');
					String keyName = str.substring(0,sepIdx);
					String keyPublish= str.substring(sepIdx+1);
					// The depth part always parses when the entry came from the spinner, which
					// holds an Integer. Splitting at the last colon keeps any colon in the key name.
					nChannelPublishKeys cKeys = new nChannelPublishKeys(keyName,Integer.parseInt(keyPublish));              
	                           keys[i] = cKeys;
				}
				myattrib.setPublishKeys(keys);
			}

			// The dead event store is looked up by name, first as a channel and, if that reports
			// an illegal mode or no such channel, as a queue. Only a non-null result is set as the
			// dead event handler.
			if(this.txtDeadEventStore.getText().length() > 0)
			{
				nAbstractChannel ls = null;
				nChannelAttributes attrib;
				try
				{				
					attrib = new nChannelAttributes();
					attrib.setName(this.txtDeadEventStore.getText());
				
					// Each lookup uses a fresh attributes object that carries only the name.
					ls = myRealm.getSession().findChannel(attrib);
				}
				catch (nIllegalChannelMode e)
				{
					attrib = new nChannelAttributes();
					attrib.setName(this.txtDeadEventStore.getText());
					
					ls = myRealm.getSession().findQueue(attrib);
				}
				catch (nChannelNotFoundException e)
				{
					attrib  = new nChannelAttributes();
					attrib.setName(this.txtDeadEventStore.getText());
					
					//Try to find it as a queue..
					ls = myRealm.getSession().findQueue(attrib);
				}
				if(ls != null)
				{
					myattrib.setDeadEventHandler(ls);
				}
			}
			// A newly chosen file wins: its bytes become the single descriptor set and its file
			// name the single descriptor name. A read failure shows a message, but OK continues
			// without a new descriptor.
			if ( protoDescriptorSlect.getSelectedFile()!= null) {
				try {
					byte[] fileArray = fFile.readAllBytes(protoDescriptorSlect.getSelectedFile());
					byte[][] result = new byte[1][fileArray.length];
					result[0] = fileArray;
					myattrib.setProtobufDescriptorNames(new String[]{protoDescriptorSlect.getSelectedFile().getName()});
					myattrib.setProtobufDescriptorSets(result);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e.getMessage(), "Channel Creation Error: could not add protobuf descriptor", JOptionPane.OK_OPTION);
				}
			} else if (myChannel!=null && myChannel.getAttributes().getProtobufDescriptorNames()!=null
					&& btnSelectDescriptor.getText().equals(myChannel.getAttributes().getProtobufDescriptorNames()[0])) {
				// With no new file, the existing descriptors are carried over only while the
				// button still shows the first existing name. After a cancelled file choice the
				// button reads "Set...", and no descriptor is set.
				myattrib.setProtobufDescriptorSets(myChannel.getAttributes().getProtobufDescriptorSets());
				myattrib.setProtobufDescriptorNames(myChannel.getAttributes().getProtobufDescriptorNames());
			}

			// In create mode the channel is created here, on remote if set, else on myRealm. A
			// client error keeps the dialog open with myattrib filled, so a retry only updates it
			// through the setters above.
			if(create) {
				if (remote != null) {
					remote.createChannel(myattrib);
				} else {
					myRealm.createChannel(myattrib);
				}
			}
		} catch (nBaseClientException ex1) {
			JOptionPane.showMessageDialog(this, ex1.getMessage(), "Channel Creation Error", JOptionPane.OK_OPTION);
			return;
		}
		this.setVisible(false);
		this.dispose();
	}
	
	/**
	 * Opens the storage properties dialog and applies its reply to an nStoreProperties object. In
	 * create mode each call starts over with fresh attributes, replacing settings from an earlier
	 * visit; name, type, TTL and capacity are filled in later by OkClicked. In edit mode it works
	 * on the properties taken from the existing channel's attributes.
	 */
	void btnStorePropsEditClicked() {
		try {
			if(create)
			{
				myattrib = new nChannelAttributes();
	            nStoreProperties props = myattrib.getProperties();
	
				// The current type label is passed along, and the reply, a Hashtable filled by the
				// dialog's getResults, is read only when the dialog was not cancelled.
				nStorePropertiesDialog dialog = new nStorePropertiesDialog(myFrame, props, true, (String) cbChannelType.getSelectedItem());
				dialog.setVisible(true);
				
				Hashtable reply = new Hashtable();
				
				if(dialog.wasCancelled == false)
				{
					dialog.getResults(reply);
					dialog.dispose();
					
					// The Boolean flags are unboxed without null checks, so a missing flag throws
					// and is reported by the catch at the end, leaving the settings applied before
					// it in place.
					Boolean CACHE = (Boolean)reply.get("CACHE");
					Boolean RELOAD = (Boolean)reply.get("RELOAD");
					Boolean CAP = (Boolean)reply.get("CAP");
					Boolean READBUF = (Boolean)reply.get("READBUF");
					Boolean MAINT = (Boolean)reply.get("MAINT");
					Boolean SYNC = (Boolean)reply.get("SYNC");
					Boolean MULTICAST = (Boolean)reply.get("MULTICAST");
					String READBUFSIZE = (String)reply.get("READBUFSIZE");
					String SYNCSIZE = (String)reply.get("SYNCSIZE");
					String SYNCTIME = (String)reply.get("SYNCTIME");
					String FANOUTARCHIVETARGET = (String)reply.get("FANOUTARCHIVETARGET");
					// STAMPDICT is read through toString, so the reply may hold it as a String or
					// as a number.
					int stampDict = Integer.parseInt(reply.get("STAMPDICT").toString());
					// A missing priority defaults to 1; a present one must be a String holding an
					// int.
					props.setPriority(Integer.valueOf((reply.get("PRIORITY") == null) ? 1 : Integer.parseInt((String)reply.get("PRIORITY"))));
					// A blank fanout archive target, e.g. "  ", is stored as null.
					if(FANOUTARCHIVETARGET.trim().length() == 0)
						FANOUTARCHIVETARGET = null;
					props.setFanoutArchiveTarget(FANOUTARCHIVETARGET);
					props.setCacheOnReload(RELOAD.booleanValue());
					props.setEnableCaching(CACHE.booleanValue());
					props.setEnableReadBuffering(READBUF.booleanValue());
					props.enableMulticast(MULTICAST.booleanValue());
					// The read buffer size is applied only when buffering ended up enabled and a
					// size was given: buffering on with "4096" sets 4096, and buffering off
					// ignores the size.
					if((props.getEnableReadBuffering()) && (READBUFSIZE != null) && (READBUFSIZE.length() > 0))
					{
						props.setReadBufferSize(Integer.parseInt(READBUFSIZE));
					}
					props.setPerformAutomaticMaintenance(MAINT.booleanValue());
					props.setHonorCapacityWhenFull(CAP.booleanValue());
					props.setSyncOnEachWrite(SYNC.booleanValue());
					// Sync batch size and time are applied only when SYNCTIME is present and not
					// "N/A": SYNCTIME "100" with SYNCSIZE "50" sets both, while SYNCTIME "N/A"
					// sets neither.
					if((SYNCTIME != null) && (SYNCSIZE.length() > 0) && (SYNCTIME.equals("N/A") == false))
					{
						props.setSyncMaxBatchSize(Integer.parseInt(SYNCSIZE));
					}
					if((SYNCTIME != null) && (SYNCTIME.length() > 0) && (SYNCTIME.equals("N/A") == false))
					{
						props.setSyncBatchTime(Integer.parseInt(SYNCTIME));
					}
					props.setStampDictionary(stampDict);
				}
			}
			else
			{
				// Edit branch: passes the existing channel to the properties dialog and applies
				// the reply to the properties from its attributes. Unlike the create branch, it
				// reads no MULTICAST value.
				nStoreProperties props = myChannel.getAttributes().getProperties();

				nStorePropertiesDialog dialog = new nStorePropertiesDialog(myFrame, myChannel, props, (String) cbChannelType.getSelectedItem());
				dialog.setVisible(true);
				
				Hashtable reply = new Hashtable();
				
				if(dialog.wasCancelled == false)
				{
					dialog.getResults(reply);
					Boolean CACHE = (Boolean)reply.get("CACHE");
					Boolean RELOAD = (Boolean)reply.get("RELOAD");
					Boolean CAP = (Boolean)reply.get("CAP");
					Boolean READBUF = (Boolean)reply.get("READBUF");
					Boolean MAINT = (Boolean)reply.get("MAINT");
					Boolean SYNC = (Boolean)reply.get("SYNC");
					String READBUFSIZE = (String)reply.get("READBUFSIZE");
					String SYNCSIZE = (String)reply.get("SYNCSIZE");
					String SYNCTIME = (String)reply.get("SYNCTIME");
					String FANOUTARCHIVETARGET = (String)reply.get("FANOUTARCHIVETARGET");
					int stampDict = Integer.parseInt(reply.get("STAMPDICT").toString());
					props.setPriority(Integer.valueOf((reply.get("PRIORITY") == null) ? 1 : Integer.parseInt((String)reply.get("PRIORITY"))));
					if(FANOUTARCHIVETARGET.trim().length() == 0)
						FANOUTARCHIVETARGET = null;
					props.setFanoutArchiveTarget(FANOUTARCHIVETARGET);
					props.setCacheOnReload(RELOAD.booleanValue());
					props.setEnableCaching(CACHE.booleanValue());
					props.setEnableReadBuffering(READBUF.booleanValue());
					if ((props.getEnableReadBuffering()) && (READBUFSIZE != null) && (READBUFSIZE.length() > 0))
					{
						props.setReadBufferSize(Integer.parseInt(READBUFSIZE));
					}
					props.setPerformAutomaticMaintenance(MAINT.booleanValue());
					props.setHonorCapacityWhenFull(CAP.booleanValue());
					props.setSyncOnEachWrite(SYNC.booleanValue());
					if((SYNCTIME != null) && (SYNCSIZE.length() > 0) && (SYNCTIME.equals("N/A") == false))
					{
						props.setSyncMaxBatchSize(Integer.parseInt(SYNCSIZE));
					}
					if((SYNCTIME != null) && (SYNCTIME.length() > 0) && (SYNCTIME.equals("N/A") == false))
					{
						props.setSyncBatchTime(Integer.parseInt(SYNCTIME));
					}
					props.setStampDictionary(stampDict);
				}
			}
	    }
		catch (Exception e) {
			javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "Channel Creation Error", JOptionPane.OK_OPTION);
		}
	}
	
	/**
	 * Removes the selected entry; with nothing selected, only isEdit is reset. When other entries
	 * remain, removing the selected one moves the selection to a neighbour, which runs
	 * EditChannelKey and fills the editor, so the name field is cleared afterwards while the
	 * spinner keeps the neighbour's depth.
	 */
	private void DeleteChannelKey(){
		if( cbChannelKeys.getSelectedIndex()!=-1 ){
			try{	
				int selectedIndex= cbChannelKeys.getSelectedIndex();
				cbChannelKeys.removeItemAt(selectedIndex);
				txtChanKeyInput.setText("");
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Reset after the removal because the selection change sets it again through
		// EditChannelKey.
		isEdit = false;
	}
    /** This method is called from within the constructor to
     * initialize the form.
     */
    
    @SuppressWarnings("unchecked")
	private void initComponents() {
        // Builds every widget, wires its listener and lays out the form with GroupLayout. The
        // other methods assume these fields are set, so each constructor calls this before
        // touching the form.
        pChanAttribs = new JPanel();
        lblChannelName = new JLabel();
        lblChannelType = new JLabel();
        lblChannelTTL = new JLabel();
        lblChannelCapacity = new JLabel();
        lblParentRealm = new JLabel();
        txtChannelName = new JTextField();
        txtChannelTTL = new JTextField();
        txtChannelCapacity = new JTextField();
        cbChannelType = new JComboBox();
        lblJMSEngine = new JLabel();
        chkJMSEngine = new JCheckBox();
        cbToRealm = new JComboBox();
        lblDeadEventStoreName = new JLabel();
        txtDeadEventStore = new JTextField();
        lblMergeEngine = new JLabel();
        chkMergeEngine = new JCheckBox();
        btnStoreProperties = new JButton();
        lblJMSEngine1 = new JLabel();
        lblSetProtoDesc = new JLabel();
        pChanKeys = new JPanel();
        lblChanKeyInput = new JLabel();
        lblChanKeyDepth = new JLabel();
        spChanKeyDepth = new JSpinner();
        txtChanKeyInput = new JTextField();
        btnDeleteKey = new JButton();
        btnSaveKey = new JButton();
        btnAddKey = new JButton();
        btnSelectDescriptor = new JButton();
        lblChannelKeys = new JLabel();
        cbChannelKeys = new JComboBox();
        jLabel1 = new JLabel();
        btnOK = new JButton();
        btnOK.setName("OK");
        btnCancel = new JButton();
        protoDescriptorSlect = new JFileChooser();
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        
        // Attributes panel: labels on the left, input widgets on the right, one row per attribute.
        pChanAttribs.setBorder(BorderFactory.createTitledBorder("Channel Attributes"));
        pChanAttribs.setName("pChanAttributes");
        pChanAttribs.setOpaque(false);
        lblChannelName.setText("Channel Name:");
        lblChannelName.setName("lblChannelName");
        
        lblChannelType.setText("Channel Type:");
        lblChannelType.setName("lblChannelType");
        
        lblChannelTTL.setText("Channel TTL:");
        lblChannelTTL.setName("lblChannelTTL");
        
        lblChannelCapacity.setText("Channel Capacity:");
        lblChannelCapacity.setName("lblChannelCapacity");
        
        lblParentRealm.setText("Parent Realm:");
        lblParentRealm.setName("lblParentRealm");
        
        txtChannelName.setName("txtChannelName");
        
        txtChannelTTL.setName("txtChannelTTL");
        
        txtChannelCapacity.setName("txtChannelCapacity");
        
        cbChannelType.setName("cbChannelType");
        
        lblJMSEngine.setText("Use JMS Engine:");
        lblJMSEngine.setName("lblJMSEngine");
        
        chkJMSEngine.setMargin(new Insets(0, 0, 0, 0));
        // The two engine boxes clear each other when clicked, so user clicks leave at most one of
        // them checked.
        chkJMSEngine.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkJMSEngineActionPerformed(evt);
            }
        });
        
        cbToRealm.setName("cbToRealm");
        
        lblDeadEventStoreName.setText("Dead Event Store:");
        lblDeadEventStoreName.setName("lblParentRealm");
        
        txtDeadEventStore.setName("txtChannelCapacity");
        
        lblMergeEngine.setText("Use Merge Engine:");
        lblMergeEngine.setName("lblJMSEngine");
        
        chkMergeEngine.setMargin(new Insets(0, 0, 0, 0));
        chkMergeEngine.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkMergeEngineActionPerformed(evt);
            }
        });
        
        btnStoreProperties.setActionCommand("Edit");
        btnStoreProperties.setLabel("Edit...");
        btnStoreProperties.setName("btnAddKey");
        btnStoreProperties.setPreferredSize(new Dimension(65, 23));
        btnStoreProperties.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnStoreProperties(evt);
            }
        });
        
        btnSelectDescriptor.setText("Set...");
        btnSelectDescriptor.setName("btnSelectDescriptor");
        btnSelectDescriptor.setPreferredSize(new Dimension(65, 23));
        btnSelectDescriptor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectDescriptor(evt);
            }
        });

        lblJMSEngine1.setText("Storage Properties:");
        lblJMSEngine1.setName("lblJMSEngine");
        
        lblSetProtoDesc.setText("Protobuf Descriptor:");
        lblSetProtoDesc.setName("lblSetProtoDesc");
        
        // Horizontal layout: a column of labels, a preferred gap, then a column of fields that
        // stretch to the panel width.
        GroupLayout pChanAttribsLayout = new GroupLayout(pChanAttribs);
        pChanAttribs.setLayout(pChanAttribsLayout);
        pChanAttribsLayout.setHorizontalGroup(
            pChanAttribsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttribsLayout.createSequentialGroup()
                .add(10, 10, 10)
                .add(lblChannelName, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .add(2, pChanAttribsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblChannelCapacity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .add(lblJMSEngine, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .add(lblChannelTTL, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .add(lblChannelType, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .add(lblJMSEngine1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .add(lblSetProtoDesc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .add(pChanAttribsLayout.createSequentialGroup()
                        .add(lblParentRealm, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                        .add(0, 0, 32767))
                    .add(lblDeadEventStoreName, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(2, pChanAttribsLayout.createSequentialGroup()
                        .add(cbToRealm, 0, GroupLayout.DEFAULT_SIZE, 32767)
                        .addContainerGap())
                    .add(pChanAttribsLayout.createSequentialGroup()
                        .add(txtChannelCapacity)
                        .addContainerGap())
                    .add(pChanAttribsLayout.createSequentialGroup()
                        .add(txtChannelTTL)
                        .addContainerGap())
                    .add(pChanAttribsLayout.createSequentialGroup()
                        .add(cbChannelType, 0, GroupLayout.DEFAULT_SIZE, 32767)
                        .addContainerGap())
                    .add(2, pChanAttribsLayout.createSequentialGroup()
                        .add(chkJMSEngine, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(lblMergeEngine, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, 32767)
                        .add(chkMergeEngine, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                        .add(81, 81, 81))
                    .add(2, pChanAttribsLayout.createSequentialGroup()
                        .add(pChanAttribsLayout.createParallelGroup(GroupLayout.TRAILING)                     
                        .add(txtChannelName)
                        .add(txtDeadEventStore))
                            .addContainerGap())
                    .add(pChanAttribsLayout.createSequentialGroup()
                        .add(btnStoreProperties, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, 32767))
                    .add(pChanAttribsLayout.createSequentialGroup()
                        .add(btnSelectDescriptor)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, 32767)))
               )
        );
        // Vertical order of the rows: name, type, TTL, capacity, parent realm, dead event store,
        // engine checkboxes, storage properties, protobuf descriptor.
        pChanAttribsLayout.setVerticalGroup(
            pChanAttribsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttribsLayout.createSequentialGroup()
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblChannelName)
                    .add(txtChannelName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblChannelType)
                    .add(cbChannelType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblChannelTTL)
                    .add(txtChannelTTL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblChannelCapacity)
                    .add(txtChannelCapacity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblParentRealm)
                    .add(cbToRealm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
               
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblDeadEventStoreName)
                    .add(txtDeadEventStore, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(lblJMSEngine)
                        .add(chkJMSEngine)
                        .add(chkMergeEngine))
                    .add(lblMergeEngine))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblJMSEngine1)
                    .add(btnStoreProperties, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, 32767)
                .add(pChanAttribsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblSetProtoDesc)
                    .add(btnSelectDescriptor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, 32767))
        );
        // Key panel: the key selector with New on its row, then the name field, then the depth
        // with Save and Delete.
        pChanKeys.setBorder(BorderFactory.createTitledBorder("Channel Keys"));
        pChanKeys.setName("pChanKeys");
        lblChanKeyInput.setText("Key Name:");
        lblChanKeyInput.setName("lblChannelKey");
        
        lblChanKeyDepth.setText("Depth:");
        lblChanKeyDepth.setName("lblChannelKeyDepth");
        
        // The initial depth is set before the change listener is added, so it does not enable
        // Save.
        spChanKeyDepth.setValue(1);
        spChanKeyDepth.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                spDepthStateChanged(evt);
            }
        });
        
        // Enter in the name field has no effect; the key release listener below is what enables
        // Save.
        txtChanKeyInput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtChanKeyInputActionPerformed(evt);
            }
        });
        txtChanKeyInput.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                txtChanKeyInputKeyReleased(evt);
            }
        });
        
        btnDeleteKey.setText("Delete");
        btnDeleteKey.setMaximumSize(new Dimension(65, 23));
        btnDeleteKey.setMinimumSize(new Dimension(65, 23));
        btnDeleteKey.setName("btnDeleteKey");
        btnDeleteKey.setPreferredSize(new Dimension(65, 23));
        btnDeleteKey.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDelKey(evt);
            }
        });
        
        btnSaveKey.setText("Save");
        btnSaveKey.setName("btnAddKey");
        btnSaveKey.setPreferredSize(new Dimension(65, 23));
        btnSaveKey.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveKey(evt);
            }
        });
        
        btnAddKey.setText("New");
        btnAddKey.setName("btnAddKey");
        btnAddKey.setPreferredSize(new Dimension(65, 23));
        btnAddKey.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddKey(evt);
            }
        });
        
        lblChannelKeys.setText("Select Key To Edit:");
        lblChannelKeys.setName("lblChannelKeys");
        
        cbChannelKeys.setName("cbChannelKeys");
        // Every selection change, including those made in code by addItem, removeItemAt or
        // setSelectedItem, reloads the editor through EditChannelKey.
        cbChannelKeys.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                channelKeysChange(evt);
            }
        });
        
        jLabel1.setFont(new Font("Tahoma", Font.BOLD, 11));
        jLabel1.setText("Key Properties");

        GroupLayout pChanKeysLayout = new GroupLayout(pChanKeys);
        pChanKeys.setLayout(pChanKeysLayout);
        pChanKeysLayout.setHorizontalGroup(
            pChanKeysLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanKeysLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanKeysLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, pChanKeysLayout.createSequentialGroup()
                        .add(pChanKeysLayout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(lblChannelKeys, GroupLayout.DEFAULT_SIZE, 123, 32767)
                            .add(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(cbChannelKeys, 0, 131, 32767))
                    .add(GroupLayout.LEADING, pChanKeysLayout.createSequentialGroup()
                        .add(pChanKeysLayout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(lblChanKeyInput, GroupLayout.DEFAULT_SIZE, 123, 32767)
                            .add(lblChanKeyDepth, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                        .add(6, 6, 6)
                        .add(pChanKeysLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(spChanKeyDepth)
                            .add(txtChanKeyInput))))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanKeysLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pChanKeysLayout.createSequentialGroup()
                        .add(btnSaveKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnDeleteKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(btnAddKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        pChanKeysLayout.setVerticalGroup(
            pChanKeysLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanKeysLayout.createSequentialGroup()
                .add(pChanKeysLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblChannelKeys)
                    .add(btnAddKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(cbChannelKeys, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabel1)
                .add(11, 11, 11)
                .add(pChanKeysLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblChanKeyInput)
                    .add(txtChanKeyInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanKeysLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pChanKeysLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(btnDeleteKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(btnSaveKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(spChanKeyDepth, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
                    .add(lblChanKeyDepth))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, 32767))
        );
        btnOK.setText("OK");
        btnOK.setMaximumSize(new Dimension(65, 23));
        btnOK.setMinimumSize(new Dimension(65, 23));
        btnOK.setPreferredSize(new Dimension(65, 23));
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okBtnAction(evt);
            }
        });
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelBtnAction(evt);
            }
        });
        // Content pane: the attributes panel above the keys panel, with OK and Cancel
        // right-aligned below.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(2, layout.createSequentialGroup()
                        .add(0, 0, 32767)
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel)
                        .add(17, 17, 17))
                    .add(2, layout.createSequentialGroup()
                        .add(pChanKeys, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                        .addContainerGap())
                    .add(2, layout.createSequentialGroup()
                        .add(pChanAttribs, GroupLayout.DEFAULT_SIZE, 0, 32767)
                        .addContainerGap())))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(2, layout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttribs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanKeys, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // pack sizes the dialog to the preferred layout, and since it is not resizable, that size
        // is final.
        pack();
    }
        
    /**
     * These handlers only forward Swing events to the action methods above.
     */
    private void txtChanKeyInputKeyReleased(KeyEvent evt) {
	KeyChanged();
    }

    private void spDepthStateChanged(ChangeEvent evt) {
	DepthChanged();
    }

    private void btnSaveKey(ActionEvent evt) {
	SaveChannelKey();
    }

    private void channelKeysChange(ItemEvent evt) {
	EditChannelKey();
    }

    private void cancelBtnAction(ActionEvent evt) {
	CancelClicked();
    }

    private void okBtnAction(ActionEvent evt) {
	OkClicked();
    }

    private void btnDelKey(ActionEvent evt) {
	DeleteChannelKey();
    }

    private void txtChanKeyInputActionPerformed(ActionEvent evt) {
    }

    private void btnAddKey(ActionEvent evt) {
          AddChannelKey();
    }

    /**
     * Shows the file chooser. Approving puts the file name on the button; any other outcome clears
     * the chosen file and resets the button to "Set...", so OkClicked reads no new file and,
     * unless the old first name is "Set...", keeps no existing descriptors.
     */
    private void btnSelectDescriptor(ActionEvent evt) { 
		int returnVal;
		returnVal = protoDescriptorSlect.showOpenDialog(myFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			btnSelectDescriptor.setText(protoDescriptorSlect.getSelectedFile().getName());
		} else {
			protoDescriptorSlect.cancelSelection();
			protoDescriptorSlect.setSelectedFile(null);
			btnSelectDescriptor.setText("Set...");
		}
    }

    private void chkMergeEngineActionPerformed(ActionEvent evt) {
	// Only allow one engine to be active
		if(chkMergeEngine.isSelected()){
			chkJMSEngine.setSelected(false);
		}
    }

    private void chkJMSEngineActionPerformed(ActionEvent evt) {
	// Only allow one engine to be active
		if(chkJMSEngine.isSelected()){
			chkMergeEngine.setSelected(false);
		}

    }

    private void btnStoreProperties(ActionEvent evt) {
    	btnStorePropsEditClicked();
    }
    
    /**
     * Widgets created in initComponents; null until it runs.
     */
    private JButton btnAddKey;
    private JButton btnCancel;
    private JButton btnDeleteKey;
    private JButton btnOK;
    private JButton btnSaveKey;
    private JButton btnStoreProperties;
    private JButton btnSelectDescriptor;
    private JComboBox cbChannelKeys;
    private JComboBox cbChannelType;
    private JComboBox cbToRealm;
    private JCheckBox chkJMSEngine;
    private JCheckBox chkMergeEngine;
    private JLabel jLabel1;
    private JLabel lblChanKeyDepth;
    private JLabel lblChanKeyInput;
    private JLabel lblChannelCapacity;
    private JLabel lblChannelKeys;
    private JLabel lblChannelName;
    private JLabel lblChannelTTL;
    private JLabel lblChannelType;
    private JLabel lblDeadEventStoreName;
    private JLabel lblJMSEngine;
    private JLabel lblJMSEngine1;
    private JLabel lblSetProtoDesc;
    private JLabel lblMergeEngine;
    private JLabel lblParentRealm;
    private JPanel pChanAttribs;
    private JPanel pChanKeys;
    private JSpinner spChanKeyDepth;
    private JTextField txtChanKeyInput;
    private JTextField txtChannelCapacity;
    private JTextField txtChannelName;
    private JTextField txtChannelTTL;
    private JTextField txtDeadEventStore;
    /**
     * Shared by btnSelectDescriptor and OkClicked: its selected file, if any, is the descriptor
     * that OkClicked reads.
     */
    private JFileChooser protoDescriptorSlect;
 
    
}
