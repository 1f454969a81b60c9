/*
 * Builds a Swing dialog for editing a store's properties: it reads initial values from an
 * nStoreProperties into checkboxes, text fields and a combo box, then hands the edited values back
 * in a Hashtable under fixed string keys. Each constructor saves the properties, type string and
 * channel flag. It then builds the widgets and layout and fills them from the saved properties, in
 * that order, because filling dereferences the widgets. OK and Cancel both hide and dispose the
 * dialog, and only Cancel sets the flag that wasCancelled() reports. getResults copies the current
 * widget contents, and clicking the sync checkbox rewrites the sync and read buffer fields.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * nStorePropertiesDialog is a GUI implementation of administration for store
 * properties.
 */
public class nStorePropertiesDialog extends nBaseDialog {
	/**
	 * Starts false and is set to true only by CancelClicked, so it reads false after OK and true
	 * after Cancel.
	 */
	boolean wasCancelled;
	/**
	 * Source of the initial widget values only; nothing in this dialog writes back into it, so
	 * edited values leave only through getResults.
	 */
	private final nStoreProperties myProps;
	/**
	 * Controls whether the multicast checkbox and fanout archive field are editable; both are
	 * disabled when this is false.
	 */
	private boolean isChannel;
	/**
	 * Compared with "Reliable", "Persistent" and "Mixed" in initOtherComponents to decide whether
	 * events per spindle stays editable; a null value would throw NullPointerException at the
	 * first equals.
	 */
	private String myType;
	
// Variables declaration - do not modify
	private JButton btnCancel;
	private JButton btnOK;
	/**
	 * Holds the three strings "default", "true" and "false", which are mapped to and from the
	 * nChannelAttributes dictionary stamping constants.
	 */
	private JComboBox cbStampDictionary;
	private JCheckBox chkAutoMaint;
	private JCheckBox chkCaching;
	private JCheckBox chkCapacity;
	private JCheckBox chkMulticast;
	private JCheckBox chkReadBuffering;
	private JCheckBox chkReloadCache;
	private JCheckBox chkSync;
	private JTextField eventsPerSpindle;
	private JLabel lbEventsPerSpindle;
	private JLabel lblAutoMaint;
	private JLabel lblCaching;
	private JLabel lblFanoutArchive;
	private JLabel lblHonourCapacity;
	private JLabel lblMulticast;
	private JLabel lblPriority;
	private JLabel lblReadBuffering;
	private JLabel lblReadSize;
	private JLabel lblReloadCaching;
	private JLabel lblStampDictionary;
	private JLabel lblSync;
	private JLabel lblSyncBatch;
	private JLabel lblSyncTime;
	private JPanel pRealmPanel;
	/**
	 * These five inputs are AWT TextFields, while eventsPerSpindle is a Swing JTextField; all are
	 * read the same way through getText.
	 */
	private TextField txtFanoutArchive;
	private TextField txtPriority;
	private TextField txtReadBufferSize;
	private TextField txtSyncBatch;
	private TextField txtSyncTime;
// End of variables declaration

	public nStorePropertiesDialog(Frame parent, nLeafNode node, nStoreProperties props, String aType) {
		// Uses the node's name for the base dialog and the title, and takes the channel flag from
		// the node itself.
		super(parent, node.getName());
		myProps = props;
		myType = aType;
		isChannel = node.isChannel();
		// The fields above must be assigned first because initOtherComponents reads myProps,
		// myType and isChannel, and initComponents must run before it because it creates every
		// widget that initOtherComponents fills.
		initComponents();
		initOtherComponents();
		this.setTitle("Set store properties for " + node.getName());
		// Runs after initComponents has called pack, so the dialog is placed using its final size.
		this.setLocationRelativeTo(parent);
	}
	public nStorePropertiesDialog(Frame parent, nStoreProperties props, boolean isChannel, String aType) {
		// Variant used without a node: the base dialog gets an empty name and the caller supplies
		// the channel flag directly.
		super(parent, "");
		myProps = props;
		this.isChannel = isChannel;
		myType = aType;
		initComponents();
		initOtherComponents();
		this.setTitle("Set store properties");
		this.setLocationRelativeTo(parent);
	}
	
	@Override
	public void OkClicked() {
		// Reads no values and leaves wasCancelled false; the widgets keep their contents after
		// dispose, so getResults still sees what the user entered. Any Throwable from hiding or
		// disposing is reported with a generic error message.
		try{
			setVisible(false);
			this.dispose();
		} catch (Throwable nex){
			JOptionPane.showMessageDialog(this, "Error encountered during properties setting.", "Store Properties Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void CancelClicked() {
		// Only sets the flag; the fields are not reset, so getResults would still return whatever
		// is on screen.
		this.setVisible(false);
		wasCancelled = true;
		this.dispose();
	}

	@Override
	public void getResults(Hashtable properties) {
		// The six checkbox states are stored as autoboxed Booleans.
		properties.put("CACHE", chkCaching.isSelected());
		properties.put("RELOAD", chkReloadCache.isSelected());
		properties.put("CAP", chkCapacity.isSelected());
		properties.put("READBUF", chkReadBuffering.isSelected());
		properties.put("MAINT", chkAutoMaint.isSelected());
		properties.put("SYNC", chkSync.isSelected());
		
		// Text is copied exactly as shown, with no parsing: with read buffering off, READBUFSIZE
		// is the placeholder "N/A", and with sync off, SYNCSIZE and SYNCTIME are also "N/A".
		properties.put("READBUFSIZE", txtReadBufferSize.getText());
		properties.put("SYNCSIZE", txtSyncBatch.getText());
		properties.put("SYNCTIME", txtSyncTime.getText());
		properties.put("FANOUTARCHIVETARGET", txtFanoutArchive.getText());
		// Blank priority becomes "1"; for example an empty field yields "1" and "5" yields "5".
		properties.put("PRIORITY", (txtPriority.getText() == null || txtPriority.getText().length() == 0 ? "1" : txtPriority.getText()));

		// Written even when the checkbox is disabled for non-channel stores, in which case it
		// holds the value loaded from myProps.
		properties.put("MULTICAST", chkMulticast.isSelected());

		// Copied even when the field has been disabled for reliable stores.
		properties.put("EVENTSPERSPINDLE", eventsPerSpindle.getText());
		
		// Maps "true" to DICTIONARY_STAMPING_ENABLED and "false" to DICTIONARY_STAMPING_DISABLED;
		// "default" and anything else map to DICTIONARY_STAMPING_DEFAULT. This is the inverse of
		// the switch in initOtherComponents.
		String sSelection = (String) cbStampDictionary.getSelectedItem();
		if (sSelection.equals("true"))
			properties.put("STAMPDICT", nChannelAttributes.DICTIONARY_STAMPING_ENABLED);
		else if (sSelection.equals("false"))
			properties.put("STAMPDICT", nChannelAttributes.DICTIONARY_STAMPING_DISABLED);
		else
			properties.put("STAMPDICT", nChannelAttributes.DICTIONARY_STAMPING_DEFAULT);
	}

	@Override
	public boolean wasCancelled() {
		return wasCancelled;
	}

	@Override
	public void initOtherComponents() {
		// Called once from each constructor, after initComponents, to copy myProps into the
		// widgets and set which inputs are enabled.
		chkCaching.setSelected(myProps.getEnableCaching());
		chkReloadCache.setSelected(myProps.getCacheOnReload());
		chkCapacity.setSelected(myProps.getHonorCapacityWhenFull());
		chkReadBuffering.setSelected(myProps.getEnableReadBuffering());
		
		// The buffer size is shown only when read buffering is on; otherwise the field gets the
		// placeholder "N/A", which resetSyncValues later tests for.
		if(myProps.getEnableReadBuffering()){
			txtReadBufferSize.setText(String.valueOf(myProps.getReadBufferSize()));
		} else {
			txtReadBufferSize.setText("N/A");
		}

		chkAutoMaint.setSelected(myProps.getPerformAutomaticMaintenance());
		// The loaded multicast value is shown even for non-channels, but greyed out there.
		chkMulticast.setSelected(myProps.enableMulticast());

		chkMulticast.setEnabled(isChannel);
		// Any stamping value other than the disabled or enabled constants selects "default".
		switch(myProps.getStampDictionary()) {
			case nChannelAttributes.DICTIONARY_STAMPING_DISABLED:
				cbStampDictionary.setSelectedItem("false");
				break;
			case nChannelAttributes.DICTIONARY_STAMPING_ENABLED:
				cbStampDictionary.setSelectedItem("true");
				break;
			default:
				cbStampDictionary.setSelectedItem("default");
				break;
		}
		
		// setSelected does not fire an ActionEvent, so resetSyncValues does not run here and the
		// loaded sync values below are not overwritten by its defaults.
		chkSync.setSelected(myProps.canSyncOnEachWrite());
		
		txtFanoutArchive.setText(myProps.getFanoutArchiveTarget());

		// Batch size and batch time are shown only when sync on each write is on; otherwise both
		// show "N/A".
		if(myProps.canSyncOnEachWrite()){
			txtSyncBatch.setText(String.valueOf(myProps.getSyncMaxBatchSize()));
			txtSyncTime.setText(String.valueOf(myProps.getSyncBatchTime()));
		} else {
			txtSyncBatch.setText("N/A");
			txtSyncTime.setText("N/A");
		}
		
		// The fanout target is still loaded, and still returned by getResults, when the field is
		// disabled for non-channels.
		txtFanoutArchive.setEnabled(isChannel);
		txtPriority.setText(String.valueOf(myProps.getPriority()));


		// 1 = reliable, 2 = persistent, 3 = mixed
		int aType = nChannelAttributes.PERSISTENT_TYPE;
		if (myType.equals("Reliable")) {
			aType = nChannelAttributes.RELIABLE_TYPE;
		} else if (myType.equals("Persistent")) {
			aType = nChannelAttributes.PERSISTENT_TYPE;
		} else if (myType.equals("Mixed")) {
			aType = nChannelAttributes.MIXED_TYPE;
		}

		// The field is always filled, then disabled only when the type resolves to RELIABLE_TYPE.
		// For example, "Reliable" gives RELIABLE_TYPE, which matches neither branch of the test,
		// so the field is disabled; "Mixed" and "Persistent" leave it enabled.
		eventsPerSpindle.setText(String.valueOf(myProps.getMultiFileEventsPerSpindle()));
		if (aType == nChannelAttributes.PERSISTENT_TYPE || aType == nChannelAttributes.MIXED_TYPE) {
			// Leave as enabled
		} else {
			eventsPerSpindle.setEnabled(false);
		}

	}

	/**
	 * Runs whenever the sync checkbox fires. It overwrites both sync fields with fixed defaults
	 * (50 and 20 ms) or with N/A, so any loaded or typed sync values are lost. The read buffer
	 * size becomes 10240 only when read buffering is on and the field still shows N/A, and N/A
	 * when read buffering is off. Read buffering has no listener of its own, and its field
	 * changes only here.
	 */
	private void resetSyncValues(){
		// The checkbox has already changed state when its ActionListener runs, so isSelected gives
		// the new state; switching sync on therefore shows 50 and 20.
		if(chkSync.isSelected()){
			txtSyncBatch.setText("50");
			txtSyncTime.setText("20");
		} else {
			txtSyncBatch.setText("N/A");
			txtSyncTime.setText("N/A");
		}
		
		if(chkReadBuffering.isSelected()){
			// Matches the placeholder exactly, so a size the user typed, such as "4096", survives
			// a sync toggle while read buffering stays on.
			if("N/A".equals(txtReadBufferSize.getText())){
				txtReadBufferSize.setText("10240");
			}
		} else {
			txtReadBufferSize.setText("N/A");
		}
	}
	
    private void initComponents()
    {

        // Creates every widget, sets their labels, sizes and listeners, arranges them with two
        // GroupLayouts (one for the titled panel, one for the content pane) and finally packs the
        // dialog.
        pRealmPanel = new JPanel();
        lblReloadCaching = new JLabel();
        lblCaching = new JLabel();
        chkCaching = new JCheckBox();
        lblReadSize = new JLabel();
        lblReadBuffering = new JLabel();
        chkReadBuffering = new JCheckBox();
        chkReloadCache = new JCheckBox();
        lblSync = new JLabel();
        chkSync = new JCheckBox();
        lblSyncBatch = new JLabel();
        lblSyncTime = new JLabel();
        txtReadBufferSize = new TextField();
        txtSyncBatch = new TextField();
        txtSyncTime = new TextField();
        lblHonourCapacity = new JLabel();
        chkCapacity = new JCheckBox();
        lblAutoMaint = new JLabel();
        chkAutoMaint = new JCheckBox();
        txtFanoutArchive = new TextField();
        lblFanoutArchive = new JLabel();
        txtPriority = new TextField();
        lblPriority = new JLabel();
        lblMulticast = new JLabel();
        chkMulticast = new JCheckBox();
        lblStampDictionary = new JLabel();
        cbStampDictionary = new JComboBox();
        lbEventsPerSpindle = new JLabel();
        eventsPerSpindle = new JTextField();
        btnOK = new JButton();
        btnCancel = new JButton();

        // The window's close control does not dispose the dialog itself, so the OK and Cancel
        // buttons are the shown paths that close it and set the result state.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        pRealmPanel.setBorder(BorderFactory.createTitledBorder("Storage Properties"));
        pRealmPanel.setName("Storage Properties"); // NOI18N

        lblReloadCaching.setText("Cache On Reload:");
        // Labels get a fixed 43 by 14 minimum and preferred size; the horizontal layout below
        // gives them a Short.MAX_VALUE maximum so they can widen to the label column.
        lblReloadCaching.setMaximumSize(new Dimension(43, 14));
        lblReloadCaching.setMinimumSize(new Dimension(43, 14));
        lblReloadCaching.setName("lblRealmName"); // NOI18N
        lblReloadCaching.setPreferredSize(new Dimension(43, 14));

        lblCaching.setText("Enable Caching:");
        lblCaching.setMaximumSize(new Dimension(43, 14));
        lblCaching.setMinimumSize(new Dimension(43, 14));
        lblCaching.setName("lblRealmName"); // NOI18N
        lblCaching.setPreferredSize(new Dimension(43, 14));

        chkCaching.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkCaching.setMargin(new Insets(0, 0, 0, 0));

        lblReadSize.setText("Read Buffer Size:");
        lblReadSize.setMaximumSize(new Dimension(43, 14));
        lblReadSize.setMinimumSize(new Dimension(43, 14));
        lblReadSize.setName("lblRealmName");
        lblReadSize.setPreferredSize(new Dimension(43, 14));

        lblReadBuffering.setText("Enable Read Buffering:");
        lblReadBuffering.setMaximumSize(new Dimension(43, 14));
        lblReadBuffering.setMinimumSize(new Dimension(43, 14));
        lblReadBuffering.setName("lblRealmName"); // NOI18N
        lblReadBuffering.setPreferredSize(new Dimension(43, 14));

        chkReadBuffering.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkReadBuffering.setMargin(new Insets(0, 0, 0, 0));

        chkReloadCache.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkReloadCache.setMargin(new Insets(0, 0, 0, 0));

        lblSync.setText("Sync Each Write:");
        lblSync.setMaximumSize(new Dimension(43, 14));
        lblSync.setMinimumSize(new Dimension(43, 14));
        lblSync.setName("lblRealmName"); // NOI18N
        lblSync.setPreferredSize(new Dimension(43, 14));

        chkSync.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkSync.setMargin(new Insets(0, 0, 0, 0));
        // Fires on user clicks, not on setSelected, and routes through chkSyncActionPerformed to
        // resetSyncValues.
        chkSync.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                chkSyncActionPerformed(evt);
            }
        });

        lblSyncBatch.setText("Sync Batch Size:");

        lblSyncTime.setText("Sync Batch Time (ms):");
        lblSyncTime.setMaximumSize(new Dimension(43, 14));
        lblSyncTime.setMinimumSize(new Dimension(43, 14));
        lblSyncTime.setName("lblRealmName"); // NOI18N
        lblSyncTime.setPreferredSize(new Dimension(43, 14));

        lblHonourCapacity.setText("Honour Capacity:");
        lblHonourCapacity.setMaximumSize(new Dimension(43, 14));
        lblHonourCapacity.setMinimumSize(new Dimension(43, 14));
        lblHonourCapacity.setName("lblHonorCapacity"); // NOI18N
        lblHonourCapacity.setPreferredSize(new Dimension(43, 14));

        chkCapacity.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkCapacity.setMargin(new Insets(0, 0, 0, 0));

        lblAutoMaint.setText("Auto Maintenance:");
        lblAutoMaint.setMaximumSize(new Dimension(43, 14));
        lblAutoMaint.setMinimumSize(new Dimension(43, 14));
        lblAutoMaint.setName("lblRealmName"); // NOI18N
        lblAutoMaint.setPreferredSize(new Dimension(43, 14));

        chkAutoMaint.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkAutoMaint.setMargin(new Insets(0, 0, 0, 0));

        lblFanoutArchive.setText("Fanout Archive Target:");
        lblFanoutArchive.setMaximumSize(new Dimension(43, 14));
        lblFanoutArchive.setMinimumSize(new Dimension(43, 14));
        lblFanoutArchive.setName("lblFanooutArchive"); // NOI18N
        lblFanoutArchive.setPreferredSize(new Dimension(43, 14));

        lblPriority.setText("Priority:");
        lblPriority.setMaximumSize(new Dimension(43, 14));
        lblPriority.setMinimumSize(new Dimension(43, 14));
        lblPriority.setName("lblFanooutArchive"); // NOI18N
        lblPriority.setPreferredSize(new Dimension(43, 14));

        lblMulticast.setText("Enable Multicast:");

        chkMulticast.setBorder(null);

        lblStampDictionary.setText("Stamp Dictionary:");

        // "default" is first, so it is the initial selection until initOtherComponents selects the
        // stored value.
        cbStampDictionary.setModel(new DefaultComboBoxModel<>(new String[] { "default", "true", "false" }));
        cbStampDictionary.setToolTipText("Set this property to override the server-wide configuration; \"default\" " +
			"means the engine will fall back to the global server setting");
        // Routes to cbStampDictionaryActionPerformed, whose body is empty; the selection is only
        // read later by getResults.
        cbStampDictionary.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                cbStampDictionaryActionPerformed(evt);
            }
        });
        lbEventsPerSpindle.setText("Events Per Spindle");
        lbEventsPerSpindle.setMaximumSize(new Dimension(43, 14));
        lbEventsPerSpindle.setMinimumSize(new Dimension(43, 14));
        lbEventsPerSpindle.setName("lblFanooutArchive"); // NOI18N
        lbEventsPerSpindle.setPreferredSize(new Dimension(43, 14));
        lbEventsPerSpindle.setToolTipText("This field enables multiple files to be used to store events for a single store, this field sets the number of events allowed per file. ");

        // The input shares the label's tooltip so hovering over either shows the same text.
        eventsPerSpindle.setToolTipText(lbEventsPerSpindle.getToolTipText());

        GroupLayout pRealmPanelLayout = new GroupLayout(pRealmPanel);
        pRealmPanel.setLayout(pRealmPanelLayout);
        // Lays out two columns: every label in the left group, every input in the right. The inner
        // parallel group is created non-resizable, so inputs with a Short.MAX_VALUE maximum
        // stretch to that group's common width. The multicast and stamp dictionary labels sit in a
        // sequential group padded by a gap of preferred width 58.
        pRealmPanelLayout.setHorizontalGroup(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pRealmPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblAutoMaint, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblHonourCapacity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblCaching, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblReloadCaching, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblReadBuffering, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblReadSize, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblSync, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblSyncBatch, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblSyncTime, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblFanoutArchive, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblPriority, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(pRealmPanelLayout.createSequentialGroup()
		                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
			                .add(lblMulticast)
			                .add(lblStampDictionary))
		                .add(0, 58, Short.MAX_VALUE))
                    .add(lbEventsPerSpindle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(cbStampDictionary, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		            .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
	                    .add(chkMulticast)
	                    .add(txtPriority, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                    .add(txtFanoutArchive, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                    .add(chkCaching)
	                    .add(chkReloadCache)
	                    .add(chkReadBuffering)
	                    .add(chkSync)
	                    .add(txtSyncBatch, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                    .add(txtSyncTime, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                    .add(txtReadBufferSize, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                    .add(chkAutoMaint, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
	                    .add(chkCapacity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                    .add(eventsPerSpindle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		        )
                .addContainerGap())
        );
        // Stacks one row per label and input pair, in this order: auto maintenance, capacity,
        // caching, reload, read buffering, multicast, read size, sync, batch size, batch time,
        // fanout, priority, events per spindle, stamp dictionary. The events per spindle row
        // offsets its label by 2 pixels with height 25, while the field follows a preferred gap
        // with height 20.
        pRealmPanelLayout.setVerticalGroup(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pRealmPanelLayout.createSequentialGroup()
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(chkAutoMaint)
                    .add(lblAutoMaint, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .add(7, 7, 7)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(chkCapacity)
                    .add(lblHonourCapacity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(chkCaching)
                    .add(lblCaching, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblReloadCaching, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(chkReloadCache))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(chkReadBuffering)
                    .add(lblReadBuffering, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(chkMulticast)
                    .add(lblMulticast))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblReadSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(txtReadBufferSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblSync, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .add(chkSync))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtSyncBatch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblSyncBatch))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtSyncTime, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .add(lblSyncTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtFanoutArchive, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .add(lblFanoutArchive, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtPriority, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .add(lblPriority, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .add(pRealmPanelLayout.createParallelGroup(GroupLayout.LEADING)
		        .add(pRealmPanelLayout.createSequentialGroup()
			        .add(2,2,2)
		            .add(lbEventsPerSpindle, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
	            .add(pRealmPanelLayout.createSequentialGroup()
		            .addPreferredGap(LayoutStyle.RELATED)
		            .add(eventsPerSpindle, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRealmPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblStampDictionary)
                    .add(cbStampDictionary, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	            .addContainerGap(14, Short.MAX_VALUE))
	    );

        // Gives the multicast label an empty accessible name.
        lblMulticast.getAccessibleContext().setAccessibleName("");

        // OK is fixed at 65 by 23, and the content pane layout also gives Cancel a height of 23,
        // so both buttons share one baseline row.
        btnOK.setText("OK");
        btnOK.setMaximumSize(new Dimension(65, 23));
        btnOK.setMinimumSize(new Dimension(65, 23));
        btnOK.setPreferredSize(new Dimension(65, 23));
        btnOK.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                btnOKokBtnAction(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                btnCancelcancelBtnAction(evt);
            }
        });

        // The content pane holds the storage panel, with OK and Cancel beneath it, pushed right by
        // a zero-minimum stretching gap.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel))
                    .add(pRealmPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(pRealmPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(7, 7, 7)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout; because setResizable(false) was called
        // earlier, this size stays fixed.
        pack();
    }

	private void btnCancelcancelBtnAction(ActionEvent evt) {//GEN-FIRST:event_btnCancelcancelBtnAction
		// Delegates to CancelClicked, which sets wasCancelled before disposing.
		CancelClicked();
    }//GEN-LAST:event_btnCancelcancelBtnAction

	private void btnOKokBtnAction(ActionEvent evt) {//GEN-FIRST:event_btnOKokBtnAction
		// Delegates to OkClicked, which hides and disposes without touching wasCancelled.
		OkClicked();
    }//GEN-LAST:event_btnOKokBtnAction

	private void cbStampDictionaryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbStampDictionaryActionPerformed

	}//GEN-LAST:event_cbStampDictionaryActionPerformed

	private void chkSyncActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkSyncActionPerformed
		// The only caller of resetSyncValues, so the sync and read buffer placeholders change only
		// when the user toggles sync.
		resetSyncValues();
	}//GEN-LAST:event_chkSyncActionPerformed
}
