/*
 * Shows an event's properties in a table of key, value and type name. DynamicModelAlt turns each
 * row's value into a display form and a type label, formatting arrays through getArrayAsString,
 * and createDynamicModel returns it in place of the inherited model. adjustTableColumnWidth sizes
 * each column to its widest header or cell by asking each cell's renderer, left-aligns the header
 * text and stops columns from being reordered.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nProtobufEvent;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Extends nDataViewPanel, changing its table model and column sizing through the two protected
 * overrides below.
 */
public class nDataViewPanelAlternate extends nDataViewPanel
{
    /**
     * Table model whose rows come from the inherited elementAt as Row objects carrying a key and a
     * val.
     */
    private class DynamicModelAlt extends DynamicModel
    {
        /**
         * Delimiters for getArrayAsString: an int[] {1, 2, 3} becomes "[1, 2, 3]" and a null array
         * becomes "null".
         */
        private static final String fSTART_CHAR = "[";
        private static final String fEND_CHAR = "]";
        private static final String fSEPARATOR = ", ";
        private static final String fNULL = "null";
                
        private DynamicModelAlt(nDataContainer data)
        {
            super(data);
        }

        /**
         * Columns 1 and 2 share one chain of instanceof tests on the row value; column 1 gets a
         * display form and column 2 a type label. A null value or one of an unlisted type gives
         * null in both.
         */
        public Object getValueAt(int aRow, int aCol)
        {
            try
            {
                // With an empty header list every cell returns null without reading the row.
                if (myHeaders.size() <= 0)
                {
                    return null;
                }
                Row row = (Row) elementAt(aRow);
                Object val = null;
                
                if(aCol==0)//return evvar key
                {
                    return row.key;
                }
                // Only columns 1 and 2 read the value; for any other column val stays null, no
                // test matches and null is returned.
                if (aCol == 1 || aCol == 2) // 1 should display value , 2 should
                                // display type, aCol = 0 is for evvar key
                    val = row.val;
                if (val instanceof Integer)
                {
                    return (aCol == 1) ? val : "int";
                }
                else if (val instanceof Long)
                {
                    // The recursive call for column 0 returns the row key; only a Long under the
                    // key nrvpub.time is shown as a formatted date, and every other Long is shown
                    // as the number.
                    return (aCol == 1) ? ((getValueAt(aRow,0).equals("nrvpub.time")) ? new SimpleDateFormat(
                                    "EEE MMM d HH:mm:ss, yyyy").format(new Date(((Long) val).longValue()))
                                    : val) : "long";
                }
                else if (val instanceof String)
                {
                    return (aCol == 1) ? val : "String";
                }
                else if (val instanceof Byte)
                {
                    return (aCol == 1) ? val : "byte";
                }
                else if (val instanceof Boolean)
                {
                    return (aCol == 1) ? val : "boolean";
                }
                else if (val instanceof Double)
                {
                    return (aCol == 1) ? val : "double";
                }
                else if (val instanceof Float)
                {
                    return (aCol == 1) ? val : "float";
                }
                else if (val instanceof Short)
                {
                    return (aCol == 1) ? val : "short";
                }
                else if (val instanceof Character)
                {
                    return (aCol == 1) ? val : "char";
                }
                else if (val instanceof Integer[] || val instanceof int[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "int[ ]";
                }
                else if (val instanceof Long[] || val instanceof long[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "long[ ]";
                }
                else if (val instanceof String[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "String[ ]";
                }
                else if (val instanceof Byte[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "byte[ ]";
                }
                else if (val instanceof byte[])
                {
                    // A byte[] longer than 100 elements is returned as the array itself; one of
                    // 100 or fewer is passed through fStringByteConverter.convert for display.
                    return (aCol == 1) ? ((((byte[]) val).length > 100) ? val : 
                    		 fStringByteConverter.convert((byte[]) val)):"byte[ ]";
                }
                else if (val instanceof Boolean[] || val instanceof boolean[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "boolean[ ]";
                }
                else if (val instanceof Double[] || val instanceof double[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "double[ ]";
                }
                else if (val instanceof Float[] || val instanceof float[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "float[ ]";
                }
                else if (val instanceof Short[] || val instanceof short[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "short[ ]";
                }
                else if (val instanceof Character[])
                {
                    return (aCol == 1) ? (Object)getArrayAsString(val) : "char[ ]";
                }
                else if (val instanceof nEventProperties && attrs.getMessageType()==nProtobufEvent.sProtobufMessageType)
                {
                    return (aCol == 1) ? (Object)("Protobuf Message") : "Protocol Buffer Message";                  
                }
                else if (val instanceof nEventProperties)
                {
                    return (aCol == 1) ? val : "nEventProperties";
                }
                else if (val instanceof nEventProperties[])
                {
                    // Each element is written as its index, its text in brackets and a space, so
                    // two elements a and b give "0[a] 1[b] ".
                    if (aCol == 1)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < ((nEventProperties[]) val).length; i++)
                        {
                            stringBuilder.append(i).append("[").append(((nEventProperties[]) val)[i].toString()).append("] ");
                        }
                        return stringBuilder.toString();
                    }
                    else
                    {
                        return "nEventProperties[]";
                    }
                }
                // Reached when val is null or of a type none of the tests above covers.
                return null;
            }
            catch (Exception e)
            {
                // On any exception the cell is worked out again. Here val is read for columns 1
                // and 2, and arrays are returned unformatted. An exception thrown in this block
                // propagates to the caller.
                if (myHeaders.size() > 0)
                {
                    Row row = (Row) elementAt(aRow);
                    Object val = null;
                    
                    if(aCol==0)//return evvar key
                    {
                        return row.key;
                    }
                    if (aCol == 1 || aCol == 2) // 1 should display value , 2 should
                                   // display type, aCol = 0 is for evvar
                                   // key
                        val = row.val;
                    if (val instanceof Integer)
                    {
                        return (aCol == 1) ? val : "int";
                    }
                    else if (val instanceof Long)
                    {
                        // This call for column 0 goes through the try block again and returns the
                        // row key.
                        return (aCol == 1) ? ((getValueAt(aRow,0).equals("nrvpub.time")) ? new SimpleDateFormat(
                                "EEE MMM d HH:mm:ss, yyyy").format(new Date(((Long) val).longValue()))
                                        : val) : "long";
                    }
                    else if (val instanceof String)
                    {
                        return (aCol == 1) ? val : "String";
                    }
                    else if (val instanceof Byte)
                    {
                        return (aCol == 1) ? val : "byte";
                    }
                    else if (val instanceof Boolean)
                    {
                        return (aCol == 1) ? val : "boolean";
                    }
                    else if (val instanceof Double)
                    {
                        return (aCol == 1) ? val : "double";
                    }
                    else if (val instanceof Float)
                    {
                        return (aCol == 1) ? val : "float";
                    }
                    else if (val instanceof Short)
                    {
                        return (aCol == 1) ? val : "short";
                    }
                    else if (val instanceof Character)
                    {
                        return (aCol == 1) ? val : "char";
                    }
                    else if (val instanceof Integer[] || val instanceof int[])
                    {
                        return (aCol == 1) ? val : "int[ ]";
                    }
                    else if (val instanceof Long[] || val instanceof long[])
                    {
                        return (aCol == 1) ? val : "long[ ]";
                    }
                    else if (val instanceof String[])
                    {
                        return (aCol == 1) ? val : "String[ ]";
                    }
                    else if (val instanceof Byte[] || val instanceof byte[])
                    {
                        // Byte[] and byte[] share one branch here, with no length check.
                        return (aCol == 1) ? val : "byte[ ]";
                    }
                    else if (val instanceof Boolean[] || val instanceof boolean[])
                    {
                        return (aCol == 1) ? val : "boolean[ ]";
                    }
                    else if (val instanceof Double[] || val instanceof double[])
                    {
                        return (aCol == 1) ? val : "double[ ]";
                    }
                    else if (val instanceof Float[] || val instanceof float[])
                    {
                        return (aCol == 1) ? val : "float[ ]";
                    }
                    else if (val instanceof Short[] || val instanceof short[])
                    {
                        return (aCol == 1) ? val : "short[ ]";
                    }
                    else if (val instanceof Character[])
                    {
                        return (aCol == 1) ? val : "char[ ]";
                    }
                    else if (val instanceof nEventProperties)
                    {
                        // Here an nEventProperties value goes to column 1 as it is, with the
                        // nEventProperties label and no message-type test.
                        return (aCol == 1) ? val : "nEventProperties";
                    }
                    else if (val instanceof nEventProperties[])
                    {
                        if (aCol == 1)
                        {
                            StringBuilder stringBuilder = new StringBuilder();
                            for (int i = 0; i < ((nEventProperties[]) val).length; i++)
                            {
                                stringBuilder.append(i).append("[").append(((nEventProperties[]) val)[i].toString()).append("] ");
                            }
                            return stringBuilder.toString();
                        }
                        else
                        {
                            return "nEventProperties[]";
                        }
                    }                        
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    // With no headers the fallback returns null, as the try block does.
                    return null;
                }
            }
        }
        
        /**
         * Builds a bracketed, comma-separated list for any array, primitive or boxed, reading
         * elements through java.lang.reflect.Array so one method covers every element type.
         */
        private String getArrayAsString(Object obj)
        {
            if(obj==null)            
                return fNULL;
            
            if (!obj.getClass().isArray()) 
                throw new IllegalArgumentException("Object is not an array.");
            
            
            StringBuilder builder = new StringBuilder(fSTART_CHAR);
            
            // An empty array has length 0, so the loop is skipped and the result is "[]".
            int length = Array.getLength(obj);
            Object currElem;
            
            for(int i=0; i<length; i++)
            {
                // Array.get boxes primitive elements, so a boolean[] element arrives as a Boolean
                // and prints as T or F: {true, false} becomes "[T, F]".
                currElem = Array.get(obj, i);
                
                // Nested arrays recurse, so an int[][] {{1}, {2, 3}} gives "[[1], [2, 3]]"; a null
                // element is appended as "null".
                if(currElem != null && currElem.getClass().isArray())            
                    builder.append(getArrayAsString(currElem));
                else if(currElem instanceof Boolean)
                {
                    if((Boolean)currElem)
                        builder.append("T");
                    else
                        builder.append("F");
                }
                else
                    builder.append(currElem);
                
                // The separator follows every element except the last, so the list has no trailing
                // ", ".
                if(i!=(length-1))
                    builder.append(fSEPARATOR);
            }
            
            builder.append(fEND_CHAR);
            
            return builder.toString();
        }
    }
    
    /**
     * Returns DynamicModelAlt wherever the inherited code asks for a DynamicModel.
     */
    protected DynamicModel createDynamicModel(nDataContainer data)
    {
        return new DynamicModelAlt(data);
    }
    
    /**
     * Gives each column a preferred width equal to the wider of its header and its widest cell,
     * plus 5 pixels on each side, and returns the same table. Example: a header 40 wide and a
     * widest cell of 72 give 72 + 10 = 82. Under AUTO_RESIZE_ALL_COLUMNS the table may still
     * stretch or shrink columns to fill its width.
     */
    protected JTable adjustTableColumnWidth(JTable table)
    {
         table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

         // Padding added on each side of the widest content of a column
         int iMinWidth=5;
         int iNoCols=table.getColumnCount();
         TableColumn tcCol;
         DefaultTableColumnModel tcmCols=(DefaultTableColumnModel)table.getColumnModel();
         int iColPreferredWidth;
         TableCellRenderer tcrRenderer;

         // Customise the width of each column in turn
         for (int i=0; i<iNoCols; ++i)
         {
                  // The initial minimum width for the column is given by the width of the
                  // header text
                  tcCol=tcmCols.getColumn(i);
                  tcrRenderer=tcCol.getHeaderRenderer();
                  // A column without its own header renderer is measured with the header's default
                  // renderer.
                  if (tcrRenderer==null) tcrRenderer=table.getTableHeader().getDefaultRenderer();
                  iColPreferredWidth=tcrRenderer.getTableCellRendererComponent(table, tcCol.getHeaderValue(), false, false, 0, 0).getPreferredSize().width;

                  // Check each of the cells in the column to see if those widths require
                  // further customisation of the width
                  int iRows=table.getRowCount();
                  // A renderer component is asked for every cell, so the work grows with rows
                  // times columns.
                  for (int j=0; j<iRows; ++j)
                  {
                           tcrRenderer=table.getCellRenderer(j, i);
                           iColPreferredWidth=Math.max(iColPreferredWidth, tcrRenderer.getTableCellRendererComponent(table, table.getValueAt(j, i), false, false, j, i).getPreferredSize().width);
                  }

                  // The column is given the preferred width which is the larger of the
                  // width of the header text and the widest cell, plus padding
                  tcCol.setPreferredWidth(2*iMinWidth+iColPreferredWidth);
         }

         // Left-align the header text
         DefaultTableCellRenderer tcrHeaderRenderer=(DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
         // The header's default renderer must be a DefaultTableCellRenderer, or the cast above
         // throws ClassCastException.
         tcrHeaderRenderer.setHorizontalAlignment(SwingConstants.LEFT);

         // Column reordering prohibited
         table.getTableHeader().setReorderingAllowed(false);
         return table;         
    }    

}
