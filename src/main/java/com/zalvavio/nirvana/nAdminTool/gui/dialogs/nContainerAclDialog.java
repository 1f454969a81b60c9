/*
 * A Swing dialog for building an ACL for one container and setting it on that container. Rows
 * reach the table in three ways: through Add and Delete, from an XML file loaded with nImportACLs
 * (its names fill the combo box, and picking one replaces the rows), or from a node found by name
 * under the realm that owns the container. The mode picks the channel or queue variant of both the
 * table model and the lookups. Any insert, delete or update event from the model enables Apply and
 * Cancel. Apply builds a new ACL from every row, sets it on the container and disposes the dialog;
 * Cancel disposes it without setting anything.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.renderers.nACLTableCellRenderer;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nACLTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nChannelACLTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nQueueACLTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nImportACLs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

class nContainerAclDialog extends JDialog implements TableModelListener, ActionListener 
{
  /**
   * Mode values for the constructor: CHANNEL selects the channel table model and the channel
   * lookups, and any other value selects the queue variants.
   */
  public static final int CHANNEL = 0;
  public static final int QUEUE = 1;
    
  
  private final BorderLayout borderLayout1 = new BorderLayout();
  private final BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Created by constructTableModel, called from reg at the end of jbInit; every handler uses it,
   * so jbInit must finish before the dialog is used.
   */
  private nACLTableModel myModel = null;
  private final JPanel importPanel = new JPanel();
  private final JPanel aclPanel = new JPanel();
  private final JPanel importBtnPanel = new JPanel();
  private final JPanel containerPanel = new JPanel();
  private final JPanel Buttons = new JPanel();
  private JButton Apply = null;
  private JButton Cancel = null;
  private final JScrollPane jScrollPane1 = new JScrollPane();
  private String myName;
  /**
   * nTableCellEditor takes its icon from this label, so the label must exist before the editor is
   * built, as it does in jbInit.
   */
  private JLabel tickIcon;
  private JTextField channelName;
  private final JComboBox channelsList = new JComboBox();
    
  private JTable myTable = new JTable();
  
  /**
   * View index of the selected table row, or -1 when nothing is selected; AclSelectionListener
   * writes it and Delete_actionPerformed reads it.
   */
  private int selectedRow = -1;

    private final nContainer myCont;
    private int myMode = CHANNEL;
    /**
     * Stays null until an XML file is imported; ChannelList_actionPerformed reads it whenever a
     * combo box name is selected.
     */
    private nImportACLs importAcl = null;
    
  /**
   * The mode should be CHANNEL or QUEUE. If jbInit throws, the error is logged and the dialog is
   * packed no further.
   */
  public nContainerAclDialog(Frame frame, nContainer cont, boolean modal, int mode) {
    super(frame, cont.getName(),modal);
    myCont = cont;
    myMode = mode;
    setTitle("Apply acls to container "+myCont.getName());
    setResizable(false);
    try {
      jbInit();
      pack();
    }
    catch(Exception ex) {
      nConstants.logger.error(ex);
    }
  }

  /**
   * Does nothing; each button and the combo box have their own anonymous listeners that call the
   * named handlers below.
   */
  public void actionPerformed(ActionEvent e)
   {
         
            
        
   }
   

  /**
   * Builds the layout and wires the listeners. It must create tickIcon before setting the Boolean
   * editor and must call reg last, so that the table gets its model only after it is placed in the
   * scroll pane.
   */
  void jbInit()
   {
       tickIcon = new JLabel(fIconLoader.loadSmallImageIcon("tick.png"));
       ImageIcon deleteIcon;
       ImageIcon addIcon;
       ImageIcon forwardIcon;

       deleteIcon = fIconLoader.loadSmallImageIcon("delete.png");
       addIcon = fIconLoader.loadSmallImageIcon("add.png");

       //buttons
       ImageIcon thumbDownIcon = fIconLoader.loadSmallImageIcon("thumb_down.png");
       ImageIcon thumbUpIcon = fIconLoader.loadSmallImageIcon("thumb_up.png");

       forwardIcon = fIconLoader.loadImageIcon("ForwardAll.gif");

       Apply = new JButton("Apply", thumbUpIcon);
       Cancel = new JButton("Cancel", thumbDownIcon);

       JButton remove = new JButton("Delete", deleteIcon);
       JButton add = new JButton("Add", addIcon);
       JButton importAclBtn = new JButton("Import Acl from XML", forwardIcon);
       JButton importNamespaceBtn = new JButton("Import Acl from Namespace", forwardIcon);

       TitledBorder border = new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "");
       
    getContentPane().setLayout(borderLayout1);
    containerPanel.setLayout(borderLayout2);
    
    channelsList.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ChannelList_actionPerformed(e);
      }
    });

     Apply.addActionListener(new ActionListener() 
      {
       public void actionPerformed(ActionEvent e) 
       {
        Apply_actionPerformed(e);
       }
      });

     Cancel.addActionListener(new ActionListener() 
     {
       public void actionPerformed(ActionEvent e) 
       {
        Cancel_actionPerformed(e);
       }
     });

     add.addActionListener(new ActionListener()
      {
       public void actionPerformed(ActionEvent e)
       {
        Add_actionPerformed(e);
       }
      });

     remove.addActionListener(new ActionListener()
      {
       public void actionPerformed(ActionEvent e)
       {
        Delete_actionPerformed(e);
       }
      });
      
     importAclBtn.addActionListener(new ActionListener()
      {
       public void actionPerformed(ActionEvent e)
       {
        ImportAcl_actionPerformed(e);
       }
      });
     
     importNamespaceBtn.addActionListener(new ActionListener()
      {
       public void actionPerformed(ActionEvent e)
       {
        NamespaceAcl_actionPerformed(e);
       }
      });
     // One row of four equal cells, in the order Add, Delete, Apply, Cancel.
     Buttons.setLayout(new GridLayout(1,4));

     Buttons.add(add, null);
     Buttons.add(remove, null);
     Buttons.add(Apply, null);
     Buttons.add(Cancel, null);

     // Both start disabled, and only tableChanged turns them on, so Apply cannot be pressed before
     // the rows change.
     Apply.setEnabled(false);
     Cancel.setEnabled(false);
     
     // Replaces the JTable created with the field; reg later attaches the model and renderers to
     // this instance.
     myTable = new JTable();
     myTable.setRowSelectionAllowed(true);
     myTable.setAutoCreateColumnsFromModel(true);

     ListSelectionModel rowSelect = myTable.getSelectionModel();
     // Single selection, so selectedRow stands for at most one entry.
     rowSelect.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
     rowSelect.addListSelectionListener(new AclSelectionListener(rowSelect));
     myTable.sizeColumnsToFit(JTable.AUTO_RESIZE_OFF);
     
     jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
     jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
     
     border.setTitle(myName);
     myTable.setBorder(BorderFactory.createLineBorder(Color.black));
     // Boolean cells are edited with a centred checkbox that shows the tick icon.
     myTable.setDefaultEditor(Boolean.class, new nTableCellEditor());
     
     channelName = new JTextField();
     // Read-only display of where the loaded rows came from: the selected XML name or the absolute
     // path of the namespace node.
     channelName.setEditable(false);
     
     aclPanel.setLayout(new GridLayout(1,2));
     importPanel.setLayout(new BorderLayout());
     importBtnPanel.setLayout(new FlowLayout());
     importBtnPanel.add(importAclBtn);
     importBtnPanel.add(importNamespaceBtn);
     
     aclPanel.add(channelsList);
     aclPanel.add(channelName);
     importPanel.add(aclPanel,BorderLayout.CENTER);
     importPanel.add(importBtnPanel,BorderLayout.SOUTH);
     containerPanel.add(importPanel,java.awt.BorderLayout.NORTH);
     containerPanel.add(Buttons,java.awt.BorderLayout.SOUTH);
     containerPanel.add(jScrollPane1,java.awt.BorderLayout.CENTER);
     jScrollPane1.getViewport().add(myTable, null);
     jScrollPane1.setViewportView(myTable);
     
     getContentPane().add(containerPanel, java.awt.BorderLayout.CENTER);

     try {
      // Wires the model to the table; a failure is only printed, which leaves the table without a
      // model.
      reg(myCont);
     }
     catch(Exception e) {
      e.printStackTrace();
     }

   }

  /**
   * Copies every row, in table order, into a new ACL and sets it on the container in one call. If
   * setACL throws, the error is shown and the dialog stays open with the edits kept.
   */
  void Apply_actionPerformed(ActionEvent e) {
   try {
    // A new ACL is filled with each table row in model order, so the container's ACL is replaced
    // as a whole and not merged.
    nACL ACLs = nLeafNode.createACL();
    nACLTableModel model = myModel;
    
    for (int i = 0; i < model.size(); i++) {
     ACLs.add((nACLEntry)model.elementAt(i));
    }

    myCont.setACL(ACLs);
    
    // Disabled before disposing; on failure they stay enabled so the user can retry.
    Apply.setEnabled(false);
    Cancel.setEnabled(false);
   }
   catch(Exception ex) {
    ex.printStackTrace();
    JOptionPane.showMessageDialog(this,"The ACL could not be applied to the container: "+ex.getMessage(),"Apply error dialog",JOptionPane.ERROR_MESSAGE);
    return;
   }

   // Reached only when setACL did not throw.
   setVisible(false);
   dispose();
  }
  
  /**
   * Clears the table, then loads the ACL stored under the selected name in the imported file. For
   * example, choosing a channel name fills the table with that channel's entries from the XML
   * file.
   */
  void ChannelList_actionPerformed(ActionEvent e) {
   try {
    myModel.removeAllElements();
    myModel.fireTableDataChanged();
    nACL ACLs;
    
    if (myMode == CHANNEL) {
        ACLs = importAcl.getChannelAcl((String) channelsList.getSelectedItem());
    }
    else {
        ACLs = importAcl.getQueueAcl((String) channelsList.getSelectedItem());
    }

    // Each entry fires an insert event, which enables Apply and Cancel.
    for (int i = 0; i < ACLs.size(); i++) {
        myModel.add(ACLs.get(i));
    }
    
    // Set only after the rows load; if the lookup throws, the table is left empty and the old text
    // stays.
    channelName.setText((String) channelsList.getSelectedItem());
   }
   catch(Exception ex) {
    ex.printStackTrace();
   }

  }

  void Cancel_actionPerformed(ActionEvent e) {
   setVisible(false);
   Apply.setEnabled(false);
   Cancel.setEnabled(false);
   dispose();
  }
  /**
   * Splits the input at the first '@'. For example, " user1 @ host1 " gives subject "user1" and
   * host "host1", and "u@a@b" gives subject "u" and host "a@b".
   */
  void Add_actionPerformed(ActionEvent e) {
   String value = JOptionPane.showInputDialog(this,"Please enter user@host","Add subject dialog",JOptionPane.WARNING_MESSAGE);
   // Null means the input dialog was cancelled or closed.
   if (value == null) {
    return;
   }
   
   if (value.indexOf('@') == -1) {
    JOptionPane.showMessageDialog(this,"You must enter in the format of user@host","Add error dialog",JOptionPane.ERROR_MESSAGE);
   }
   else {
    int pos = value.indexOf('@');
    String subj = value.substring(0,pos);
    String host = value.substring(pos+1);
    subj = subj.trim();
    host = host.trim();
    // Input such as " @host" passes the '@' check but gives an empty subject after trimming, so it
    // is rejected here.
    if (subj.length() == 0 || host.length() == 0) {
     JOptionPane.showMessageDialog(this,"User name or host invalid, must be at least one character","Add error dialog",JOptionPane.ERROR_MESSAGE);
     return;
    }
    // The model adds the new row and fires an insert event, which enables Apply.
    myModel.add(subj, host);
   }
  }
  void Delete_actionPerformed(ActionEvent e) {
      if (selectedRow < 0) {
           JOptionPane.showMessageDialog(this,"No row selected. Please select an ACL entry from the table","Delete Error",JOptionPane.ERROR_MESSAGE);
           return;
      }
      // selectedRow is a view index, so it is converted to a model index through the table that
      // reg gave the model; this keeps the right entry chosen even if the view is sorted.
      nACLEntry entry = (nACLEntry) myModel.elementAt(myModel.getTable().convertRowIndexToModel(selectedRow));
      int answer = JOptionPane.showConfirmDialog(this,"Click 'Yes' to confirm delete of "+entry.getSubject()+", Or No to cancel?","Delete subject dialog",JOptionPane.YES_NO_OPTION);
      // Only Yes deletes; No or closing the prompt leaves the rows unchanged.
      switch(answer) {
        case JOptionPane.YES_OPTION: {
            myModel.delete(entry);
            break;
        }
      }
  }

  void ImportAcl_actionPerformed(ActionEvent e) {
      String sFileName = null;
      try {
            JFileChooser fChooser = new JFileChooser();
            int returnVal = fChooser.showOpenDialog(this);
            // Cancelling the chooser leaves importAcl and the combo box unchanged.
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            
            synchronized(this) {
                 try {
                  sFileName = fChooser.getSelectedFile().getAbsolutePath();
                 }
                 catch(Exception ex) {
                  JOptionPane.showMessageDialog(this,"This does not appear to be a valid file","Import / Export Error",JOptionPane.ERROR_MESSAGE);
                 
                 }
           }
            
            if (sFileName != null) {
                // importAcl is assigned before any name is added, because adding the first name to
                // an empty combo box selects it and fires ChannelList_actionPerformed, which reads
                // importAcl.
                importAcl = new nImportACLs(sFileName);
                if (myMode == CHANNEL) {
                    // Names are appended after any names already in the list.
                    for (String name : importAcl.getChannelNames()) {
                        channelsList.addItem(name);
                    }
                }
                else {
                    for (String name : importAcl.getQueueNames()) {
                        channelsList.addItem(name);
                    }
                }
            }
            
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }
  
  /**
   * Copies the ACL of a named node under the owning realm into the table. The table is cleared
   * before the prompt, so cancelling the prompt still leaves it empty.
   */
  void NamespaceAcl_actionPerformed(ActionEvent e) {
      try {
          myModel.removeAllElements();
          myModel.fireTableDataChanged();
          String msg;
          if (myMode == CHANNEL) {
              msg = "Please input the name of the channel to import the acl from";
          }
          else {
                msg = "Please input the name of the queue to import the acl from";
          }
          String name = JOptionPane.showInputDialog(this,msg);
          if (name != null && name.length() > 0) {
              nRealmNode cont = null;
              
              // The container may itself be the realm; otherwise the loop walks up the parent
              // chain.
              if (myCont instanceof nRealmNode) {
                  cont = (nRealmNode) myCont;
              }
              // walk up the node tree until the owning realm is found
              nNode parent = myCont.getParent();
              // The loop ends once a realm is found, since cont is then set, or when the top of
              // the tree is passed and parent becomes null.
              while(cont == null && parent != null) {
                  if(parent instanceof nRealmNode) {
                      cont = (nRealmNode) parent;
                  }
                  else {
                      parent = parent.getParent();
                  }
              }
              // With no realm above the container, the table stays empty.
              if (cont == null) {
                  return;
              }

              // The found node is cast to nLeafNode, so a name that resolves to a node of another
              // type throws, and the exception is printed below.
              nLeafNode node = (nLeafNode) cont.findNode(name);
              if (node != null) {
                  nACL ACLs;
    
                  ACLs = node.getACLs();

                  for (int i = 0; i < ACLs.size(); i++) {
                    myModel.add(ACLs.get(i));
                  }

                  channelName.setText(node.getAbsolutePath());
              }
          }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
  }
  

  /**
   * Creates the model only for a non-null nContainer; a null argument reuses the current myModel.
   * It then attaches the model, renderers and column widths to myTable.
   */
  private void reg(Object o)
   {
     if (o != null)
     {
       // Any other object returns before the table is wired, which leaves myModel unset.
       if (!(o instanceof nContainer)) return;
       myName = "Setting ACL for Container";
       myModel = constructTableModel(o);
     }
     myTable.setModel(myModel);
     // The model keeps this table so that Delete_actionPerformed can convert view indices through
     // it.
     myModel.setTable(myTable);
     // The dialog listens to its own model so that tableChanged can enable Apply and Cancel.
     myModel.addTableModelListener(this);

     for(int co = 0; co < myTable.getColumnCount(); co++)
     {
        // Each column gets its own renderer, and all of them read from the same model.
        nACLTableCellRenderer localRenderer = new nACLTableCellRenderer(myModel);

        myTable.getColumnModel().getColumn(co).setCellRenderer(localRenderer);
     }
     
     int columnCount = myModel.getColumnCount();
     for(int i = 0; i < columnCount; i++)
     {
      TableColumn col = myTable.getColumnModel().getColumn(i);

      // Each column is at least 50 pixels wide and prefers 75.
      col.setMinWidth(50);
      col.setPreferredWidth(75);
     }
   }

  /**
   * Chooses the channel or queue model by mode and stores it in myModel as well as returning it.
   */
  private nACLTableModel constructTableModel(Object o)
   {
    if (o instanceof nContainer) {
        if (myMode == CHANNEL) {
            myModel = new nChannelACLTableModel();
        }
        else {
            myModel = new nQueueACLTableModel();
        }
    }
    
    return myModel;
   }

  public class AclSelectionListener implements ListSelectionListener
  {
   ListSelectionModel model = null;
   int [] selection = new int [0];

   public AclSelectionListener(ListSelectionModel model)
   {
    this.model = model;
   }

   public void valueChanged(ListSelectionEvent evt)
   {
    // Skips events fired while a selection change is still in progress, so selectedRow is updated
    // once per change.
    if (evt.getValueIsAdjusting()) return;

    selection = getSelectedIndices(model.getMinSelectionIndex(), model.getMaxSelectionIndex());

    // With single selection there is at most one index, so the first one is the selected row.
    if (selection.length == 0)
     selectedRow = -1;
    else
     selectedRow = selection[0];
   }

   /**
    * Collects the selected indices between min and max. For example, min 2, max 5, with rows 2 and
    * 4 selected, gives {2, 4}.
    */
   public int [] getSelectedIndices(int min, int max)
   {
    // The selection model reports -1 when nothing is selected, which gives an empty array.
    if (min == -1 || max == -1) return new int [0];

    int [] selection = new int [max - min + 1];
    int i2 = 0;
    for(int i = min; i <= max; i++)
    {
     if (model.isSelectedIndex(i))
      selection[i2++] = i;
    }
    // Trims the array to the i2 indices that were actually found.
    int [] subarray = new int [i2];
    System.arraycopy(selection, 0, subarray, 0, i2);
    return subarray;
   }
  }
  
  public class nTableCellEditor extends DefaultCellEditor {
    public nTableCellEditor() {
        // tickIcon must already exist, otherwise building the editor fails.
        super(new JCheckBox(tickIcon.getIcon()));
        ((JCheckBox)getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
    }
  }

    @Override
    public void tableChanged(TableModelEvent tme) {
        switch(tme.getType()) {
            case TableModelEvent.DELETE:
                Apply.setEnabled(true);
                Cancel.setEnabled(true);
                break;
            case TableModelEvent.INSERT:
                Apply.setEnabled(true);
                Cancel.setEnabled(true);
                break;
            case TableModelEvent.UPDATE:
                Apply.setEnabled(true);
                Cancel.setEnabled(true);
                break;
        }
    }
}
