/*
 * Collects the options for importing a realm from XML or exporting it to XML: a file path and a
 * set of checkboxes. The constructor records the mode, builds every component through
 * initComponents and then relabels the mode-specific texts. The file button opens a chooser that
 * forces an .xml extension and starts from the last file picked by any instance of this dialog. OK
 * checks the path and that at least one box is ticked before hiding the dialog, while Cancel sets
 * a flag. The caller then reads wasCancelled and getResults, which copies each box and the path
 * text into a Hashtable under fixed keys.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialog window whose methods are driven by the button and checkbox listeners wired up in
 * initComponents. Its results stay readable through getResults after dispose, because they come
 * from the component fields.
 */
public class nXMLDialog extends nBaseDialog {

	private static final long	serialVersionUID	= 1L;
	/**
	 * Becomes true only in CancelClicked. A successful OkClicked leaves it false, so the caller
	 * can tell the two ways the dialog closed apart.
	 */
	private boolean				wasCancelled		= false;
	/**
	 * Written by OkClicked from the text field and by fileOpenAction after the extension is
	 * normalised. getResults reads the text field instead, so this copy is not what the caller
	 * receives.
	 */
	private String fileName = null;
	/**
	 * Values for mode. Only IMPORT is tested anywhere, so any other value behaves as export.
	 */
	private static final int IMPORT = 0;
	private static final int EXPORT = 1;
	private int mode = EXPORT;
	/**
	 * Static, so every dialog instance shares it. The next chooser opens with this file
	 * preselected, whichever mode is in use. It is volatile and is read once into a local in
	 * fileOpenAction.
	 */
	private static volatile File lastOpened = null;
	/**
	 * Read by initComponents for the realm and cluster panel titles, so it must be set before
	 * initComponents runs.
	 */
	private String modeString = "Export";
	
	/**
	 * The realm argument is used only for its name, which goes to the base dialog. The order
	 * matters: mode and modeString must be set first, because initComponents reads modeString when
	 * it titles the panels.
	 */
	public nXMLDialog(Frame parent, nRealmNode realm, boolean importMode) {
		super(parent, realm.getName());
		mode=importMode?IMPORT:EXPORT;
		modeString=(importMode?"Import":"Export");
		initComponents();
		String title;
		// This runs after initComponents, so these texts replace the generic "File Location:" and
		// "All:" set there. For example, import mode shows "Import from" and "Import all".
		if (importMode)
		{
			title = "Import realm from XML";
			lblFile.setText("Import from");
			lblAll.setText("Import all");
		}
		else
		{
			title = "Export realm to XML";
			lblFile.setText("Export to");
			lblAll.setText("Export all");
		}
		setTitle(title);
	}

	/**
	 * Validates the form and closes the dialog only when every check passes. On any failure it
	 * shows an error box and returns with the dialog still open and wasCancelled still false.
	 */
	@Override
	public void OkClicked() {
		try {
			try {
				// An empty text field fails here in both modes.
				fileName = txtFile.getText();
				if (fileName == null || fileName.length()==0)
				 {
				 	JOptionPane.showMessageDialog(this,"Invalid file name specified. Please enter a valid file.","Import / Export XML Error",JOptionPane.ERROR_MESSAGE);
				 	return;
				 }
				 else if (!(new File(fileName).exists()) && mode==IMPORT)
				 {
				 	JOptionPane.showMessageDialog(this,"Invalid file name specified. Please enter a valid file.","Import / Export XML Error",JOptionPane.ERROR_MESSAGE);
				 	return;
				 }
			} catch (Exception e2) {
				if (mode == IMPORT)
				{
					JOptionPane.showMessageDialog(this,"Invalid file name specified. Please enter a valid file.","Import / Export XML Error",JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// Passes if any one of the seventeen boxes, chkAll included, is ticked. Ticking All
			// alone is enough, because AllClickedAction has already ticked every other box.
			if (!chkAll.isSelected()				&&
				!chkCluster.isSelected()			&&
				!chkRealms.isSelected()				&&
				!chkRealmsACL.isSelected()			&&
				!chkRealmsConfig.isSelected()		&&
				!chkRealmSchedule.isSelected()		&&
				!chkChanJndi.isSelected()			&&
				!chkChannels.isSelected()			&&
				!chkChannelAcls.isSelected()		&&
				!chkQueues.isSelected()				&&
				!chkQueueAcls.isSelected()			&&
				!chkInterfaces.isSelected()			&&
				!chkPlugins.isSelected()			&&
				!chkVia.isSelected()				&&
				!chkJoins.isSelected() 				&&
				!chkDurables.isSelected()			&&
				!chkDataGroups.isSelected())
			{
				JOptionPane.showMessageDialog(this, "Invalid options specified. Please select what you wish to import / export.","Import / Export XML Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Hides the dialog before releasing its native resources. The component fields keep
			// their state for the later getResults call.
			setVisible(false);
			dispose();
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, "Error reported : " + e.getMessage(),"Export Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

	@Override
	public void CancelClicked() {
		setVisible(false);
		wasCancelled = true;
		dispose();
	}

	@Override
	public void getResults(Hashtable hashtable) {
		hashtable.put("CLUSTER", 		chkCluster.isSelected());
		hashtable.put("REALMS", 		chkRealms.isSelected());
		hashtable.put("REALMACL", 		chkRealmsACL.isSelected());
		hashtable.put("REALMCFG", 		chkRealmsConfig.isSelected());
		hashtable.put("CHANNELS", 		chkChannels.isSelected());
		hashtable.put("CHANNELACLS", 	chkChannelAcls.isSelected());
		hashtable.put("JOINS", 			chkJoins.isSelected());
		hashtable.put("DURABLES", 		chkDurables.isSelected());
		hashtable.put("QUEUES", 		chkQueues.isSelected());
		hashtable.put("QUEUEACLS", 		chkQueueAcls.isSelected());
		hashtable.put("INTERFACES", 	chkInterfaces.isSelected());
		hashtable.put("PLUGINS", 		chkPlugins.isSelected());
		hashtable.put("VIA", 			chkVia.isSelected());
		hashtable.put("SCHEDULER", 		chkRealmSchedule.isSelected());
		hashtable.put("DATAGROUPS", 	chkDataGroups.isSelected());
		hashtable.put("FILENAME",		txtFile.getText());
		hashtable.put("CHANNELJNDI",	chkChanJndi.isSelected());
	}

	@Override
	public boolean wasCancelled() {
		return wasCancelled;
	}
	
	/**
	 * Copies the All state onto the sixteen other boxes. While All is ticked it also disables
	 * them, so the user cannot untick one of them individually. Unticking All clears every box and
	 * enables them all again. setSelected fires no ActionEvent, so these calls do not re-enter
	 * this handler.
	 */
	void AllClickedAction() {
		try {
			chkRealmsACL.setSelected(chkAll.isSelected());
			chkRealms.setSelected(chkAll.isSelected());
			chkCluster.setSelected(chkAll.isSelected());
			chkRealmsConfig.setSelected(chkAll.isSelected());
			chkRealmSchedule.setSelected(chkAll.isSelected());
			chkChanJndi.setSelected(chkAll.isSelected());
			chkChannels.setSelected(chkAll.isSelected());
			chkChannelAcls.setSelected(chkAll.isSelected());
			chkJoins.setSelected(chkAll.isSelected());
			chkDurables.setSelected(chkAll.isSelected());
			chkQueues.setSelected(chkAll.isSelected());
			chkQueueAcls.setSelected(chkAll.isSelected());
			chkInterfaces.setSelected(chkAll.isSelected());
			chkPlugins.setSelected(chkAll.isSelected());
			chkVia.setSelected(chkAll.isSelected());
			chkDataGroups.setSelected(chkAll.isSelected());
			
			// The enabled state is the inverse of All. Each box is therefore editable exactly when
			// All is off.
			chkRealms.setEnabled(!chkAll.isSelected());
			chkCluster.setEnabled(!chkAll.isSelected());
			chkRealmsACL.setEnabled(!chkAll.isSelected());
			chkRealmsConfig.setEnabled(!chkAll.isSelected());
			chkRealmSchedule.setEnabled(!chkAll.isSelected());
			chkChanJndi.setEnabled(!chkAll.isSelected());
			chkChannels.setEnabled(!chkAll.isSelected());
			chkChannelAcls.setEnabled(!chkAll.isSelected());
			chkJoins.setEnabled(!chkAll.isSelected());
			chkDurables.setEnabled(!chkAll.isSelected());
			chkQueues.setEnabled(!chkAll.isSelected());
			chkQueueAcls.setEnabled(!chkAll.isSelected());
			chkInterfaces.setEnabled(!chkAll.isSelected());
			chkPlugins.setEnabled(!chkAll.isSelected());
			chkVia.setEnabled(!chkAll.isSelected());
			chkDataGroups.setEnabled(!chkAll.isSelected());		
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, "Error reported : " + e.getMessage(),"Import / Export Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Import uses a plain open dialog. Export uses a save dialog that asks before overwriting.
	 * Both start from the shared lastOpened file.
	 */
	void fileOpenAction() {
		JFileChooser chooser;
		if (mode == IMPORT)
		{
			chooser = new JFileChooser();
		}
		else
		{
			// Overrides approval so that an existing target is confirmed before the chooser
			// closes. It checks the name with the .xml extension added, the same path that ends up
			// in the text field. For example, choosing "realm" tests whether "realm.xml" exists.
			chooser = new JFileChooser()
			{
				public void approveSelection()
				{
					if (new File(CheckCorrectFileType(getSelectedFile().getAbsolutePath(), "xml")).exists())
					{
						// Yes accepts the file and Cancel closes the chooser without a choice. No,
						// or closing the prompt (CLOSED_OPTION), falls to the default branch,
						// which keeps the chooser open so the user can pick another name.
						switch(JOptionPane.showConfirmDialog(this, "The file already exists. Do you want to overwrite it?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION))
						{
						case JOptionPane.YES_OPTION:
							super.approveSelection();
							return;
						case JOptionPane.CANCEL_OPTION:
							cancelSelection();
							return;
						default:
							return;
						}
					}
					super.approveSelection();
				}
			};
		};

		File f;
		// Reads the volatile field once, so the null test and the use see the same value.
		if ((f=lastOpened)!=null)
		{
			chooser.setSelectedFile(f);
		}

		int returnVal;
		if (mode == IMPORT)
			returnVal = chooser.showOpenDialog(this);
		else
			returnVal = chooser.showSaveDialog(this);

		// Cancelling the chooser leaves the text field, fileName and lastOpened unchanged.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The three writes happen while holding the dialog's monitor. lastOpened is then
			// stored as the normalised path, so the next chooser starts at the .xml name.
			synchronized (this) {
				try {
					// A null selected file would throw here. That case is caught below and
					// reported as an invalid file.
					fileName = CheckCorrectFileType(chooser.getSelectedFile().getAbsolutePath(), "xml");
					txtFile.setText(fileName);
					lastOpened = new File(fileName);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this,"This does not appear to be a valid file","Import / Export Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	// Makes sure the path ends with the given extension, replacing any other extension of the file name
	private String CheckCorrectFileType(String fileName, String ext) {
		String newFileName = fileName;
		// A null path or an empty extension is returned unchanged, because there is nothing to
		// append.
		if (fileName == null || ext==null || ext.isEmpty()) return newFileName;
		ext = "." + ext;
		int i = fileName.length();
		int x = fileName.lastIndexOf(".");
		// Only a dot after the last separator counts, and either separator style is accepted. In
		// "C:\my.dir\realm" the dot belongs to a directory, so x is less than sep and the result
		// is "C:\my.dir\realm.xml".
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		String fileExt = "";
		// With no dot and no separator, x and sep are both -1, so the test fails and i stays at
		// the full length.
		if (x > sep) {
			fileExt = fileName.substring(x, fileName.length());
			i = x;
		}
		// The comparison ignores case, so "/tmp/realm.XML" is kept as it is. "/tmp/realm.txt" has
		// ".txt" cut at x and becomes "/tmp/realm.xml". A trailing "/tmp/realm." gives fileExt "."
		// and also becomes "/tmp/realm.xml".
		if (!fileExt.equalsIgnoreCase(ext))
		{
			String f = fileName;
			f = f.substring(0, i);
			
			f += ext;
			newFileName=f;
		}
		return newFileName; 
	}
	
	
	/**
	 * Left empty here: every component of this dialog is created in initComponents, which the
	 * constructor calls directly.
	 */
	@Override
	public void initOtherComponents() {
	}

	/**
	 * These component fields are all created in initComponents. OkClicked, getResults and
	 * AllClickedAction read the checkboxes and the text field long after layout, so these fields
	 * form the dialog's whole state.
	 */
	private JCheckBox	chkRealms;
	private JLabel		lblRealmConfig;
	private JLabel		lblRealms;
	private JPanel		pRealmPanel;
	private JLabel		lblRealmsACL;
	private JCheckBox	chkRealmsACL;
	private JLabel		lblRealmsSchedules;
	private JCheckBox	chkRealmSchedule;
	private JButton		btnOK;
	private JPanel		pClusterPanel;
	private JLabel		lblCluster;
	private JCheckBox	chkCluster;
	private JButton		btnCancel;
	private JLabel		lblQueues;
	private JLabel		lblQueueAcls;
	private JCheckBox	chkQueues;
	private JCheckBox	chkQueueAcls;
	private JPanel		pQueuePanel;
	private JPanel		pAllPanel;
	private JCheckBox	chkAll;
	private JLabel		lblAll;
	private JPanel		pChanPanel;
	private JLabel		lblChannels;
	private JLabel		lblChannelAcls;
	private JCheckBox	chkChannels;
	private JCheckBox	chkChannelAcls;
	private JLabel		lblJoins;
	private JCheckBox	chkJoins;
	private JLabel		lblDurables;
	private JCheckBox	chkDurables;
	private JCheckBox	chkRealmsConfig;
	private JLabel		lblInterfaces;
	private JCheckBox	chkInterfaces;
	private JLabel		lblChanJndi;
	private JCheckBox	chkChanJndi;
	private JPanel		pInterfacePanel;
	private JLabel		lblVia;
	private JCheckBox	chkVia;
	private JLabel		lblPlugins;
	private JCheckBox	chkPlugins;
	private JPanel			pFilePanel;
	private JLabel			lblFile;
	private JTextField		txtFile;
	private JButton			btnFile;
	private JPanel			dataGroupsPanel;
	private JLabel			lblDataGroups;
	private JCheckBox		chkDataGroups;

	/**
	 * Creates every component, then builds one GroupLayout per titled panel and a content layout
	 * that arranges the panels, and finally packs the dialog. It relies on modeString already
	 * being set and must run before the constructor's relabelling.
	 */
	private void initComponents() {
		pInterfacePanel = new JPanel();
		lblInterfaces = new JLabel();
		chkInterfaces = new JCheckBox();
		lblVia = new JLabel();
		chkVia = new JCheckBox();
		lblPlugins = new JLabel();
		chkPlugins = new JCheckBox();
		pRealmPanel = new JPanel();
		lblRealmConfig = new JLabel();
		lblRealms = new JLabel();
		chkRealms = new JCheckBox();
		lblRealmsACL = new JLabel();
		chkRealmsACL = new JCheckBox();
		lblRealmsSchedules = new JLabel();
		chkRealmSchedule = new JCheckBox();
		chkRealmsConfig = new JCheckBox();
		pAllPanel = new JPanel();
		lblAll = new JLabel();
		chkAll = new JCheckBox();
		btnOK = new JButton();
		pClusterPanel = new JPanel();
		lblCluster = new JLabel();
		chkCluster = new JCheckBox();
		btnCancel = new JButton();
		pQueuePanel = new JPanel();
		lblQueues = new JLabel();
		lblQueueAcls = new JLabel();
		chkQueues = new JCheckBox();
		chkQueueAcls = new JCheckBox();
		pChanPanel = new JPanel();
		lblChannels = new JLabel();
		lblChannelAcls = new JLabel();
		chkChannels = new JCheckBox();
		chkChannelAcls = new JCheckBox();
		lblJoins = new JLabel();
		chkJoins = new JCheckBox();
		lblDurables = new JLabel();
		chkDurables = new JCheckBox();
		lblChanJndi = new JLabel();
		chkChanJndi = new JCheckBox();
		pFilePanel = new JPanel();
		lblFile = new JLabel();
		txtFile = new JTextField();
		btnFile = new JButton();
		dataGroupsPanel = new JPanel();
		lblDataGroups = new JLabel();
		chkDataGroups = new JCheckBox();

		
		// The frame's close button does not dispose the dialog by itself. In this class only
		// CancelClicked and a successful OkClicked hide and dispose it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		pInterfacePanel.setBorder(BorderFactory.createTitledBorder("Interfaces"));
		lblInterfaces.setText("Interfaces:");
		// The small fixed sizes are only a starting point. The horizontal group lets these labels
		// stretch up to Short.MAX_VALUE, so their text is not clipped to 43 pixels.
		lblInterfaces.setMaximumSize(new Dimension(43, 14));
		lblInterfaces.setMinimumSize(new Dimension(43, 14));
		// Several labels share this same component name, so a lookup by name cannot tell them
		// apart.
		lblInterfaces.setName("lblRealmName"); // NOI18N
		lblInterfaces.setPreferredSize(new Dimension(43, 14));

		// Removing the border and margin lets the checkbox sit tight in its baseline-aligned row
		// beside the label.
		chkInterfaces.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkInterfaces.setMargin(new Insets(0, 0, 0, 0));

		lblVia.setText("Interface Via:");
		lblVia.setMaximumSize(new Dimension(43, 14));
		lblVia.setMinimumSize(new Dimension(43, 14));
		lblVia.setName("lblRealmName"); // NOI18N
		lblVia.setPreferredSize(new Dimension(43, 14));

		chkVia.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkVia.setMargin(new Insets(0, 0, 0, 0));

		lblPlugins.setText("Plugins:");
		lblPlugins.setMaximumSize(new Dimension(43, 14));
		lblPlugins.setMinimumSize(new Dimension(43, 14));
		lblPlugins.setName("lblRealmName"); // NOI18N
		lblPlugins.setPreferredSize(new Dimension(43, 14));

		chkPlugins.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkPlugins.setMargin(new Insets(0, 0, 0, 0));

		// Horizontally this builds two columns, a stretchable label column then a right-aligned
		// checkbox column, between container gaps.
		GroupLayout interfacesLayout = new GroupLayout(pInterfacePanel);
		pInterfacePanel.setLayout(interfacesLayout);
		interfacesLayout.setHorizontalGroup(
			interfacesLayout.createParallelGroup(GroupLayout.LEADING).add(interfacesLayout.createSequentialGroup().addContainerGap().add(interfacesLayout.createParallelGroup(GroupLayout.LEADING).add(lblInterfaces, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(lblVia, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(lblPlugins, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED).add(interfacesLayout.createParallelGroup(GroupLayout.TRAILING).add(chkPlugins).add(chkVia).add(chkInterfaces)).addContainerGap())
		);
		// Vertically each label is paired with its checkbox on a shared baseline, one row per
		// option, with related gaps between rows.
		interfacesLayout.setVerticalGroup(
			interfacesLayout.createParallelGroup(GroupLayout.LEADING).add(interfacesLayout.createSequentialGroup().add(interfacesLayout.createParallelGroup(GroupLayout.BASELINE).add(chkInterfaces).add(lblInterfaces, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(interfacesLayout.createParallelGroup(GroupLayout.BASELINE).add(chkVia).add(lblVia, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(interfacesLayout.createParallelGroup(GroupLayout.BASELINE).add(lblPlugins, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(chkPlugins)).addContainerGap())
		);

		// The title carries the mode, giving for example "Realm Import" or "Realm Export".
		pRealmPanel.setBorder(BorderFactory.createTitledBorder("Realm " + modeString));
		lblRealmConfig.setText("Realm Configuration:");
		lblRealmConfig.setMaximumSize(new Dimension(43, 14));
		lblRealmConfig.setMinimumSize(new Dimension(43, 14));
		lblRealmConfig.setName("lblRealmName"); // NOI18N
		lblRealmConfig.setPreferredSize(new Dimension(43, 14));

		lblRealms.setText("Known Realms:");
		lblRealms.setMaximumSize(new Dimension(43, 14));
		lblRealms.setMinimumSize(new Dimension(43, 14));
		lblRealms.setName("lblRealmName"); // NOI18N
		lblRealms.setPreferredSize(new Dimension(43, 14));

		chkRealms.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkRealms.setMargin(new Insets(0, 0, 0, 0));

		lblRealmsACL.setText("Realm ACLs:");
		lblRealmsACL.setMaximumSize(new Dimension(43, 14));
		lblRealmsACL.setMinimumSize(new Dimension(43, 14));
		lblRealmsACL.setName("lblRealmName"); // NOI18N
		lblRealmsACL.setPreferredSize(new Dimension(43, 14));

		chkRealmsACL.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkRealmsACL.setMargin(new Insets(0, 0, 0, 0));

		lblRealmsSchedules.setText("Realm Schedules:");
		lblRealmsSchedules.setMaximumSize(new Dimension(43, 14));
		lblRealmsSchedules.setMinimumSize(new Dimension(43, 14));
		lblRealmsSchedules.setName("lblRealmName"); // NOI18N
		lblRealmsSchedules.setPreferredSize(new Dimension(43, 14));

		chkRealmSchedule.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkRealmSchedule.setMargin(new Insets(0, 0, 0, 0));

		chkRealmsConfig.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkRealmsConfig.setMargin(new Insets(0, 0, 0, 0));

		GroupLayout realmLayout = new GroupLayout(pRealmPanel);
		pRealmPanel.setLayout(realmLayout);
		// The label column is not resizable as a group (false). The gap after it can grow to
		// Short.MAX_VALUE, which pushes the checkbox column to the right edge of the panel.
		realmLayout.setHorizontalGroup(
			realmLayout.createParallelGroup(GroupLayout.LEADING).add(realmLayout.createSequentialGroup().addContainerGap().add(realmLayout.createParallelGroup(GroupLayout.TRAILING, false).add(GroupLayout.LEADING, lblRealmsACL, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE).add(GroupLayout.LEADING, lblRealms, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.LEADING, lblRealmConfig, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE).add(GroupLayout.LEADING, lblRealmsSchedules, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(realmLayout.createParallelGroup(GroupLayout.TRAILING).add(chkRealms).add(chkRealmsConfig).add(chkRealmSchedule).add(chkRealmsACL)).addContainerGap())
		);
		// The final container gap can grow, so when the content layout fixes this panel at 105
		// pixels high, the spare height falls below the fourth row.
		realmLayout.setVerticalGroup(
			realmLayout.createParallelGroup(GroupLayout.LEADING).add(realmLayout.createSequentialGroup().add(realmLayout.createParallelGroup(GroupLayout.BASELINE).add(chkRealms).add(lblRealms, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(realmLayout.createParallelGroup(GroupLayout.BASELINE).add(chkRealmsConfig).add(lblRealmConfig, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(realmLayout.createParallelGroup(GroupLayout.BASELINE).add(chkRealmSchedule).add(lblRealmsSchedules, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(realmLayout.createParallelGroup(GroupLayout.BASELINE).add(lblRealmsACL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(chkRealmsACL)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pAllPanel.setBorder(BorderFactory.createTitledBorder("Select All"));
		lblAll.setText("All:");
		lblAll.setName("lblRealmName"); // NOI18N

		chkAll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkAll.setMargin(new Insets(0, 0, 0, 0));
		// The listener goes through AllClicked to AllClickedAction, so a user click on All ticks
		// and locks the other boxes.
		chkAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				AllClicked(evt);
			}
		});

		GroupLayout allLayout = new GroupLayout(pAllPanel);
		pAllPanel.setLayout(allLayout);
		// The label gets a fixed width of 116, the same as the queue and channel labels, so the
		// checkbox columns of these panels line up.
		allLayout.setHorizontalGroup(
			allLayout.createParallelGroup(GroupLayout.LEADING).add(allLayout.createSequentialGroup().addContainerGap().add(allLayout.createParallelGroup(GroupLayout.LEADING).add(lblAll, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(allLayout.createParallelGroup(GroupLayout.TRAILING).add(chkAll)).addContainerGap())
		);
		allLayout.setVerticalGroup(
			allLayout.createParallelGroup(GroupLayout.LEADING).add(allLayout.createSequentialGroup().add(allLayout.createParallelGroup(GroupLayout.BASELINE).add(lblAll).add(chkAll)).addPreferredGap(LayoutStyle.RELATED).add(allLayout.createParallelGroup(GroupLayout.LEADING)).addContainerGap())
		);

		btnOK.setText("OK");
		btnOK.setMaximumSize(new Dimension(65, 23));
		btnOK.setMinimumSize(new Dimension(65, 23));
		btnOK.setPreferredSize(new Dimension(65, 23));
		// OK only validates and closes through OkClicked. The caller collects the values
		// afterwards.
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnOKokBtnAction(evt);
			}
		});

		pClusterPanel.setBorder(BorderFactory.createTitledBorder("Cluster "+modeString));
		lblCluster.setText("Clusters:");
		lblCluster.setName("lblRealmName"); // NOI18N

		chkCluster.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkCluster.setMargin(new Insets(0, 0, 0, 0));

		GroupLayout clusterLayout = new GroupLayout(pClusterPanel);
		pClusterPanel.setLayout(clusterLayout);
		clusterLayout.setHorizontalGroup(
			clusterLayout.createParallelGroup(GroupLayout.LEADING).add(clusterLayout.createSequentialGroup().addContainerGap().add(lblCluster, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(LayoutStyle.UNRELATED).add(chkCluster).addContainerGap())
		);
		clusterLayout.setVerticalGroup(
			clusterLayout.createParallelGroup(GroupLayout.LEADING).add(clusterLayout.createSequentialGroup().add(clusterLayout.createParallelGroup(GroupLayout.BASELINE).add(lblCluster).add(chkCluster)).addContainerGap())
		);

		btnCancel.setText("Cancel");
		// Cancel goes to CancelClicked, which is the only place wasCancelled is set.
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCancelcancelBtnAction(evt);
			}
		});

		pQueuePanel.setBorder(BorderFactory.createTitledBorder("Queues"));
		lblQueues.setText("Queues:");
		lblQueueAcls.setText("Queue Acls:");

		chkQueues.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkQueues.setMargin(new Insets(0, 0, 0, 0));

		chkQueueAcls.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkQueueAcls.setMargin(new Insets(0, 0, 0, 0));

		GroupLayout queueLayout = new GroupLayout(pQueuePanel);
		pQueuePanel.setLayout(queueLayout);
		// Both labels have a fixed width of 116, and the growing gap pushes the two checkboxes to
		// the right edge.
		queueLayout.setHorizontalGroup(
			queueLayout.createParallelGroup(GroupLayout.LEADING).add(queueLayout.createSequentialGroup().addContainerGap().add(queueLayout.createParallelGroup(GroupLayout.LEADING).add(lblQueues, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).add(lblQueueAcls, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(queueLayout.createParallelGroup(GroupLayout.TRAILING).add(chkQueueAcls).add(chkQueues)).addContainerGap())
		);
		queueLayout.setVerticalGroup(
			queueLayout.createParallelGroup(GroupLayout.LEADING).add(queueLayout.createSequentialGroup().add(queueLayout.createParallelGroup(GroupLayout.BASELINE).add(lblQueues).add(chkQueues)).addPreferredGap(LayoutStyle.RELATED).add(queueLayout.createParallelGroup(GroupLayout.BASELINE).add(lblQueueAcls).add(chkQueueAcls)))
		);

		pChanPanel.setBorder(BorderFactory.createTitledBorder("Channels"));
		lblChannels.setText("Channels:");
		lblChannelAcls.setText("Channel Acls:");

		chkChannels.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkChannels.setMargin(new Insets(0, 0, 0, 0));

		chkChannelAcls.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkChannelAcls.setMargin(new Insets(0, 0, 0, 0));

		lblJoins.setText("Channel Joins:");

		chkJoins.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkJoins.setMargin(new Insets(0, 0, 0, 0));

		lblDurables.setText("Durables:");

		chkDurables.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkDurables.setMargin(new Insets(0, 0, 0, 0));

		lblChanJndi.setText("JNDI Config:");
		lblChanJndi.setToolTipText("");
		lblChanJndi.setAutoscrolls(true);

		chkChanJndi.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkChanJndi.setMargin(new Insets(0, 0, 0, 0));

		GroupLayout chanLayout = new GroupLayout(pChanPanel);
		pChanPanel.setLayout(chanLayout);
		// Five labels of fixed width 116 sit over five checkboxes. chkChannelAcls is added with
		// LEADING alignment inside the trailing column.
		chanLayout.setHorizontalGroup(
			chanLayout.createParallelGroup(GroupLayout.LEADING).add(chanLayout.createSequentialGroup().addContainerGap().add(chanLayout.createParallelGroup(GroupLayout.LEADING).add(lblChannels, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).add(lblChannelAcls, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).add(lblJoins, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).add(lblDurables, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE).add(lblChanJndi, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(chanLayout.createParallelGroup(GroupLayout.TRAILING).add(chkChannels).add(chkJoins).add(GroupLayout.LEADING, chkChannelAcls).add(chkDurables).add(chkChanJndi)).addContainerGap())
		);
		chanLayout.setVerticalGroup(
			chanLayout.createParallelGroup(GroupLayout.LEADING).add(chanLayout.createSequentialGroup().add(chanLayout.createParallelGroup(GroupLayout.BASELINE).add(lblChannels).add(chkChannels)).addPreferredGap(LayoutStyle.RELATED).add(chanLayout.createParallelGroup(GroupLayout.BASELINE).add(lblChannelAcls).add(chkChannelAcls)).addPreferredGap(LayoutStyle.RELATED).add(chanLayout.createParallelGroup(GroupLayout.BASELINE).add(lblJoins).add(chkJoins)).addPreferredGap(LayoutStyle.RELATED).add(chanLayout.createParallelGroup(GroupLayout.BASELINE).add(lblDurables).add(chkDurables)).addPreferredGap(LayoutStyle.RELATED).add(chanLayout.createParallelGroup(GroupLayout.BASELINE).add(lblChanJndi).add(chkChanJndi)))
		);

		pFilePanel.setBorder(BorderFactory.createTitledBorder("File Location"));
		lblFile.setText("File Location:");
		lblFile.setName("lblRealmName");

		btnFile.setText("File");
		// The File button opens the chooser through FileOpenClicked and fileOpenAction, which
		// fills txtFile on approval.
		btnFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileOpenClicked(evt);
			}
		});

		GroupLayout fileLayout = new GroupLayout(pFilePanel);
		pFilePanel.setLayout(fileLayout);
		// One row holds a 69-pixel label, a 177-pixel text field and a 53-pixel button, with a
		// wider unrelated gap before the button.
		fileLayout.setHorizontalGroup(
			fileLayout.createParallelGroup(GroupLayout.LEADING).add(fileLayout.createSequentialGroup().addContainerGap().add(lblFile, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(txtFile, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(btnFile, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE).addContainerGap())
		);
		fileLayout.setVerticalGroup(
			fileLayout.createParallelGroup(GroupLayout.LEADING).add(fileLayout.createSequentialGroup().add(fileLayout.createParallelGroup(GroupLayout.BASELINE).add(lblFile).add(btnFile).add(txtFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap())
		);
		
		dataGroupsPanel.setBorder(BorderFactory.createTitledBorder("Data Groups"));
		lblDataGroups.setText("Data Groups:");
		lblDataGroups.setName("lblDataGroups");

		chkDataGroups.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		chkDataGroups.setMargin(new Insets(0, 0, 0, 0));

		GroupLayout dataGroupsLayout = new GroupLayout(dataGroupsPanel);
		dataGroupsPanel.setLayout(dataGroupsLayout);
		// The fixed 18-pixel gap sits between the stretchable label and the checkbox.
		dataGroupsLayout.setHorizontalGroup(
			dataGroupsLayout.createParallelGroup(GroupLayout.LEADING).add(dataGroupsLayout.createSequentialGroup().addContainerGap().add(lblDataGroups, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(18, 18, 18).add(chkDataGroups).addContainerGap())
		);
		
		dataGroupsLayout.setVerticalGroup(
				dataGroupsLayout.createParallelGroup(GroupLayout.LEADING).add(dataGroupsLayout.createSequentialGroup().add(dataGroupsLayout.createParallelGroup(GroupLayout.BASELINE).add(lblDataGroups).add(chkDataGroups)).addContainerGap())
			);

		// The file panel spans the top. Below it sit two columns: All, realm and channels on the
		// left; cluster, interfaces, queues, data groups and the OK and Cancel buttons on the
		// right.
		GroupLayout contentLayout = new GroupLayout(getContentPane());
		getContentPane().setLayout(contentLayout);
		contentLayout.setHorizontalGroup(
			contentLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, contentLayout.createSequentialGroup().addContainerGap().add(contentLayout.createParallelGroup(GroupLayout.TRAILING).add(GroupLayout.LEADING, pFilePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(contentLayout.createSequentialGroup().add(contentLayout.createParallelGroup(GroupLayout.LEADING).add(pChanPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(pAllPanel, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE).add(pRealmPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED).add(contentLayout.createParallelGroup(GroupLayout.LEADING).add(dataGroupsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(pQueuePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(pInterfacePanel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.TRAILING, contentLayout.createSequentialGroup().add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(btnCancel)).add(pClusterPanel,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)))).addContainerGap())
		);
		// Vertically: the file panel, a fixed 6-pixel gap, then the cluster and All panels side by
		// side. Next comes the realm panel (fixed at 105) over channels, beside interfaces over
		// queues, with a flexible gap before data groups. The buttons come last, both 23 pixels
		// high on one baseline.
		contentLayout.setVerticalGroup(
			contentLayout.createParallelGroup(GroupLayout.LEADING).add(contentLayout.createSequentialGroup().addContainerGap().add(pFilePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(6,6,6).add(contentLayout.createParallelGroup(GroupLayout.LEADING).add(pClusterPanel,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(pAllPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(contentLayout.createParallelGroup(GroupLayout.LEADING, false).add(contentLayout.createSequentialGroup().add(pRealmPanel, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(pChanPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(contentLayout.createSequentialGroup().add(pInterfacePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(pQueuePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(dataGroupsPanel,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addPreferredGap(LayoutStyle.RELATED).add(contentLayout.createParallelGroup(GroupLayout.BASELINE).add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE).add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)).addContainerGap())
		);

		// Sizes the window to the preferred layout. Because it is not resizable, that size stays
		// fixed.
		pack();
	}

	/**
	 * The four handlers below only forward to the matching action method and ignore the event
	 * argument.
	 */
	private void AllClicked(ActionEvent evt) {
		AllClickedAction();
	}

	private void FileOpenClicked(ActionEvent evt) {
		fileOpenAction();
	}

	private void btnCancelcancelBtnAction(ActionEvent evt) {
		CancelClicked();
	}

	private void btnOKokBtnAction(ActionEvent evt) {
		OkClicked();
	}

	private void chkAutoConvertAllClicked(MouseEvent evt) {
	}
	
}
