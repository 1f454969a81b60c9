/*
 * Shows a Swing dialog that adds or edits a JNDI connection factory entry for a realm: a name, a
 * connection URL and, for non-queue factories, a durable type. The first constructor opens the add
 * form with no factory. The second takes an existing ConnectionFactoryImpl, pre-fills the fields
 * and adds panels for adding, listing and removing its dynamic properties, which are written into
 * that factory as soon as Add or Remove is used. OK copies the field values into name, rname and
 * durable, validates them and closes, and getResults then puts them into the caller's table under
 * S_NAME, S_RNAME and S_DURABLE. Cancel, or answering No to the edit confirmation, sets the cancel
 * flag instead.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.foundation.gui.table.nConnectionFactoryTableModel;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.roundRobin.Constants;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;

public class nJNDIConFactory extends nBaseDialog {
	
	/**
	 * Type names in the order of the type_* codes below, so a combo index doubles as the code
	 * passed to setnProperty; reordering one list without the other makes values parse as the
	 * wrong type.
	 */
	private static final String[] types = {"Byte","Integer","Short","Long","Boolean","Character","String","Byte[]","Float","Double"};
	/**
	 * Static, so shared by every dialog instance; initOtherComponents clears it before refilling
	 * it with the ten names, and each table refresh builds the Type column's combo from it.
	 */
	private static final ArrayList<String> vTypes = new ArrayList<>();
	/**
	 * Factory being edited; null in add mode, which decides whether the property panels are built
	 * and whether OK asks for confirmation.
	 */
	private ConnectionFactoryImpl conFac;
	private fSortableTableModel propertyModel;
	
	/**
	 * Type codes for setnProperty; each equals the index of its name in types, e.g. type_char 5 is
	 * "Character".
	 */
	private static final int type_byte 		= 0;
	private static final int type_int 		= 1;
	private static final int type_short 	= 2;
	private static final int type_long 		= 3;
	private static final int type_boolean 	= 4;
	private static final int type_char 		= 5;
	private static final int type_string 	= 6;
	private static final int type_byteArray = 7;
	private static final int type_float 	= 8;
	private static final int type_double 	= 9;
	private static final long default_ttl = 0;
	
	/**
	 * Keys under which getResults stores the name, the connection URL and the DurableState.
	 */
	public static final String S_NAME = "N";
	public static final String S_RNAME = "R";
	public static final String S_DURABLE = "SD";
	
	/**
	 * Named, Serial and Shared select the nDurableType of the same name in the durable combo;
	 * DISABLED hides the combo and its label, as used for queue factories.
	 */
	public static enum DurableState {Named,Serial,Shared,DISABLED};
	public static final DurableState DEFAULT_DURABLE_STATE = DurableState.Shared;
	
	/**
	 * Set only by CancelClicked; stays false after a successful OK.
	 */
	private boolean wasCancelled = false;
	/**
	 * name and rname are null until OK is pressed; durable starts as the constructor's state and
	 * is replaced from the combo on OK.
	 */
	private String name;
	private String rname;
	private DurableState durable;
	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnOK;
	private javax.swing.JLabel lblConFactName;
	private javax.swing.JLabel lblConFactRName;
	private javax.swing.JPanel pConFactPanel;
	private javax.swing.JTextField txtConFactName;
	private javax.swing.JTextField txtConFactRName;
	private javax.swing.JComboBox durableList;
	private javax.swing.JLabel lblDurable;
	private javax.swing.JTable tblProperties;
	private javax.swing.JComboBox cbPropertyType;
	private javax.swing.JTextField txtValue;
	private javax.swing.JTextField txtKey;
	
	/**
	 * Add mode: conFac stays null, so initOtherComponents does nothing and only the name, URL and
	 * durable rows are laid out. durable must be set before initComponents, which applies it to
	 * the combo; a null state would throw from the enum switch there.
	 */
	public nJNDIConFactory(Frame owner,nRealmNode node,String conFacRName, DurableState durable) {
		super(owner,node.getName());
		this.setTitle("Add JNDI Connection Factory");
		// With DO_NOTHING_ON_CLOSE the window's close button has no effect, so the dialog ends
		// only through OK or Cancel and wasCancelled stays meaningful.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.durable = durable;
		initComponents();
		initOtherComponents();
		this.setResizable(false);
		txtConFactRName.setText(conFacRName);
	}
	/**
	 * Edit mode: conFac is set before initComponents because that method builds the property input
	 * and list panels only when conFac is non-null.
	 */
	public nJNDIConFactory(Frame owner, nRealmNode parent, String connectionFactoryName, ConnectionFactoryImpl connectionFactory) {
		super(owner,parent.getName());
		this.conFac = connectionFactory;
		this.setTitle("Edit JNDI Connection Factory");
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Queue factories get DISABLED, hiding the durable selector; every other factory maps its
		// current durable type, e.g. a Serial factory preselects Serial.
		if(connectionFactory instanceof QueueConnectionFactory){
			durable = DurableState.DISABLED;
		} else {
			durable = durableTypeToSharedState(connectionFactory);
		}
		propertyModel = new nConnectionFactoryTableModel(conFac,this);
		initComponents();
		initOtherComponents();
		// Overrides the setResizable(false) made inside initComponents, so only the edit form can
		// be resized.
		this.setResizable(true);
		txtConFactRName.setText(connectionFactory.getRNAME());
		txtConFactName.setText(connectionFactoryName);
	}
	
	/**
	 * Called from initComponents after durableList and lblDurable exist; calling it earlier would
	 * dereference null fields. For the three visible states the combo's selection is set to the
	 * matching nDurableType.
	 */
	private void setSharedDurableState(DurableState state){
		switch(state){
			case DISABLED:
				durableList.setVisible(false);
				lblDurable.setVisible(false);
				break;
			case Named:
				durableList.setVisible(true);
				lblDurable.setVisible(true);
				durableList.setSelectedItem(nDurableType.Named);
				break;
			case Shared:
				durableList.setVisible(true);
				lblDurable.setVisible(true);
				durableList.setSelectedItem(nDurableType.Shared);
				break;
			case Serial:
				durableList.setVisible(true);
				lblDurable.setVisible(true);
				durableList.setSelectedItem(nDurableType.Serial);
				break;
		}
	}
	
	/**
	 * Shared and Serial map across; any other durable type, including Named, falls back to Named.
	 */
	private DurableState durableTypeToSharedState(ConnectionFactoryImpl connectionFactory){
		DurableState state = DurableState.Named; 
		if(connectionFactory.getDurableType() == nDurableType.Shared){
			state = DurableState.Shared; 
		} else if(connectionFactory.getDurableType() == nDurableType.Serial){
			state = DurableState.Serial; 
		}
		return state;
	}
	
	/**
	 * Reverse of setSharedDurableState: a hidden combo means DISABLED, otherwise the selected
	 * item's text is matched against the nDurableType names, with Named as the fallback when
	 * nothing matches.
	 */
	private DurableState getDurableState(){
		DurableState state = DurableState.Named;
		if(!durableList.isVisible()){
			state = DurableState.DISABLED;
		} else {
			String selected = durableList.getSelectedItem().toString(); 
			if(selected.equals(nDurableType.Named.toString())){
				state = DurableState.Named;
			} else if(selected.equals(nDurableType.Shared.toString())){
				state = DurableState.Shared;
			} else if(selected.equals(nDurableType.Serial.toString())){
				state = DurableState.Serial;
			}
		}
		return state;
	}
	
	/**
	 * Hands the values captured by the last OK to the caller; a null table is ignored. If OK was
	 * never pressed, name and rname are still null when passed in.
	 */
	@Override
	public void getResults(Hashtable results) {
		if(results != null) {
			results.put(S_NAME,name);
			results.put(S_RNAME,rname);
			results.put(S_DURABLE,durable);
		}
	}

	@Override
	public boolean wasCancelled() {
		return wasCancelled;
	}

	/**
	 * Edit mode only. Replaces the placeholder four-row model with one backed by conFac, fills the
	 * type combo and vTypes in the same loop so both follow the types order, and gives column 2 a
	 * combo editor of the type names.
	 */
	@Override
	public void initOtherComponents()
	{
		if(conFac != null){
			tblProperties.setModel(new nConnectionFactoryTableModel(conFac,this));
			// Cleared first because vTypes is static; without it a second edit dialog would list
			// every type twice.
			vTypes.clear();
			for(String type : types){
				cbPropertyType.addItem(type);
				vTypes.add(type);
			}
			JComboBox typeBox = new JComboBox(vTypes.toArray());
			// Column 2 is the Type column; the editor lets a cell be changed by picking one of the
			// ten names.
			tblProperties.getColumnModel().getColumn(2).setCellEditor(new nTableCellEditor(typeBox));
		}
	}

	/**
	 * Shared by the Cancel button and the No answer in OkClicked; it does not undo properties
	 * already added to or removed from conFac.
	 */
	@Override
	public void CancelClicked()
	{
		setVisible(false);
		wasCancelled = true;
		dispose();
	}

	/**
	 * Captures the field values before any check, so they are stored even when validation then
	 * keeps the dialog open.
	 */
	@Override
	public void OkClicked() {
		name = txtConFactName.getText();
		rname = txtConFactRName.getText();
		durable = getDurableState();
		// Edit mode asks first: Cancel or closing the prompt returns with the dialog still open,
		// No acts as Cancel, and Yes goes on to validation.
		if(conFac != null){
			int answer = JOptionPane.showConfirmDialog(this, "Are you sure you wish to update the changes ");
			if(answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION){
				return;
			} else if(answer == JOptionPane.NO_OPTION){
				CancelClicked();
				return;
			}
		}
		// An empty name or an invalid URL shows an error and returns, leaving the dialog open for
		// correction; any other exception from validation is reported with its message the same
		// way.
		try {
			if(name.isEmpty()){
				JOptionPane.showMessageDialog(this, "Name can not be empty", "JNDI Configuration Creation Error", JOptionPane.ERROR_MESSAGE);
				return;
			} else if(!isRNameValid()){
				JOptionPane.showMessageDialog(this, "Connection URL should contain a list of valid realm names", "JNDI Configuration Creation Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch(Exception e){
			JOptionPane.showMessageDialog(this, e.getMessage(), "JNDI Configuration Creation Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Reached only when every check passed; wasCancelled stays false.
		setVisible(false);
		dispose();
	}
	
	/**
	 * Chooses the check by the first character: a URL starting with "(" is validated as a
	 * round-robin URL, anything else must be accepted by the nSessionAttributes constructor. Only
	 * the two caught exception types mean invalid; other exceptions reach the catch in OkClicked.
	 */
	private boolean isRNameValid() {
		if(rname.startsWith("(")) {
			try {
				Constants.validateRoundRobinUrl(rname);
			} catch (JMSException e) {
				return false;
			}
		} else {
			try {
				new nSessionAttributes(rname);
			} catch (nIllegalArgumentException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the form in three parts: a titled panel with the name, URL and durable rows; in edit
	 * mode, the property input and list panels side by side under it; then the OK and Cancel row.
	 * The groups pConFactHPG and pConFactVPG are filled in that order and attached to the content
	 * pane's layout only at the end, so the edit-mode block must run before the button row is
	 * appended.
	 */
	private void initComponents() {
		btnOK = new javax.swing.JButton();
		btnCancel = new javax.swing.JButton();
		pConFactPanel = new javax.swing.JPanel();
		lblConFactName = new javax.swing.JLabel();
		txtConFactName = new javax.swing.JTextField();
		lblConFactRName = new javax.swing.JLabel();
		txtConFactRName = new javax.swing.JTextField();
		// Filled with every nDurableType, so getDurableState can match the selection by name.
		durableList = new javax.swing.JComboBox(nDurableType.values());
		lblDurable = new javax.swing.JLabel();


		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		btnOK.setText("OK");
		btnOK.setPreferredSize(new java.awt.Dimension(65, 23));
		btnOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okBtnAction(evt);
			}
		});

		btnCancel.setText("Cancel");
		btnCancel.setMaximumSize(new java.awt.Dimension(47, 23));
		btnCancel.setMinimumSize(new java.awt.Dimension(47, 23));
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelBtnAction(evt);
			}
		});

		pConFactPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("JNDI Connection Factory"));
		pConFactPanel.setName("pConFactPanel");
		pConFactPanel.setOpaque(false);

		lblConFactName.setText("Name");
		lblConFactName.setName("lblConFactName");

		txtConFactName.setName("txtConFactName");

		lblConFactRName.setText("Connection URL (RNAME)");
		lblConFactRName.setName("lblConFactRName");

		txtConFactRName.setName("txtConFactRName");

		durableList.setName("Select Durable type"); 

		lblDurable.setText("Durable Type");
		lblDurable.setName("lblDurable");

		// Needs durableList and lblDurable created above; shows or hides them according to the
		// durable state given to the constructor.
		setSharedDurableState(durable);
		
		Insets insets = durableList.getInsets();
		insets.top = insets.top - 4;
		insets.left = insets.left - 4;
		
		// Two columns: labels on the left share one width, fields on the right prefer 460 pixels
		// and stretch; each row aligns on its baseline.
		org.jdesktop.layout.GroupLayout pConFactPanelLayout = new org.jdesktop.layout.GroupLayout(pConFactPanel);
		pConFactPanel.setLayout(pConFactPanelLayout);
		pConFactPanelLayout
		.setHorizontalGroup(pConFactPanelLayout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				pConFactPanelLayout.createSequentialGroup().addContainerGap()
				.add(pConFactPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
						.add(lblConFactName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(lblConFactRName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE)
						.add(lblDurable, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(pConFactPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(txtConFactName, 0, 460, Short.MAX_VALUE)
								.add(txtConFactRName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
								.add(durableList, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE))
								.addContainerGap()));
		pConFactPanelLayout
		.setVerticalGroup(pConFactPanelLayout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				pConFactPanelLayout.createSequentialGroup()
				.add(pConFactPanelLayout.createParallelGroup(
						org.jdesktop.layout.GroupLayout.BASELINE).add(
								lblConFactName).add(
								txtConFactName,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
								.add(pConFactPanelLayout.createParallelGroup(
										org.jdesktop.layout.GroupLayout.BASELINE)
										.add(lblConFactRName)
										.add(txtConFactRName,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
												.add(pConFactPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
														.add(lblDurable).add(durableList,org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
														.addContainerGap()));
		pConFactPanel
		.setLayout(pConFactPanelLayout);

		// pConFactHPG holds the factory panel and, in edit mode, the two property panels;
		// pConFactVPG stacks a gap, the factory panel and a gap, then the optional property
		// panels, then the buttons.
		final org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		GroupLayout.ParallelGroup pConFactHPG = layout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.TRAILING).add(
						org.jdesktop.layout.GroupLayout.LEADING,
						pConFactPanel,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE);
		GroupLayout.SequentialGroup pConFactVPG = layout
		.createSequentialGroup();
		pConFactVPG
		.addContainerGap()
		.add(pConFactPanel,
				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
				org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED);
		// Property editing is built only for an existing factory; add mode never creates
		// tblProperties, txtKey, txtValue or cbPropertyType, so the methods using them run only in
		// edit mode.
		if(conFac != null){
			// jPropertyMenu and jMenuRemove are field initializers, which Java runs before the
			// constructor body, so they exist here even though they are declared at the end of the
			// class.
			jPropertyMenu.add(jMenuRemove);
			jMenuRemove.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					removeAction(e);
				}
			});
			
			JPanel pnlPropertyInput = new JPanel();
			JPanel pnlPropertieList = new JPanel();
			javax.swing.JButton eventButton;
			JLabel lblType = new JLabel();
			txtKey = new JTextField();
			txtValue = new JTextField();
			cbPropertyType = new JComboBox();
			JLabel lblKey = new JLabel();
			JLabel lblValue = new JLabel();
			JScrollPane scrollPane;
			eventButton = new JButton();
			scrollPane = new JScrollPane();
			tblProperties = new JTable();
			eventButton.setText("Add");
			eventButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					 btnAddButtonActionPerformed(e);
				}
			});
			pnlPropertyInput.setBorder(BorderFactory.createTitledBorder("Property Input"));
			lblKey.setText("Key:");
			lblValue.setText("Value:");
			lblType.setText("Type:");
			
			pnlPropertieList.setBorder(BorderFactory.createTitledBorder("Optional Parameter"));
			// Placeholder of four empty rows under the three column titles; initOtherComponents
			// replaces it with a model backed by conFac.
			tblProperties.setModel(new javax.swing.table.DefaultTableModel(
	                new Object [][] {
	                    {null, null, null},
	                    {null, null, null},
	                    {null, null, null},
	                    {null, null, null}
	                },
	                new String [] {
	                    "Key", "Value", "Type"
	                }
	            ));
			// Clicks go through tblPropertiesMouseClicked to propertyTableClicked, which may show
			// the Remove popup.
			tblProperties.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e){
					tblPropertiesMouseClicked(e);
				}
			});
			scrollPane.setViewportView(tblProperties);
			
			final org.jdesktop.layout.GroupLayout jPanelLayout = new org.jdesktop.layout.GroupLayout(
					pnlPropertyInput);
			pnlPropertyInput.setLayout(jPanelLayout);
			jPanelLayout
			.setHorizontalGroup(jPanelLayout
					.createParallelGroup(
							org.jdesktop.layout.GroupLayout.LEADING)
							.add(jPanelLayout
									.createSequentialGroup()
									.addContainerGap()
									.add(jPanelLayout
											.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
											.add(jPanelLayout
													.createSequentialGroup()
													.add(
															jPanelLayout
																	.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING,
																			false)
																			.add(org.jdesktop.layout.GroupLayout.LEADING,
																					lblType,
																					org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																					org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																					Short.MAX_VALUE)
																					.add(org.jdesktop.layout.GroupLayout.LEADING,
																							lblValue, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																							org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																							Short.MAX_VALUE)
																							.add(org.jdesktop.layout.GroupLayout.LEADING,
																									lblKey,
																									org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																									81,
																									org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
																									.add(10, 10, 10)
																									.add(jPanelLayout
																											.createParallelGroup(
																													org.jdesktop.layout.GroupLayout.LEADING)
																													.add(
																															txtValue,
																															org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																															130,
																															Short.MAX_VALUE)
																															.add(cbPropertyType,
																																	0,
																																	130,
																																	Short.MAX_VALUE)
																																	.add(
																																			org.jdesktop.layout.GroupLayout.TRAILING,
																																			jPanelLayout
																																					.createSequentialGroup()
																																					.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
																																					.add(txtKey,
																																							org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																																							130,
																																							Short.MAX_VALUE))))
																																							.add(
																																									org.jdesktop.layout.GroupLayout.TRAILING,
																																									eventButton,
																																									org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																																									60,
																																									org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
																																									.addContainerGap()));
			jPanelLayout.setVerticalGroup(jPanelLayout.createParallelGroup(
					org.jdesktop.layout.GroupLayout.LEADING).add(
					jPanelLayout
							.createSequentialGroup()
							.add(jPanelLayout.createParallelGroup(
									org.jdesktop.layout.GroupLayout.BASELINE)
									.add(lblKey).add(txtKey,org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
									.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
									.add(jPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
											.add(txtValue, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(lblValue)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(jPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(cbPropertyType, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(lblType)).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
											.add(eventButton).addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)));	
			
			final org.jdesktop.layout.GroupLayout panlePropertyListLayout = new org.jdesktop.layout.GroupLayout(
					pnlPropertieList);
			pnlPropertieList.setLayout(panlePropertyListLayout);
			panlePropertyListLayout
			.setHorizontalGroup(panlePropertyListLayout
					.createParallelGroup(
							org.jdesktop.layout.GroupLayout.LEADING)
							.add(panlePropertyListLayout
									.createSequentialGroup()
									.addContainerGap()
									.add(scrollPane,
											org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
											292,
											Short.MAX_VALUE)
											.addContainerGap()));
			panlePropertyListLayout.setVerticalGroup(panlePropertyListLayout
					.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(panlePropertyListLayout
							.createSequentialGroup()
							.add(scrollPane,
									org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
									106, Short.MAX_VALUE).addContainerGap()));
			// Input panel on the left and list panel on the right share the row below the factory
			// panel; vertically both sit in one parallel group so they take the same height.
			pConFactHPG.add(
					layout.createSequentialGroup()
							.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
									.add(pnlPropertyInput,	org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)).addPreferredGap(
											org.jdesktop.layout.LayoutStyle.RELATED)
											.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
													.add(pnlPropertieList, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)));
			pConFactVPG
			.add(
					layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pnlPropertieList, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
							.add(pnlPropertyInput,	org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
					.addPreferredGap(
							org.jdesktop.layout.LayoutStyle.RELATED);
		}

		// Appended after the optional property panels so the buttons are always the bottom row.
		pConFactVPG.add(
				layout.createParallelGroup(
						org.jdesktop.layout.GroupLayout.BASELINE)
					.add(btnCancel, 	org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23,	org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
					.add(btnOK,			org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23,	org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
					.addContainerGap();
		
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pConFactVPG));

		// OK then Cancel are right-aligned in their own row; the content group above them ends
		// with a fixed 20-pixel gap.
		layout.setHorizontalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(layout
								.createParallelGroup(
										org.jdesktop.layout.GroupLayout.LEADING)
								.add(org.jdesktop.layout.GroupLayout.TRAILING,
										layout
										.createSequentialGroup()
										.add(btnOK,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(btnCancel,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.addContainerGap())
								.add(org.jdesktop.layout.GroupLayout.TRAILING,
										layout.createSequentialGroup()
												 		.add(pConFactHPG)
												.add(20, 20, 20)))));

		pConFactPanel
				.getAccessibleContext()
				.setAccessibleName(
						"JNDI Connection Factory");

		// Sizes the dialog to the preferred sizes the layout groups above compute.
		this.pack();
	}

	private void cancelBtnAction(java.awt.event.ActionEvent evt) {
		CancelClicked();
	}

	private void okBtnAction(java.awt.event.ActionEvent evt) {
		OkClicked();
	}
	
	private void btnAddButtonActionPerformed(java.awt.event.ActionEvent evt) {
		addAction(evt);
	}
	
	/**
	 * Parses value according to type, stores it under key in conFac's dynamic properties and
	 * writes the table back. Parse failures throw out to addAction, e.g. type 1 with "12x" fails
	 * in Integer.parseInt and nothing is stored. A type code outside 0 to 9 matches no case and
	 * the table is written back unchanged.
	 */
	private void setnProperty(String key, int type, String value) throws Exception{
		java.util.Hashtable dynamicProperties = conFac.getDynamicProperties();
		switch(type){
		case type_byte:					
				dynamicProperties.put(key, Byte.parseByte(value));
			break;         			
		case type_int:  				
				dynamicProperties.put(key, Integer.parseInt(value));
			break;
		case type_short:		
				dynamicProperties.put(key, Short.parseShort(value));
			break;
		case type_long: 		
				dynamicProperties.put(key, Long.parseLong(value));
			break;
		case type_boolean: 		
			    // Never fails: "true" in any letter case gives true and every other text,
			    // including empty, gives false.
			    dynamicProperties.put(key, Boolean.valueOf(value));
			break;
		// Accepts exactly one character: longer text throws here, and empty text throws when
		// element 0 of the empty array is read.
		case type_char:
				if(value.length() > 1){
					throw new Exception();
				} else {
					dynamicProperties.put(key, value.toCharArray()[0]);
				}
			break;      	
		case type_string: 	
				dynamicProperties.put(key, value);
			break;   	
		case type_byteArray:	
				dynamicProperties.put(key, fStringByteConverter.convert(value));
			break;
		case type_float:
				dynamicProperties.put(key, Float.parseFloat(value));
			break;
		case type_double:
				dynamicProperties.put(key, Double.parseDouble(value));
			break;
		}
		conFac.setDynamicProperties(dynamicProperties);
	}
	
	/**
	 * Reads key, value and the selected combo index, which equals the type code because the combo
	 * follows the types order; with no selection the type stays String. On success the table is
	 * rebuilt from conFac, the type editor reapplied and the key and value fields cleared, while
	 * the chosen type stays selected.
	 */
	private void addAction(ActionEvent e){
		try{
			String key = null;
			int type = type_string;
			String value = null;
			if(txtKey.getText() != null) {
				key = txtKey.getText();
			}
			if(cbPropertyType.getSelectedItem() != null) {
				type = cbPropertyType.getSelectedIndex();
			}
			if(txtValue.getText() != null) {
				value = txtValue.getText();
			}
			setnProperty(key, type, value);
			// A new model makes JTable recreate its columns, dropping the custom editor on column
			// 2, so it is set again on the next lines.
			tblProperties.setModel(new nConnectionFactoryTableModel(conFac,this));
			JComboBox typeBox = new JComboBox(vTypes.toArray());
			tblProperties.getColumnModel().getColumn(2).setCellEditor(new nTableCellEditor(typeBox));
			txtKey.setText("");
			txtValue.setText("");
		} catch (Exception ex){
			if(txtValue.getText() == null){
				JOptionPane.showMessageDialog(this, "Please specify a value! ", "Invalid Property Value", JOptionPane.ERROR_MESSAGE);
			}else if(txtKey.getText() != null && !txtKey.getText().equals("")){
				JOptionPane.showMessageDialog(this, "Invalid property value '" + txtValue.getText() + "' for type " + types[cbPropertyType.getSelectedIndex()], "Invalid Property Value", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, "Please specify a key! ", "Invalid Property Key", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Shows the Remove popup at the click point only for a button other than the left one, with a
	 * row selected whose key still has a value in conFac's dynamic properties.
	 */
	private void propertyTableClicked(MouseEvent e){
		int row = tblProperties.getSelectedRow();
		String key = (String)tblProperties.getValueAt(row, 0);
		if(e.getButton() != MouseEvent.BUTTON1 && row != -1 && conFac.getDynamicProperties().get(key) != null){
			jPropertyMenu.show(this.tblProperties,e.getX(),e.getY());
		}
	}
	
	/**
	 * Removes the key of every selected row directly from the table returned by
	 * getDynamicProperties, without a setDynamicProperties call, then rebuilds the model and
	 * reapplies the type editor. Any exception is printed to standard error.
	 */
	private void removeAction(ActionEvent e){
		try {
			int rows[] = tblProperties.getSelectedRows();
			String key[] = new String[rows.length];
			for(int i=0;i < rows.length;i++){
				key[i] = (String)tblProperties.getValueAt(rows[i], 0);
				conFac.getDynamicProperties().remove(key[i]);
			}
			nConnectionFactoryTableModel mod = new nConnectionFactoryTableModel(conFac,this);
			tblProperties.setModel(mod);
			JComboBox typeBox = new JComboBox(vTypes.toArray());
			tblProperties.getColumnModel().getColumn(2).setCellEditor(new nTableCellEditor(typeBox));
		} catch (Exception e2){
			e2.printStackTrace();
		}
	}
	
	private void tblPropertiesMouseClicked(MouseEvent e){
		propertyTableClicked(e);
	}
	
	/**
	 * Launches the add form with no owner frame and the default Shared durable state; args[0] is
	 * required and also pre-fills the connection URL field.
	 */
	public static void main(String args[]) throws Exception {
		// Opens the add dialog for the realm given as the first argument (RNAME).
		nRealmNode node = new nRealmNode(new nSessionAttributes(args[0]));
		new nJNDIConFactory(null, node, args[0], DEFAULT_DURABLE_STATE).setVisible(true);
	}

	/**
	 * Plain DefaultCellEditor around the given combo, so a Type cell is edited by picking from its
	 * items; the constructor is package-private.
	 */
	public static class nTableCellEditor extends DefaultCellEditor{
		nTableCellEditor(JComboBox comboBox){
			super(comboBox);
		}
	}
	
	/**
	 * Popup shown by propertyTableClicked; its single Remove item is wired to removeAction in
	 * initComponents, in edit mode only.
	 */
	private final JPopupMenu jPropertyMenu = new JPopupMenu();
	private final JMenuItem jMenuRemove = new JMenuItem("Remove Property");
}
