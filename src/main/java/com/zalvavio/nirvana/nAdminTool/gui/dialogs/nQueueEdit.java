/*
 * A Swing dialog that collects queue attributes (name, type, TTL, capacity, parent realm, dead
 * event store, storage properties and a protobuf descriptor) and either creates the queue on a
 * realm or, when modifying or copying, only builds the attribute object for the caller. Three
 * constructors pick the mode: cluster-wide add, realm add under a relative path, or modify/copy of
 * an existing leaf node, with fields prefilled and a realm list to choose from. OK runs OkClicked,
 * which validates the input, fills myattrib (which the storage-properties editor may already have
 * created), and hides and disposes the dialog only on success. The caller then reads wasCancelled
 * and getResults.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;

public class nQueueEdit extends nBaseDialog
{

    /**
     * Window title, built by each constructor from the cluster, realm or queue name.
     */
    private String        _title         = null;

    /**
     * Realm chosen in cbToRealm when it differs from myRealm. OkClicked looks it up only when
     * showRealm is set, and getResults reports it under REALM in place of myRealm.
     */
    private nRealmNode    remote         = null;

    /**
     * True only in the modify/copy constructor. It makes OkClicked resolve the selected realm name
     * against realms.
     */
    private boolean       showRealm      = false;
    /**
     * Candidate realms passed to the modify/copy constructor. The other constructors leave it
     * null, so OkClicked reads it only behind showRealm.
     */
    private ArrayList<nNode> realms     = null;

    /**
     * Realm whose session looks up the dead event store and on which createQueue is called.
     */
    private final nRealmNode      myRealm;

    /**
     * Existing queue in modify/copy mode, null in both add modes. Its presence decides whether old
     * store properties, the cluster-wide flag and protobuf descriptors are carried into the new
     * attributes.
     */
    private nLeafNode     myChannel;

    /**
     * When true, OkClicked builds the attributes but does not call createQueue; the caller
     * receives them through getResults instead.
     */
    private boolean       editMode       = false;

    /**
     * Attributes handed back by getResults. They stay null until btnStorePropsEditClicked (create
     * mode) or OkClicked builds them. If they already exist when OK is pressed, OkClicked updates
     * name, capacity, TTL and type rather than replacing them, so properties chosen in the editor
     * survive.
     */
    private nChannelAttributes    myattrib       = null;

    /**
     * Set true only by CancelClicked; a successful OK leaves it false.
     */
    private boolean       wasCancelled   = false;

    /**
     * Path prefix given by the realm-add constructor. OkClicked joins it to the typed name with
     * "/".
     */
    private String        relativePath   = null;

    /**
     * True only from the cluster-wide constructor. OkClicked overrides it with the existing
     * channel's flag whenever myChannel is set.
     */
    private boolean       isClusterWide  = false;

    /**
     * False only in the modify/copy constructor. It picks which branch of btnStorePropsEditClicked
     * runs.
     */
    private boolean       create         = true;

    /**
     * Parent for the storage-properties dialog and the file chooser. Only the cluster-wide
     * constructor assigns it.
     */
    private Frame myFrame;

    /**
     * Keys under which getResults stores its values; callers read them back with the same strings.
     */
    private static final String   CHANNEL_ATTRIBUTES = "CHANNEL_ATTRIBUTES";
    private static final String   REALM              = "REALM";
    private static final String   DEAD_EVENT_STORE   = "DEAD_EVENT_STORE";

    /**
     * Cluster-wide add mode: no existing channel, no realm choice, and the title names the realm's
     * cluster.
     */
    public nQueueEdit(Frame owner, nRealmNode myRealm) 
    {
        super(owner,myRealm.getName());
        myFrame = owner;  
        this.myRealm = myRealm;
        // With myChannel null, this flag is what OkClicked writes into the attributes as the
        // cluster-wide setting.
        isClusterWide = true;
        _title = "Add queue to cluster "+this.myRealm.getCluster().getName();
        this.setTitle(_title);
        this.setResizable(false);
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // initComponents must run first, because initOtherComponents and the lines below write to
        // widgets it creates.
        initComponents();
        initOtherComponents();
        
        // The combo holds only this realm and showRealm stays false, so OK always reports myRealm
        // as the REALM result.
        cbToRealm.addItem(this.myRealm.getName());
        cbToRealm.setSelectedItem(myRealm.getName());
    }

    /**
     * Realm add mode under a path. For example, relativePath "a/b" with name "q" yields the queue
     * name "a/b/q" in OkClicked.
     */
    public nQueueEdit(Frame frame, nRealmNode myRealm, String relativePath) 
    {
        super(frame,myRealm.getName());
        this.myRealm = myRealm;
        this.isClusterWide = false;
        this.relativePath = relativePath;
        _title = "Add queue to realm "+this.myRealm.getName();
        this.setTitle(_title);
        this.setResizable(false);
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        initComponents();
        initOtherComponents();
        
        cbToRealm.addItem(this.myRealm.getName());
        cbToRealm.setSelectedItem(myRealm.getName());
        
    }

    /**
     * Modify/copy mode. copy changes only the title: both cases set editMode, so OK never creates
     * a queue, and both clear create, so the properties editor works on myChannel's properties.
     */
    public nQueueEdit(Frame frame, nRealmNode myRealm, nLeafNode myChannel, boolean copy, ArrayList<nNode> realms) 
    {
        super(frame,myRealm.getName());
        this.create = false;
        this.realms = realms;
        this.myRealm = myRealm;
        // myChannel is assigned before initOtherComponents runs, so that method can prefill the
        // dead event store path from it.
        this.myChannel = myChannel;
        isClusterWide = false;
        this.editMode = true;
        if(copy) 
        { 
            _title = "Copy queue " + this.myChannel.getName(); 
        }
        else 
        {
            _title = "Modify queue "+this.myChannel.getName(); 
        }
        
        initComponents();
        initOtherComponents();
        
        // Builds the realm combo without duplicate names, myRealm first. For example, myRealm "r1"
        // with realms [r1, r2, r2] gives the entries r1, r2. realms must not be null here.
        ArrayList<String> realmList = new ArrayList<String>();

        cbToRealm.addItem(this.myRealm.getName());
        realmList.add(this.myRealm.getName());

        for(nNode n:realms)
        {
            if(realmList.contains(n.getName())==false){
                realmList.add(n.getName());
                cbToRealm.addItem(n.getName());
            }
        }

        cbToRealm.setSelectedItem(myRealm.getName());
        
        // Lets OkClicked map the chosen combo name back to a node in realms.
        this.showRealm = true;
        this.setTitle(_title);
        this.setResizable(false);
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // These values overwrite the default TTL and capacity that initOtherComponents just wrote.
        txtChannelName.setText(this.myChannel.getName());
        
        txtChannelCapacity.setText("" + this.myChannel.getAttributes().getMaxEvents());
        txtChannelTTL.setText("" + this.myChannel.getAttributes().getTTL());

        // Maps the stored type constant to its combo label. On a non-editable JComboBox,
        // setSelectedItem with a label that was never added leaves the selection unchanged, so the
        // first added type stays selected.
        if(this.myChannel.getAttributes().getType() == nChannelAttributes.RELIABLE_TYPE) {  
            cbChannelType.setSelectedItem("Reliable");  
        }
        else if(this.myChannel.getAttributes().getType() == nChannelAttributes.PERSISTENT_TYPE) {  
            cbChannelType.setSelectedItem("Persistent");  
        }
        else if(this.myChannel.getAttributes().getType() == nChannelAttributes.MIXED_TYPE) {  
            cbChannelType.setSelectedItem("Mixed");  
        }
        else if(this.myChannel.getAttributes().getType() == nChannelAttributes.SIMPLE_TYPE) { 
           cbChannelType.setSelectedItem("Simple");  
        }
        else if(this.myChannel.getAttributes().getType() == nChannelAttributes.TRANSIENT_TYPE){
           cbChannelType.setSelectedItem("Transient");  
        }
        else if(this.myChannel.getAttributes().getType() == nChannelAttributes.OFF_HEAP_TYPE){
            cbChannelType.setSelectedItem("OffHeap");
        }
        else if(this.myChannel.getAttributes().getType() == nChannelAttributes.PAGED_TYPE){
            cbChannelType.setSelectedItem("Paged");
        }
        // Only the first descriptor name is shown. OkClicked later compares the button text with
        // this name to decide whether the existing descriptors are carried over.
        if(this.myChannel.getAttributes().getProtobufDescriptorNames() != null) {
            btnSelectDescriptor.setText(this.myChannel.getAttributes().getProtobufDescriptorNames()[0]);
        }
        
    }

    /**
     * Copies the dialog outcome into results. CHANNEL_ATTRIBUTES is whatever myattrib holds, and
     * REALM is remote when another realm was chosen, otherwise myRealm. DEAD_EVENT_STORE is
     * present only when the text field is non-empty, and it is the raw text even if OkClicked
     * could not resolve it.
     */
    public void getResults(Hashtable results) {
        results.put(CHANNEL_ATTRIBUTES,this.myattrib);
        if(remote!=null)
        {
            results.put(REALM,remote);
        }
        else
        {
            results.put(REALM,myRealm);
        }
        if(this.txtDeadEventStore.getText().length()>0)
        {
            results.put(DEAD_EVENT_STORE,this.txtDeadEventStore.getText());
        }
    }

    /**
     * True only after Cancel. Closing the window does nothing because of DO_NOTHING_ON_CLOSE, so
     * OK and Cancel are the only exits.
     */
    public boolean wasCancelled() {
        return this.wasCancelled;
    }

    /**
     * Adds the type labels allowed by the runtime flags in a fixed order. The first label added
     * becomes the default selection. Then it writes the default TTL and capacity, and, when an
     * existing channel is known, the absolute path of its dead event store.
     */
    public void initOtherComponents() {
    
        if(nRuntime.sSupportReliableChannels) {
            cbChannelType.addItem("Reliable");
        }
        if(nRuntime.sSupportPersistantChannels) {
            cbChannelType.addItem("Persistent");
        }
        if(nRuntime.sSupportMixedChannels) {
            cbChannelType.addItem("Mixed");
        }
        if(nRuntime.sSupportSimpleChannels) {
            cbChannelType.addItem("Simple");
        }
        if(nRuntime.sSupportTransientChannels){
            cbChannelType.addItem("Transient");
        }
        if(nRuntime.sSupportOffHeapChannels){
            cbChannelType.addItem("OffHeap");
        }
        if(nRuntime.sSupportOffHeapChannels){
            cbChannelType.addItem("Paged");
        }
    

        txtChannelTTL.setText(nConstants.DEFAULT_STORE_TTL + "");
        txtChannelCapacity.setText(nConstants.DEFAULT_STORE_CAPACITY + "");

        if (myChannel != null) {
            nLeafNode deadEventStore = myChannel.findDeadEventStore(); 
            if (deadEventStore!= null)
             txtDeadEventStore.setText(deadEventStore.getAbsolutePath());
        }
    }
    
    /**
     * Hides and disposes the dialog after flagging cancellation. myattrib is left as it was, so
     * getResults may still return attributes built by the properties editor.
     */
    public void CancelClicked() {
        this.setVisible(false);
        this.wasCancelled = true;
        dispose();
    }

    /**
     * Runs, in order: realm resolution, name building and check, TTL and capacity parsing, type
     * mapping, building or updating myattrib, the cluster-wide flag, dead event store, protobuf
     * descriptors, queue creation, close. A validation failure returns with the dialog open and
     * myattrib untouched. A client exception after myattrib is built leaves it partly updated, so
     * the next OK takes the update branch.
     */
    public void OkClicked()
    {

        if(showRealm)
        {
            // A lookup happens only when the selected name differs from myRealm's; the first realm
            // with a matching name wins.
            if(!cbToRealm.getSelectedItem().equals(this.myRealm.getName()))
            {
                for(nNode n:realms)
                {
                    if(n.getName().equals(cbToRealm.getSelectedItem()))
                    {
                        // The matching entry is cast to nRealmNode, so realms must hold realm
                        // nodes under those names.
                        remote = (nRealmNode) n;
                        break;
                    }
                }
            }
        }

        String channelName = null;
        // Example: relativePath "/" with an empty name gives "//", which the emptiness check below
        // rejects. A relativePath of "a" with an empty name gives "a/", which is also rejected.
        if (relativePath != null) {
            channelName = relativePath +"/"+ txtChannelName.getText();
        } 
        else {
            channelName = txtChannelName.getText();
        }
        
        String type = (String) cbChannelType.getSelectedItem();
        String nTTL = this.txtChannelTTL.getText();
        long ttl = 0;
        int max = 0;
        String nMax = this.txtChannelCapacity.getText();

        // Returning here leaves every field and myattrib unchanged, so the user can correct the
        // name and press OK again.
        if(channelName.equals("") || channelName.equals("//") || txtChannelName.getText().equals("")) {
            JOptionPane.showMessageDialog(this, "Queue name can not be empty", "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
            return;      
        }
        try {

            // An empty field keeps ttl at 0 and a negative value shows the range message.
            // Non-numeric or out-of-range text makes the Long constructor throw, so "abc" gives
            // "Queue TTL value can not be abc".
            if(!nTTL.equals("")) {
                Long tmpTTL = new Long(nTTL);
                if(tmpTTL > -1 ) {
                    ttl = tmpTTL.longValue();
                }
                else {    
                    JOptionPane.showMessageDialog(this, "Queue TTL must be between 0 and 2147483647 (exclusive)", "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }
        catch(Exception ex) {
            JOptionPane.showMessageDialog(this, "Queue TTL value can not be " + nTTL, "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Same rules as TTL but parsed as an Integer. "-1" is rejected with the range message, and
        // "3000000000" overflows int, throws, and gives "Queue Capacity value can not be
        // 3000000000".
        try {
            if(!nMax.equals("")) {
                Integer tmpMax = new Integer(nMax);
                if(tmpMax.intValue() > -1 ) {
                    max = tmpMax.intValue();
                }
                else {    
                    JOptionPane.showMessageDialog(this, "Queue Capacity must be between 0 and 2147483647 (exclusive)", "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
      
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Queue Capacity value can not be " + nMax, "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Turns the combo label back into a type constant. Any unrecognised label falls back to
        // the persistent type.
        int chanType;
        if(type.equals("Reliable")){
            chanType = nChannelAttributes.RELIABLE_TYPE;
        }
        else if(type.equals("Persistent")){
            chanType = nChannelAttributes.PERSISTENT_TYPE;
        }
        else if(type.equals("OffHeap")){
            chanType = nChannelAttributes.OFF_HEAP_TYPE;
        }
        else if(type.equals("Paged")){
            chanType = nChannelAttributes.PAGED_TYPE;
        }
        else if(type.equals("Mixed")){
            chanType = nChannelAttributes.MIXED_TYPE;
        }
        else if(type.equals("Simple")){
            chanType = nChannelAttributes.SIMPLE_TYPE;
        }
        else if(type.equals("Transient")){
            chanType = nChannelAttributes.TRANSIENT_TYPE;
        }
        else{
            chanType = nChannelAttributes.PERSISTENT_TYPE;
        }

        try {
            // On the first build, an existing channel's store properties are copied into the fresh
            // attributes. Otherwise only the four basic fields change, so properties set earlier
            // through the editor are kept.
            if(this.myattrib == null)
            {
                this.myattrib = new nChannelAttributes(channelName, max, ttl, chanType);   
                nStoreProperties sp = this.myattrib.getProperties();

                if(myChannel != null) {
                    if(myChannel.getAttributes()!= null) {
                        nStoreProperties oldPro = myChannel.getAttributes().getProperties();
                        sp.copy(oldPro);
                    }
                }

            }
            else
            {
                this.myattrib.setName(channelName);
                this.myattrib.setMaxEvents(max);
                this.myattrib.setTTL(ttl);
                this.myattrib.setType(chanType);
            }
            // An existing channel's cluster-wide setting overrides the one chosen by the
            // constructor.
            if(myChannel != null)
                this.isClusterWide = myChannel.getAttributes().isClusterWide();
            this.myattrib.setClusterWide(this.isClusterWide);
          
            // The dead event store is resolved through myRealm's session. If neither lookup
            // returns a store, no handler is set, and attributes reused from an earlier attempt
            // keep any handler they already had. An exception from the fallback findQueue is not
            // caught inside this block.
            if(txtDeadEventStore.getText() != null && txtDeadEventStore.getText().length()>0)
            {
                
                // Look the dead event store up as a channel first, then as a queue
                nAbstractChannel dsChannel = null;
                try
                {
                    nChannelAttributes deadStoreChannelAttrib = new nChannelAttributes();
                    deadStoreChannelAttrib.setName(txtDeadEventStore.getText());

                    dsChannel = myRealm.getSession().findChannel(deadStoreChannelAttrib);

                }
                catch(nIllegalChannelMode ex)
                {
                    nChannelAttributes deadStoreChannelAttrib = new nChannelAttributes();
                    deadStoreChannelAttrib.setName(txtDeadEventStore.getText());
                    dsChannel = myRealm.getSession().findQueue(deadStoreChannelAttrib);
                }
                catch(nChannelNotFoundException ex)
                {
                    nChannelAttributes deadStoreChannelAttrib = new nChannelAttributes();
                    deadStoreChannelAttrib.setName(txtDeadEventStore.getText());
                    dsChannel = myRealm.getSession().findQueue(deadStoreChannelAttrib);
                }
                
                if(dsChannel!=null)
                {
                    this.myattrib.setDeadEventHandler(dsChannel);
                }
                
            }
            
            // A newly chosen file wins: its bytes become the only descriptor set and its file name
            // the only descriptor name. A read failure shows a message but does not stop
            // OkClicked, so the queue is still created or returned without these descriptors.
            if(protoDescriptorSlect != null && protoDescriptorSlect.getSelectedFile() != null) {
                try {
                    byte[] descArray = fFile.readAllBytes(protoDescriptorSlect.getSelectedFile());
                    byte[][] descArrayAr = new byte[1][descArray.length];
                    descArrayAr[0] = descArray;
                    myattrib.setProtobufDescriptorNames(new String[]{protoDescriptorSlect.getSelectedFile().getName()});
                    myattrib.setProtobufDescriptorSets(descArrayAr);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Channel Creation Error: could not add protobuf descriptor", JOptionPane.ERROR_MESSAGE);
                }
            }
            else if(myChannel != null && myChannel.getAttributes().getProtobufDescriptorNames() != null 
                    && btnSelectDescriptor.getText().equals(this.myChannel.getAttributes().getProtobufDescriptorNames()[0])) {
                myattrib.setProtobufDescriptorSets(this.myChannel.getAttributes().getProtobufDescriptorSets());
                myattrib.setProtobufDescriptorNames(this.myChannel.getAttributes().getProtobufDescriptorNames());
            }
            // Only the two add modes create the queue here; in modify/copy mode the caller takes
            // myattrib from getResults.
            if(!editMode) {
                myRealm.createQueue(myattrib);
            }

        }
        catch(nBaseClientException ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Queue Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Reached only when no client exception occurred, so wasCancelled stays false for the
        // caller.
        this.setVisible(false);
      
        dispose();
    }

    /**
     * Opens the storage-properties editor and applies its results. In create mode myattrib is
     * replaced with fresh default attributes before the editor opens, so even a cancelled edit
     * discards earlier ones, and a later OK updates the new object. Otherwise the properties of
     * myChannel's attributes are edited. Any exception, such as a bad number, is shown as a
     * message.
     */
    void btnStorePropsEditClicked()
    {
        try
        {
            
            if(create)
            {
                myattrib = new nChannelAttributes();
                nStoreProperties sp = this.myattrib.getProperties();
                nStorePropertiesDialog spd = new nStorePropertiesDialog(myFrame,sp,false,(String) cbChannelType.getSelectedItem());
                // spd.wasCancelled is read right after this call, which relies on setVisible
                // returning only once the editor has closed.
                spd.setVisible(true);
               
                Hashtable results = new Hashtable();
                if(!spd.wasCancelled)
                {
                    spd.getResults(results);
                    
                    Boolean cache = (Boolean) results.get("CACHE");
                    Boolean reload = (Boolean) results.get("RELOAD");
                    Boolean cap = (Boolean) results.get("CAP");
                    Boolean readBuf = (Boolean) results.get("READBUF");
                    Boolean maintOn = (Boolean) results.get("MAINT");
                    Boolean syncOn = (Boolean) results.get("SYNC");
                    String readSize = (String) results.get("READBUFSIZE");
                    String batchSize = (String) results.get("SYNCSIZE");
                    String batchTime = (String) results.get("SYNCTIME");
                    // Parsed before any setter runs, so a non-numeric value aborts the update with
                    // no property changed.
                    int stampDict = Integer.parseInt(results.get("STAMPDICT").toString());
                    
                    sp.setCacheOnReload(reload);
                    sp.setEnableCaching(cache);
                    sp.setEnableReadBuffering(readBuf);
                    // The buffer size is applied only when buffering is on and a size was given;
                    // otherwise the previous size stays.
                    if(sp.getEnableReadBuffering())
                    {
                        if(readSize != null && readSize.length()>0)
                        {
                            // A non-numeric size throws here after the caching and buffering flags
                            // are already set, leaving the properties partly updated.
                            sp.setReadBufferSize(Integer.parseInt(readSize));
                        }
                    }
                    sp.setPerformAutomaticMaintenance(maintOn);
                    sp.setHonorCapacityWhenFull(cap);
                    sp.setSyncOnEachWrite(syncOn);
                    // "N/A" marks a setting the editor did not supply and is skipped, as is an
                    // empty value. For example, "N/A" keeps the old batch size and "500" sets it
                    // to 500.
                    if(batchSize!= null && batchSize.length()>0 && !batchSize.equals("N/A"))
                    {
                        sp.setSyncMaxBatchSize(Integer.parseInt(batchSize));
                    }
                    if(batchTime != null && batchTime.length()>0 && !batchTime.equals("N/A"))
                    {
                        sp.setSyncBatchTime(Integer.parseInt(batchTime));
                    }
                sp.setStampDictionary(stampDict);
                }
            }
            else
            {
                // Edit branch: the editor gets the channel itself plus its properties, and the
                // same key mapping as the create branch is applied to those properties.
                nStoreProperties sp = myChannel.getAttributes().getProperties();
        
                nStorePropertiesDialog spd = new nStorePropertiesDialog(myFrame,myChannel,sp,(String) cbChannelType.getSelectedItem());
                spd.setVisible(true);
            
                Hashtable results = new Hashtable();
                if(!spd.wasCancelled)
                {
                    spd.getResults(results);
                    Boolean cache = (Boolean) results.get("CACHE");
                    Boolean reload = (Boolean) results.get("RELOAD");
                    Boolean cap = (Boolean) results.get("CAP");
                    Boolean readBuf = (Boolean) results.get("READBUF");
                    Boolean maintOn = (Boolean) results.get("MAINT");
                    Boolean syncOn = (Boolean) results.get("SYNC");
                    String readSize = (String) results.get("READBUFSIZE");
                    String batchSize = (String) results.get("SYNCSIZE");
                    String batchTime = (String) results.get("SYNCTIME");
                    int stampDict = Integer.parseInt(results.get("STAMPDICT").toString());
                    
                    sp.setCacheOnReload(reload);
                    sp.setEnableCaching(cache);
                    sp.setEnableReadBuffering(readBuf);
                    if(sp.getEnableReadBuffering())
                    {
                        if(readSize != null && readSize.length()>0)
                        {
                            sp.setReadBufferSize(Integer.parseInt(readSize));
                        }
                    }
                    sp.setPerformAutomaticMaintenance(maintOn);
                    sp.setHonorCapacityWhenFull(cap);
                    sp.setSyncOnEachWrite(syncOn);
                    if(batchSize!= null && batchSize.length()>0 && !batchSize.equals("N/A"))
                    {
                        sp.setSyncMaxBatchSize(Integer.parseInt(batchSize));
                    }
                    if(batchTime != null && batchTime.length()>0 && !batchTime.equals("N/A"))
                    {
                        sp.setSyncBatchTime(Integer.parseInt(batchTime));
                    }
                    sp.setStampDictionary(stampDict);
                }
            }
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    // BEGIN: initComponents
    private void initComponents() {                         
        // Creates every widget and lays them out. The text fields, combos, descriptor button and
        // chooser are fields read elsewhere, while the labels and the other buttons stay local.
        JPanel pChanAttributes = new JPanel();
        JLabel lblChanName = new JLabel();
        JLabel lblChanType = new JLabel();
        JLabel lblChanTTL = new JLabel();
        JLabel lblChanCap = new JLabel();
        JLabel lblToRealm = new JLabel();
        txtChannelName = new JTextField();
        txtChannelTTL = new JTextField();
        txtChannelCapacity = new JTextField();
        cbChannelType = new JComboBox();
        cbToRealm = new JComboBox();
        txtDeadEventStore = new JTextField();
        JLabel lblDeadEventStore = new JLabel();
        JLabel lblJMSEngine = new JLabel();
        JButton btnChannelStoreProperties = new JButton();
        JButton btnOK = new JButton();
        JButton btnCancel = new JButton();

        // With DO_NOTHING_ON_CLOSE the title-bar close button does nothing, leaving OK and Cancel
        // as the only ways out.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        pChanAttributes.setBorder(BorderFactory.createTitledBorder("Queue Attributes"));
        pChanAttributes.setName("pChanAttributes"); // NOI18N
        pChanAttributes.setOpaque(false);

        lblChanName.setText("Queue Name:");
        lblChanName.setName("lblChannelName"); // NOI18N

        lblChanType.setText("Queue Type:");
        lblChanType.setName("lblChannelType"); // NOI18N

        lblChanTTL.setText("Queue TTL:");
        lblChanTTL.setName("lblChannelTTL"); // NOI18N

        lblChanCap.setText("Queue Capacity:");
        lblChanCap.setName("lblChannelCapacity"); // NOI18N

        lblToRealm.setText("Parent Realm:");
        lblToRealm.setName("lblParentRealm"); // NOI18N

        txtChannelName.setName("txtChannelName"); // NOI18N

        txtChannelTTL.setName("txtChannelTTL"); // NOI18N

        txtChannelCapacity.setName("txtChannelCapacity"); // NOI18N

        cbChannelType.setName("cbChannelType"); // NOI18N

        cbToRealm.setName("cbToRealm"); // NOI18N

        txtDeadEventStore.setName("txtDeadEventStore"); // NOI18N

        lblDeadEventStore.setText("Dead Event Store:");
        lblDeadEventStore.setName("lblChannelCapacity"); // NOI18N

        lblJMSEngine.setText("Storage Properties:");
        lblJMSEngine.setName("lblJMSEngine"); // NOI18N

        btnChannelStoreProperties.setActionCommand("Edit");
        btnChannelStoreProperties.setText("Edit...");
        btnChannelStoreProperties.setName("btnAddKey"); // NOI18N
        btnChannelStoreProperties.setPreferredSize(new Dimension(65, 23));
        // The Edit... button leads to btnStorePropsEditClicked through btnStoreProperties.
        btnChannelStoreProperties.addActionListener(this::btnStoreProperties);
        
        btnSelectDescriptor = new javax.swing.JButton();
        // The chooser is kept as a field so its selected file is still there when OkClicked runs.
        protoDescriptorSlect = new javax.swing.JFileChooser();
        lblSetProtoDesc = new javax.swing.JLabel();
        
        lblSetProtoDesc.setText("Protobuf Descriptor:");
        lblSetProtoDesc.setName("lblSetProtoDesc"); // NOI18N

        btnSelectDescriptor.setText("Set...");
        btnSelectDescriptor.setName("btnSelectDescriptor"); // NOI18N
        btnSelectDescriptor.setPreferredSize(new Dimension(65, 23));
        btnSelectDescriptor.addActionListener(this::btnSelectDescriptor);

        // A two-column grid of labels and inputs, followed by the storage-properties row and the
        // protobuf row.
        GroupLayout pChanAttributesLayout = new GroupLayout(pChanAttributes);
        pChanAttributes.setLayout(pChanAttributesLayout);

        pChanAttributesLayout.setHorizontalGroup(
                pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pChanAttributesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pChanAttributesLayout.createSequentialGroup()
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pChanAttributesLayout.createSequentialGroup()
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblChanTTL, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblChanType, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
                .add(lblChanCap, GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblToRealm, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 103, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(lblChanName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 98, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED))
                .add(pChanAttributesLayout.createSequentialGroup()
                .add(lblDeadEventStore, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)
                .add(10, 10, 10)))
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(txtDeadEventStore, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
                .add(cbToRealm, 0, 153, Short.MAX_VALUE)
                .add(txtChannelCapacity, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
                .add(txtChannelTTL, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
                .add(cbChannelType, 0, 153, Short.MAX_VALUE)
                .add(txtChannelName, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)))
                .add(pChanAttributesLayout.createSequentialGroup()
                .add(lblJMSEngine, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 102, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 102, Short.MAX_VALUE)
                .add(btnChannelStoreProperties, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 65, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(pChanAttributesLayout.createSequentialGroup()
                .add(lblSetProtoDesc, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 102, Short.MAX_VALUE)
                .add(btnSelectDescriptor)))
                .addContainerGap())
        );
        
        // Row order from top: name, type, TTL, capacity, parent realm, dead event store, storage
        // properties, protobuf descriptor.
        pChanAttributesLayout.setVerticalGroup(
                pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(pChanAttributesLayout.createSequentialGroup()
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblChanName)
                .add(txtChannelName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblChanType)
                .add(cbChannelType, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblChanTTL)
                .add(txtChannelTTL, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblChanCap)
                .add(txtChannelCapacity, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblToRealm)
                .add(cbToRealm, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblDeadEventStore)
                .add(txtDeadEventStore, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblJMSEngine)
                .add(btnChannelStoreProperties, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(17, Short.MAX_VALUE)
                .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblSetProtoDesc)
                .add(btnSelectDescriptor))
                .addContainerGap(17, Short.MAX_VALUE))
                .add(pChanAttributesLayout.createSequentialGroup())
        );

        btnOK.setText("OK");
        btnOK.setName("OK"); // NOI18N
        btnOK.setPreferredSize(new Dimension(65, 23));
        // OK and Cancel reach OkClicked and CancelClicked through the small callbacks below.
        btnOK.addActionListener(this::okBtnAction);

        btnCancel.setText("Cancel");
        btnCancel.setMaximumSize(new Dimension(47, 23));
        btnCancel.setMinimumSize(new Dimension(47, 23));
        btnCancel.addActionListener(this::cancelBtnAction);

        // The attribute panel sits above a row holding OK and Cancel, which starts 179 pixels from
        // the left edge.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                .add(179, 179, 179)
                .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(btnCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the preferred layout; since resizing is disabled, that size is kept.
        pack();
    }     
    // END: initComponents

    // START: callback methods
    private void cancelBtnAction(ActionEvent evt) {
         CancelClicked();
    }

    private void okBtnAction(ActionEvent evt) {
         OkClicked();
    }

    private void btnStoreProperties(ActionEvent evt) {
        btnStorePropsEditClicked();
    }

    /**
     * Widgets created by initComponents; they are null until it runs, which is why every
     * constructor calls it first.
     */
    private javax.swing.JButton btnSelectDescriptor;
    private javax.swing.JComboBox cbChannelType;
    private javax.swing.JComboBox cbToRealm;
    private javax.swing.JTextField txtChannelCapacity;
    private javax.swing.JTextField txtChannelName;
    private javax.swing.JTextField txtChannelTTL;
    private javax.swing.JTextField txtDeadEventStore;
    private javax.swing.JLabel lblSetProtoDesc;
    /**
     * Its selected file is what OkClicked reads as a new protobuf descriptor; a cancelled choice
     * clears it.
     */
    private javax.swing.JFileChooser protoDescriptorSlect;

    /**
     * On approval, the button shows the chosen file's name, which OkClicked then reads as a new
     * descriptor. On cancel, the selection is cleared and the label reset to "Set...", so
     * OkClicked neither reads a file nor carries over the old descriptors.
     */
    private void btnSelectDescriptor(ActionEvent event) {
             
        if(protoDescriptorSlect.showOpenDialog(myFrame) == JFileChooser.APPROVE_OPTION) { 
            btnSelectDescriptor.setText(protoDescriptorSlect.getSelectedFile().getName());
            
        }
        else {
            protoDescriptorSlect.cancelSelection();
            protoDescriptorSlect.setSelectedFile(null);
            btnSelectDescriptor.setText("Set...");
        }
    }
    
}
