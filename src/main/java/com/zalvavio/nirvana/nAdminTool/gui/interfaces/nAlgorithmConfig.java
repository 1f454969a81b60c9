package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * The nAlgorithmConfig class is a panel which allows a user to change the
 * encryption algorithms being used
 */
public class nAlgorithmConfig extends JPanel implements nInterfaceCommit
{
  private final BorderLayout borderLayout1 = new BorderLayout();
  private nInterface myInterface;
  private final JScrollPane jScrollPane1 = new JScrollPane();
  private nTableModel myModel;
  private final JTable jTable1 = new JTable();

  /**
   * Constructs the panel
   * 
   */
  public nAlgorithmConfig (nInterface aInterface)
  {
    myInterface = aInterface;
    try
    {
      jbInit();
    } catch (Exception ee)
    {
      ee.printStackTrace();
    }
  }

  /**
   * Build panel
   */
  void jbInit()
  {
    // Only SSL interfaces get a table model. For any other interface myModel stays null, and
    // commit returns false without writing.
    if (myInterface instanceof nSSLInterfaceAPI)
    {
      nSSLInterfaceAPI ssl = (nSSLInterfaceAPI) myInterface;
      String[] enabled = ssl.getEnabledCiphers();
      String[] possible = ssl.getSupportedCiphers();

      ArrayList<nData> mData = new ArrayList<nData>();
      // Without cipher information the panel is left unbuilt
      if (enabled == null || possible == null)
      {
        return;
      }
      // There is one row per supported cipher. An enabled cipher missing from the supported list
      // gets no row, so it is never in the set commit sends.
      for (String name : possible)
      {
        nData elem = new nData();
        elem.cipher = name;
        elem.value = Boolean.valueOf(false);

        for (String actual : enabled)
        {
          // Names match case-insensitively, so a supported "TLS_X" is ticked when "tls_x" is
          // enabled.
          if (name.equalsIgnoreCase(actual))
          {
            elem.value = Boolean.valueOf(true);
          }
        }

        mData.add(elem);
      }

      myModel = new nTableModel(mData);
      jTable1.setModel(myModel);
    }

    this.setLayout(borderLayout1);
    this.add(jScrollPane1, java.awt.BorderLayout.CENTER);
    jScrollPane1.getViewport().add(jTable1, null);
    jTable1.setPreferredScrollableViewportSize(new java.awt.Dimension(300, 15));
    if (jTable1.getColumnModel().getColumnCount() > 0)
    {
      jTable1.getColumnModel().getColumn(0).setPreferredWidth(250);
    }
  }

  /**
   * Updates the config settings
   * 
   * @param aInterface
   *          the interface to connect to
   */
  @Override
  public void updateConfig(nInterface aInterface)
  {
    // Status refreshes pass the same interface again; rebuilding then would drop unsaved ticks.
    if (aInterface == myInterface)
    {
      return;
    }
    myInterface = aInterface;
    myModel = null;
    jTable1.setModel(new DefaultTableModel());
    jbInit();
  }

  /**
   * Saves the config settings
   * 
   * @throws Exception
   *           exception
   * @return settingsChanged True if any settings were changed
   */
  @Override
  public boolean commit() throws Exception
  {
    // Null when the interface was not SSL or the cipher lists were unavailable, leaving nothing to
    // commit.
    if (myModel == null)
    {
      return false;
    }

    // Count the ciphers that have been ticked
    int counter = 0;
    for (int i = 0; i < myModel.size(); i++)
    {
      if (myModel.elementAt(i).value.booleanValue())
      {
        counter++;
      }
    }

    // The first pass counts the ticked rows so the array is sized exactly. The second pass fills
    // it in table order.
    String[] active = new String[counter];
    counter = 0;
    for (int i = 0; i < myModel.size(); i++)
    {
      nData data = myModel.elementAt(i);
      if (data.value.booleanValue())
      {
        active[counter] = data.cipher;
        counter++;
      }
    }

    boolean settingsChanged = false;

    // myModel is only set when the interface was nSSLInterfaceAPI in jbInit, and updateConfig
    // rebuilds it for each new interface, so this cast holds.
    nSSLInterfaceAPI ssl = (nSSLInterfaceAPI) myInterface;
    // Compare the realm's current ciphers with the ticked set
    String[] realminfo = ssl.getEnabledCiphers();
    boolean found = true;
    // The sets count as equal when the lengths match and every realm cipher is among the ticked
    // ones, ignoring case. For example, realm {A, B} against ticked {A, C} fails on B, so the
    // ticked set is written.
    if (realminfo.length == active.length)
    {
      for (String real : realminfo)
      {
        boolean f = false;
        for (String localAlgo : active)
        {
          if (real.equalsIgnoreCase(localAlgo))
          {
            f = true;
          }
        }
        if (!f)
        {
          found = false;
        }
      }
    }
    else
    {
      found = false;
    }

    // The realm is written only on a difference, so an unchanged table commits nothing and returns
    // false.
    if (!found)
    {
      settingsChanged = true;
      ssl.setEnabledCiphers(active);
    }

    return settingsChanged;
  }

  /**
   * Cancels the commit process
   * 
   */
  @Override
  public boolean cancel()
  {
    // Table edits are not reverted and remain in the model.
    return true;
  }

  /**
   * One table row: the cipher suite name and whether it is ticked.
   */
  private static class nData
  {
    String cipher;
    Boolean value;
  }

  private static class nTableModel extends AbstractTableModel
  {
    private final String[] myHeaders =
    { "Cipher Suite Name", "Enabled" };
    private final String[] myToolTips =
    { "Name of the Cipher Suite", "Enabled or not" };
    /**
     * Holds the list passed in, so rows are shared with the caller rather than copied.
     */
    private final ArrayList<nData> myTableData;

    /**
     * Constructs the table model
     * 
     */
    public nTableModel(ArrayList<nData> aData)
    {
      myTableData = aData;
    }

    /**
     * Get the element at the requested index
     * 
     * @param aIndex
     *          the index to use
     */
    public nData elementAt(int aIndex)
    {
      return myTableData.get(aIndex);
    }

    /**
     * Get the size of the table
     */
    public int size()
    {
      return myTableData.size();
    }

    /**
     * Returns the number of rows in the table
     * 
     * @return the number of rows in the table
     */
    @Override
    public int getRowCount()
    {
      return myTableData.size();
    }

    /**
     * Returns the number of columns in the table
     * 
     * @return the number of columns in the table
     */
    @Override
    public int getColumnCount()
    {
      return myHeaders.length;
    }

    /**
     * Returns the prefered size for the requested column
     * 
     * @param aColumn
     *          the column to use
     * @return the prefered collumn size
     */
    public int getPreferedSize(int aColumn)
    {
      // jbInit sets column 0 to 250 directly and does not use these widths.
      switch (aColumn)
      {
        case 0:
          return 200;
        default:
          return 50;
      }
    }

    /**
     * Returns the name of the collumn at position aColumn
     * 
     * @param aColumn
     *          hte column to return
     * @return the column name
     */
    @Override
    public String getColumnName(int aColumn)
    {
      return myHeaders[aColumn];
    }

    /**
     * Is the cell editable
     * 
     * @param aRow
     *          the row to check
     * @param aColumn
     *          the column to check
     * @return true if it is editable otherwise false
     */
    @Override
    public boolean isCellEditable(int aRow, int aColumn)
    {
      switch (aColumn)
      {
        // Only the Enabled column is editable, so the table only calls setValueAt for column 1.
        case 1:
          return true;
        default:
          return false;
      }
    }

    /**
     * Set the value at an index
     * 
     * @param aObject
     *          the new value
     * @param aRow
     *          The row number requested
     * @param aColumn
     *          The column number requested
     */
    @Override
    public void setValueAt(Object aObject, int aRow, int aColumn)
    {
      nData data = myTableData.get(aRow);
      switch (aColumn)
      {
        case 1:
          // The Boolean column class makes JTable edit this cell with a checkbox, which supplies a
          // Boolean, so the cast holds.
          data.value = (Boolean) aObject;
          break;
      }
    }

    /**
     * Get the value at an index
     * 
     * @param aRow
     *          The row number requested
     * @param aColumn
     *          The column number requested
     */
    @Override
    public Object getValueAt(int aRow, int aColumn)
    {
      nData data = myTableData.get(aRow);
      switch (aColumn)
      {
        case 0:
          return data.cipher;
        case 1:
          return data.value;
        default:
          return null;
      }
    }

    /**
     * Get the tool tip at an index
     * 
     * @param aColumn
     *          The column number requested
     */
    public String getToolTip(int aColumn)
    {
      return myToolTips[aColumn];
    }

    /**
     * Returns the column class
     * 
     * @param columnIndex
     *          the column index to return
     * @return col class
     */
    @Override
    public Class getColumnClass(int columnIndex)
    {
      switch (columnIndex)
      {
        case 0:
          return String.class;
        default:
        {
          // Reporting Boolean makes JTable render and edit the Enabled column as a checkbox.
          return Boolean.class;
        }
      }
    }
  }
}
