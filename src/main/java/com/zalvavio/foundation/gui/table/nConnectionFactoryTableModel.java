/*
 * Shows each property of a connection factory as one table row of key, displayed value and type
 * label, and writes cell edits back to the factory. The constructor copies the factory's
 * properties into Row objects held by the inherited list. getValueAt derives both the value text
 * and the type label from the runtime class of each stored value. setValueAt writes edits into the
 * factory's dynamic-properties hashtable, or, for keys absent there, into the factory's setters
 * through populateCFProperties. It then rebuilds the row and fires a full data change. The
 * stringTo helpers parse the bracketed text that getArrayAsString produces back into primitive
 * arrays.
 */
package com.zalvavio.foundation.gui.table;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * nConnectionFactoryTableModel
 *          A model used to represent the properties of a connection factory in a JTable.
 * 
 */
public class nConnectionFactoryTableModel extends fSortableTableModel {
	/**
	 * Formatting for getArrayAsString: a null array shows as "null", and elements are joined by ",
	 * " inside square brackets, so int[]{1, 2} shows as "[1, 2]".
	 */
	private static final String NULL_PLACEHOLDER = "null";
	private static final String DELIMETER = ", ";
	private static final String BEGIN_MARKER = "[";
	private static final String END_MARKER = "]";

	/**
	 * Column names
	 */
	final String myHeaders[] = { "Key", "Value", "Type" };

	/**
	 * Read for base properties at construction and as the fallback value when a row is rebuilt;
	 * its dynamic-properties hashtable is the target of most edits.
	 */
	private final ConnectionFactoryImpl conFac;

	/**
	 * Type labels shown in column 2 are compared back by text in setValueAt, both to choose a
	 * parser for a value edit and to apply a type edit, so a label change must match in both
	 * places.
	 */
	static final String STRINGARRAY = "String[ ]";

	static final String INTEGRARRAY = "Integer[]";

	static final String FLOATARRAY = "Float[]";

	static final String BOOLEANARRAY = "Boolean[]";

	static final String LONGARRAY = "Long[]";

	static final String SHORTARRAY = "Short[]";

	static final String BYTEARRAY = "Byte[]";

	static final String CHARACTERARRAY = "Char[ ]";

	static final String DOUBLEARRAY = "Double[ ]";

	static final String STRING = "String";

	static final String INTEGER = "Integer";

	static final String FLOAT = "Float";

	static final String BOOLEAN = "Boolean";

	static final String LONG = "Long";

	static final String SHORT = "Short";

	static final String BYTE = "Byte";

	static final String CHARACTER = "Character";

	static final String DOUBLE = "Double";

	static final String NEVENTPROPERTIES = "nEventProperties";
	
	static final String NPROTOBUFEVENTPROPERTIES = "Protocol Buffer Message";

	static final String NEVENTPROPERTIESARRAY = "nEventProperties";

	/**
	 * Used for contained Row elements
	 *
	 */
	protected static class Row {
		final String key;
		/**
		 * Raw property object, such as an int[] rather than its text; any conversion for display
		 * happens in getValueAt, and edits replace the whole Row.
		 */
		final Object val;

		/**
		 * Creates a new Row element
		 * 
		 * @param key
		 *            The key value
		 * @param val
		 *            The associated value
		 */
		public Row(String key, Object val) {
			this.key = key;
			this.val = val;
		}
	}

	/**
	 * Parent for the error dialog that setValueAt shows when an edit fails.
	 */
	JDialog myDialog = null;

	/**
	 * Creates a new properties table model
	 * 
	 * @param cf
	 *            The connection factory whose properties are shown
	 * @param myDialog
	 *            The dialog used as parent for error messages
	 */
	public nConnectionFactoryTableModel(ConnectionFactoryImpl cf,
			JDialog myDialog) {
		this.myDialog = myDialog;
		conFac = cf;

		// With no factory or no properties, the table starts empty.
		if (conFac != null && conFac.getProperties() != null) {
			try {
				// Each key becomes one row with its current value; an exception part-way keeps the
				// rows already added and is only printed.
				Enumeration e = cf.getProperties().getKeysAsStrings();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					add(new Row(key, cf.getProperties().get(key)));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @return Returns the properties table row count
	 */
	@Override
	public int getRowCount() {
		return size(); // number of rows
	}

	/**
	 * @return Returns the number of columns in the properties table
	 */
	@Override
	public int getColumnCount() {
		return myHeaders.length;
	}

	/**
	 * @param column
	 *            The column to retrieve the name for
	 * @return Returns the named header for the given column
	 */
	@Override
	public String getColumnName(int column) {
		// Valid columns are 0 to 2; any other index throws from the array access.
		return myHeaders[column];
	}

	/**
	 * Determines if a specific cell is editable based on the column type
	 * 
	 * @param rowIndex
	 *            The row number
	 * @param columnIndex
	 *            The column number
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The value column is always editable; the key and type columns are editable only for keys
		// present in the dynamic-properties hashtable, since setValueAt changes only that table
		// for those columns.
		if (((columnIndex == 0) || (columnIndex == 2))
				&& (conFac.getDynamicProperties().get(getValueAt(rowIndex, 0)) != null)) {
			return true;
		} else if (columnIndex == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Columns 1 and 2 share one instanceof chain: column 1 gets the displayable value and column 2
	 * the type label. A null value, an unlisted class or a column index above 2 prints a message
	 * and yields null, as does any exception, such as a row index out of range.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			Object retobj = null;
			Row row = (Row) elementAt(rowIndex);

			Object val = null;
			if (columnIndex == 0) {
				return row.key;
			} else if ((columnIndex == 1) || (columnIndex == 2)) {
				val = row.val;
			}

			if (val instanceof Integer) {
				if (columnIndex == 1) {
					return val;
				}
				return INTEGER;
			} else if (val instanceof Long) {
				if (columnIndex == 1) {
					// A Long under this key shows as a date formatted with the pattern in the
					// default time zone, so the value cell holds a String for that row.
					if (getValueAt(rowIndex, 0).equals("nrvpub.time")) {
						SimpleDateFormat date = new SimpleDateFormat(
								"EEE MMM d HH:mm:ss, yyyy");
						return date.format(new Date((Long) val));
					}
					return val;
				}
				return LONG;
			} else if (val instanceof String) {
				if (columnIndex == 1) {
					return val;
				}
				return STRING;
			} else if (val instanceof Byte) {
				if (columnIndex == 1) {
					return val;
				}
				return BYTE;
			} else if (val instanceof Boolean) {
				if (columnIndex == 1) {
					return val;
				}
				return BOOLEAN;
			} else if (val instanceof Double) {
				if (columnIndex == 1) {
					return val;
				}
				return DOUBLE;
			} else if (val instanceof Float) {
				if (columnIndex == 1) {
					return val;
				}
				return FLOAT;
			} else if (val instanceof Short) {
				if (columnIndex == 1) {
					return val;
				}
				return SHORT;
			} else if (val instanceof Character) {
				if (columnIndex == 1) {
					return val;
				}
				return CHARACTER;
			} else if ((val instanceof Integer[]) || (val instanceof int[])) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return INTEGRARRAY;
			} else if ((val instanceof Long[]) || (val instanceof long[])) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return LONGARRAY;
			} else if (val instanceof String[]) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return STRINGARRAY;
			} else if (val instanceof byte[]) {
				if (columnIndex == 1) {
					// Byte arrays of 100 bytes or fewer are shown as text from
					// fStringByteConverter; longer ones are returned as the raw array.
					if (((byte[]) val).length > 100) {
						return val;
					}
					return fStringByteConverter.convert((byte[]) val);
				}
				return BYTEARRAY;
			} else if ((val instanceof Boolean[]) || 
						(val instanceof boolean[])) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return BOOLEANARRAY;
			} else if ((val instanceof Double[]) || 
					(val instanceof double[])) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return DOUBLEARRAY;
			} else if ((val instanceof Float[]) ||
					(val instanceof float[])) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return FLOATARRAY;
			} else if ((val instanceof Short[]) ||
					(val instanceof short[])) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return SHORTARRAY;
			} else if ((val instanceof Character[]) ||
					(val instanceof char[])) {
				if (columnIndex == 1) {
					return getArrayAsString(val);
				}
				return CHARACTERARRAY;
			} else if (val instanceof nEventProperties) {
				if (columnIndex == 1) {
					return val;
				}
				return NEVENTPROPERTIES;
			} else if (val instanceof nEventProperties[]) {
				if (columnIndex == 1) {
					// Each element is written as index, bracketed text and a space, so two
					// elements read "0[a] 1[b] "; a null element throws and the outer catch makes
					// the cell null.
					StringBuilder b = new StringBuilder();
					for (int i = 0; i < ((nEventProperties[]) val).length; i++) {
						b.append(i).append("[")
								.append(((nEventProperties[]) val)[i].toString())
								.append("] ");
					}
					return b.toString();
				}
				return NEVENTPROPERTIESARRAY;
			} else {
				// Reached for a null value too, which prints an empty class name.
				System.out.println("Unrecognized column type " + 
								((val == null) ? "" : val.getClass().getName()));
			}
			return retobj;
		} catch (Exception e) {
		}
		return null;
	}

	/*
	 * Convert value stored in Array(with any dimension) to String with Values separated with delimeter
	 */
    private String getArrayAsString(Object arrayObj)
    {
        // Array.get boxes primitive elements, so boolean[]{true, false} becomes "[T, F]", and
        // nested arrays recurse, so int[][]{{1, 2}, {3}} becomes "[[1, 2], [3]]".
        if (arrayObj == null)
            return NULL_PLACEHOLDER;

        // getValueAt calls this only after an array instanceof check; the exception would
        // otherwise surface as a null cell through its catch.
        if (arrayObj.getClass().isArray() == false)
            throw new IllegalArgumentException("Object is not an array.");
        StringBuilder arrayString = new StringBuilder(BEGIN_MARKER);

        for (int i = 0, length = Array.getLength(arrayObj); i < length; i++)
        {
        	Object objectAt = Array.get(arrayObj, i);

            if (objectAt !=null && objectAt.getClass().isArray())
            {
                arrayString.append(getArrayAsString(objectAt));
            }
            else if (objectAt instanceof Boolean)
            {
            	if (((Boolean) objectAt).booleanValue() == true)
                	arrayString.append("T");
                else
                	arrayString.append("F");
            }
            else
            {
                // A null element is appended as the text "null" by StringBuilder.
                arrayString.append(objectAt);
            }
            // Only elements before the last get a delimiter, so there is no trailing ", ".
            if (i != length - 1)
                arrayString.append(DELIMETER);
        }

        arrayString.append(END_MARKER);

        return arrayString.toString();
    }

	
	/**
	 * Sets the value in the table model
	 * 
	 * @param newVal
	 *            The new value to set
	 * @param rowIndex
	 *            The row the new data is going into
	 * @param columnIndex
	 *            The column the new data is going into
	 */
	@Override
	public void setValueAt(Object newVal, int rowIndex, int columnIndex) {
		// The key of the row before any change; for a rename it is the old key that gets removed.
		String key = ((Row) elementAt(rowIndex)).key;
		// Key and type edits, and value edits for keys found here, change only this hashtable, not
		// the factory's base properties.
		Hashtable ht = conFac.getDynamicProperties();

		try {
			switch (columnIndex) {
			// Rename: drops the old key and stores the current value under the new one. Because
			// the value is read back through getValueAt, anything that column shows as text
			// (arrays, short byte arrays, a formatted time) is stored under the new key as a
			// String.
			case 0:
				if (newVal instanceof String) {
					ht.remove(key);
					key = (String) newVal;
					Object val = getValueAt(rowIndex, 1);
					if (val instanceof String)
						ht.put(key, (String) val);
					else if (val instanceof Integer)
						ht.put(key, ((Integer) val).intValue());
					else if (val instanceof Long)
						ht.put(key, ((Long) val).longValue());
					else if (val instanceof Boolean)
						ht.put(key, (Boolean) val);
					else if (val instanceof Short)
						ht.put(key, ((Short) val).shortValue());
					else if (val instanceof Character)
						ht.put(key, ((Character) val).charValue());
					else if (val instanceof Float)
						ht.put(key, ((Float) val).floatValue());
					else if (val instanceof Double)
						ht.put(key, ((Double) val));
					else if (val instanceof Byte)
						ht.put(key, ((Byte) val).byteValue());
					else if (val instanceof byte[])
						ht.put(key, ((byte[]) val));
				} else {
					// A non-String key leaves both the hashtable and the row untouched and fires
					// no refresh.
					return;
				}
				break;
			case 1:
				// Keys in the dynamic table are parsed by their current type label, so with type
				// Integer the text "42" stores 42, while "4x" throws and ends in the error dialog.
				if (ht.get(key) != null) {
					key = (String) getValueAt(rowIndex, 0);
					String type = (String) getValueAt(rowIndex, 2);
					if (type.equals(STRING))
						ht.put(key, (String) newVal);
					else if (type.equals(INTEGER))
						ht.put(key, Integer.parseInt((String) newVal));
					else if (type.equals(LONG))
						ht.put(key, Long.parseLong((String) newVal));
					else if (type.equals(BOOLEAN))
						ht.put(key, Boolean.valueOf((String) newVal));
					else if (type.equals(SHORT))
						ht.put(key, Short.parseShort((String) newVal));
					else if (type.equals(CHARACTER))
						ht.put(key, Character.valueOf(
								((String) newVal).charAt(0)).charValue());
					else if (type.equals(FLOAT))
						ht.put(key, Float.parseFloat((String) newVal));
					else if (type.equals(DOUBLE))
						ht.put(key, Double.parseDouble((String) newVal));
					else if (type.equals(BYTE))
						ht.put(key, Byte.parseByte((String) newVal));
					else if (type.equals(BYTEARRAY))
						ht.put(key, fStringByteConverter
								.convert((String) newVal));
					else if (type.equals(INTEGRARRAY))
						ht.put(key, stringToIntArray((String) newVal));
					else if (type.equals(STRINGARRAY))
						ht.put(key, stringToStringArray((String) newVal));
					else if (type.equals(LONGARRAY))
						ht.put(key, stringToLongArray((String) newVal));
					else if (type.equals(BOOLEANARRAY))
						ht.put(key, stringToBooleanArray((String) newVal));
					else if (type.equals(SHORTARRAY))
						ht.put(key, stringToShortArray((String) newVal));
					else if (type.equals(CHARACTERARRAY))
						ht.put(key, stringToCharacterArray((String) newVal));
					else if (type.equals(FLOATARRAY))
						ht.put(key, stringToFloatArray((String) newVal));
					else if (type.equals(DOUBLEARRAY))
						ht.put(key, stringToDoubleArray((String) newVal));
				}
				else {
					// Keys not in the dynamic table go to the factory's own setters by name.
					populateCFProperties(key, newVal);
				}
				break;
			// Retype: the current value is turned back into text and parsed under the new label,
			// so "7" retyped from String to Integer stores 7, while "abc" fails in the parse.
			case 2:
				key = (String) getValueAt(rowIndex, 0);
				Object val = getValueAt(rowIndex, 1);
				String valStr = "";
				if (val instanceof byte[])
					valStr = fStringByteConverter.convert((byte[]) val);
				else
					valStr = val.toString();

				if (newVal.equals(STRING))
					ht.put(key, valStr);
				else if (newVal.equals(INTEGER))
					ht.put(key, Integer.parseInt(valStr));
				else if (newVal.equals(LONG))
					ht.put(key, Long.parseLong(valStr));
				else if (newVal.equals(BOOLEAN)) {
					// Boolean.valueOf would quietly give false for any other text, so anything but
					// true or false, in any case, is rejected here.
					if ("true".equalsIgnoreCase(valStr)
							|| ("false".equalsIgnoreCase(valStr)))
						ht.put(key, Boolean.valueOf(valStr));
					else {
						throw new Exception("Invalid property settings");
					}
				}

				else if (newVal.equals(SHORT))
					ht.put(key, Short.parseShort(valStr));
				else if (newVal.equals(CHARACTER))
					ht.put(key, valStr.charAt(0));
				else if (newVal.equals(FLOAT))
					ht.put(key, Float.parseFloat(valStr));
				else if (newVal.equals(DOUBLE))
					ht.put(key, Double.parseDouble(valStr));
				else if (newVal.equals(BYTE))
					ht.put(key, Byte.parseByte(valStr));
				else if (newVal.equals(BYTEARRAY))
					ht.put(key, valStr.getBytes());
				break;
			}
			// Runs only after the switch completes, so a failed parse leaves the old row in place;
			// Row fields are final, so the row is removed and a new one added.
			removeAt(rowIndex);
			// Keys handled by populateCFProperties have no dynamic entry, so their row shows the
			// value from the factory's base properties.
			if (ht.get(key) == null) {
				add(new Row(key, conFac.getProperties().get(key)));
			} else {
				add(new Row(key, ht.get(key)));
			}
			this.fireTableDataChanged();
		} catch (Exception e1) {
			// Any parse, cast or index failure gives this one message, and the table is not
			// refreshed.
			JOptionPane.showMessageDialog(myDialog,
					"Invalid property setting", "Property edit dialog",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Parses the text between the first '[' and the last ']', split on commas. "[1, 2, 3]" gives
	 * {1, 2, 3}; an empty element becomes -1, so "[1,,3]" gives {1, -1, 3} and "[]" gives {-1}.
	 * split drops trailing empties, so "[1,2,]" gives {1, 2}.
	 */
	private int[] stringToIntArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			String[] arrayElements = arrayString.split(",");

			int[] arrayInt = new int[arrayElements.length];
			for (int i = 0; i < arrayElements.length; i++) {
				if (null != arrayElements[i]
						&& arrayElements[i].length() > 0) {
					// A blank but non-empty element such as " " trims to "" and fails to parse, so
					// the whole result becomes an empty array.
					arrayInt[i] = Integer
							.parseInt((arrayElements[i]).trim());
				} else {
					arrayInt[i] = -1;
				}
			}
			return arrayInt;
		} catch (Exception e) {
			// Text without both brackets makes substring throw, so it also gives an empty array.
			return new int[] {};
		}
	}

	/**
	 * Same rules as stringToIntArray, with -1L for empty elements and an empty array on any
	 * failure.
	 */
	private long[] stringToLongArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			String[] arrayElements = arrayString.split(",");
			long[] arrayLong = new long[arrayElements.length];

			for (int i = 0; i < arrayElements.length; i++) {
				if (null != arrayElements[i]
						&& arrayElements[i].length() > 0) {
					arrayLong[i] = Long
							.parseLong((arrayElements[i]).trim());
				} else {
					arrayLong[i] = -1L;
				}
			}
			return arrayLong;
		} catch (Exception e) {
			return new long[] {};
		}
	}

	/**
	 * Elements are trimmed but never parsed, so "[a, b]" gives {"a", "b"}, "[]" gives {""} and
	 * this never fails for bracketed text.
	 */
	private String[] stringToStringArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			String[] arrayString2 = arrayString.split(",");
			String[] finalArray = new String[arrayString2.length];

			for (int i = 0; i < arrayString2.length; i++)
				finalArray[i] = arrayString2[i].trim();

			return finalArray;
		} catch (Exception e) {
			return new String[] {};
		}
	}

	/**
	 * Accepts the "[T, F]" form written by getArrayAsString, so displayed boolean arrays parse
	 * back into the same values.
	 */
	private boolean[] stringToBooleanArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			// An element gives true for the displayed "T" or for "true" in any case, so any other
			// element becomes false rather than failing.
			String[] arrayString2 = arrayString.split(",");
			boolean[] finalArray = new boolean[arrayString2.length];

			for (int i = 0; i < arrayString2.length; i++)
				finalArray[i] = "T".equals(arrayString2[i].trim())
						|| Boolean.valueOf(arrayString2[i].trim())
						.booleanValue();

			return finalArray;
		} catch (Exception e) {
			return new boolean[] {};
		}
	}

	/**
	 * Unlike the int and long parsers, an empty element fails, so "[]" or "[1,,2]" gives an empty
	 * array.
	 */
	private short[] stringToShortArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			String[] arrayString2 = arrayString.split(",");
			short[] finalArray = new short[arrayString2.length];

			for (int i = 0; i < arrayString2.length; i++)
				finalArray[i] = Short.parseShort((arrayString2[i]).trim());

			return finalArray;
		} catch (Exception e) {
			return new short[] {};
		}
	}

	/**
	 * Keeps only the first character of each trimmed element, so "[ab, c]" gives {'a', 'c'}; an
	 * empty element, as in "[]", makes the whole result empty.
	 */
	private char[] stringToCharacterArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			String[] arrayString2 = arrayString.split(",");
			char[] finalArray = new char[arrayString2.length];

			for (int i = 0; i < arrayString2.length; i++) {
				finalArray[i] = arrayString2[i].trim().charAt(0);
			}
			return finalArray;
		} catch (Exception e) {
			return new char[] {};
		}
	}

	/**
	 * Every element must parse: "[1.5, 2]" gives {1.5f, 2.0f}, and any empty or bad element gives
	 * an empty array.
	 */
	private float[] stringToFloatArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			String[] arrayString2 = arrayString.split(",");
			float[] finalArray = new float[arrayString2.length];

			for (int i = 0; i < arrayString2.length; i++)
				finalArray[i] = Float.parseFloat(arrayString2[i].trim());

			return finalArray;
		} catch (Exception e) {
			return new float[] {};
		}
	}

	/**
	 * Same rules as stringToFloatArray, with double precision.
	 */
	private double[] stringToDoubleArray(String str) {

		try {
			String arrayString = str.substring(str.indexOf('[') + 1,
					str.lastIndexOf(']'));
			String[] arrayString2 = arrayString.split(",");
			double[] finalArray = new double[arrayString2.length];

			for (int i = 0; i < arrayString2.length; i++)
				finalArray[i] = Double.parseDouble(arrayString2[i].trim());

			return finalArray;
		} catch (Exception e) {
			return new double[] {};
		}
	}

	/**
	 * Matches the key against known names ignoring case and calls the matching setter.
	 * Boolean.parseBoolean turns any text other than "true" into false without error, while
	 * Integer.parseInt and Long.parseLong throw on bad text, which reaches the error dialog in
	 * setValueAt. An unknown key or a null value changes nothing.
	 */
	private void populateCFProperties(String key, Object newVal) {
		// A non-String value throws ClassCastException here, which also ends in the error dialog.
		String val = (String) newVal;
		if (key != null){
			if (val != null
					&& "JMS_my-channels_EnableSingleSharedDurableAck"
							.equalsIgnoreCase(key)) {
				conFac.setEnableSingleSharedDurableAck(Boolean.parseBoolean(val));
			} else if ((val != null)
			&& "JMS_my-channels_EnableSingleQueueAck"
					.equalsIgnoreCase(key)) {
				conFac.setEnableSingleQueueAck(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_ConxExceptionOnRetryFailure"
							.equalsIgnoreCase(key)) {
				conFac.setConxExceptionOnFailure(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_MaxReconnectAttempts"
							.equalsIgnoreCase(key)) {
				conFac.setMaxReconAttempts(Integer.parseInt(val ) );
			} else if ((val != null)
					&& "JMS_my-channels_RetryCommit"
							.equalsIgnoreCase(key)) {
				conFac.setRetryCommit(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_EnableSerialDurable"
							.equalsIgnoreCase(key)) {
				// Only true sets the serial durable type; false leaves the current durable type as
				// it is.
				if (Boolean.parseBoolean(val)) {
					conFac.setDurableType( nDurableAttributes.nDurableType.Serial);
				}
			} else if ((val != null)
					&& "JMS_my-channels_RandomRNames".equalsIgnoreCase(key)) {
				conFac.setRandomiseRNames(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_SyncSendPersistent"
							.equalsIgnoreCase(key)) {
				conFac.setSyncSendPersistent(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_SyncWritesToDisc".equalsIgnoreCase(key)) {
				conFac.setSyncWrites(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_SyncQueueAcks".equalsIgnoreCase(key)) {
				conFac.setSyncQueueAcks(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_SyncTopicAcks".equalsIgnoreCase(key)) {
				conFac.setSyncTopicAcks(Boolean.parseBoolean(val));
			} else if ((val != null)
					&& "JMS_my-channels_SyncBatchSize".equalsIgnoreCase(key)) {
				conFac.setSyncBatchSize(Integer.parseInt(val));
			} else if ((val != null)
						&& "JMS_my-channels_SyncTime".equalsIgnoreCase(key)) {
					conFac.setSyncTime(Integer.parseInt(val));
			} else if ((val != null)
					&& "JMS_my-channels_GlobalStoreCapacity".equalsIgnoreCase(key)) {
				conFac.setGlobalStoreCapacity(Integer.parseInt(val));
			} else if ((val != null)
					&& "JMS_my-channels_AutoAckCount".equalsIgnoreCase(key)) {
				conFac.setAutoAckCount(Integer.parseInt(val));
			} else if ((val != null)
					&& "JMS_my-channels_ImmediateReconnect".equalsIgnoreCase(key)) {
				conFac.setImmediateReconnect(Boolean.parseBoolean(val));
			} else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_InitialConnectionRetryCount"
							.equalsIgnoreCase(key)) {
				conFac.setInitialConnectionRetry(Integer.parseInt(val));
			} else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_ConnectionTimeout"
							.equalsIgnoreCase(key)) {
				// Parsed as a long, like ReconnectInterval, while the other numeric settings use
				// int.
				conFac.setConnectionTimeout(Long.parseLong(val));
			} else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_PermittedKeepAlivesMissed"
							.equalsIgnoreCase(key)) {
				conFac.setKeepAlivesMissed(Integer.parseInt(val));
			} else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_RedliveredSize"
							.equalsIgnoreCase(key)) {
				conFac.setMaxRedelivery(Integer.parseInt(val));
			} else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_ThreadPoolSize"
							.equalsIgnoreCase(key)) {
				conFac.setMessageThreadPoolSize(Integer.parseInt(val));
			} else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_UnAckedSize"
							.equalsIgnoreCase(key)) {
				conFac.setMaxUnackedSize(Integer.parseInt(val));
			}else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_UseJMSEngine"
							.equalsIgnoreCase(key)) {
				conFac.setUseJMSEngine(Boolean.parseBoolean(val));
			} else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_EnableMultiplexedConnections"
							.equalsIgnoreCase(key)) {
				conFac.setEnableMultiplexedConnections(Boolean.parseBoolean(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_AutoReconnectAfterACL"
							.equalsIgnoreCase(key)) {
				conFac.setAutoReconnectAfterACL(Boolean.parseBoolean(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_DisconnectAfterClusterFailure"
							.equalsIgnoreCase(key)) {
				conFac.setDisconnectOnClusterFailure(Boolean.parseBoolean(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_WindowSize"
							.equalsIgnoreCase(key)) {
				conFac.setQueueWindowSize(Integer.parseInt(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_useInfiniteWindowSize"
							.equalsIgnoreCase(key)) {
				conFac.setIsInfiniteWindow(Boolean.parseBoolean(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_ReconnectInterval"
							.equalsIgnoreCase(key)) {
				conFac.setReconnectInterval(Long.parseLong(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_SyncNamedTopicAcks"
							.equalsIgnoreCase(key)) {
				conFac.setSyncNamedTopicAcks(Boolean.parseBoolean(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_AdapterBuffer"
							.equalsIgnoreCase(key)) {
				conFac.setAdapterBuffer(Integer.parseInt(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_WriteHandler"
							.equalsIgnoreCase(key)) {
				conFac.setWriteHandler(Integer.parseInt(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_AutoCreateResource"
							.equalsIgnoreCase(key)) {
				conFac.setAutoCreateResource(Boolean.parseBoolean(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_FollowMaster"
							.equalsIgnoreCase(key)) {
				conFac.setFollowMaster(Boolean.parseBoolean(val));
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_EnableSharedDurable"
							.equalsIgnoreCase(key)) {
				// As with EnableSerialDurable, only true changes the durable type, here to Shared.
				if (Boolean.parseBoolean(val)) {
					conFac.setDurableType( nDurableAttributes.nDurableType.Shared);
				}
			}
			else if ((val != null) 
					&& val != null
					&& "JMS_my-channels_SyncPrefetchSize"
							.equalsIgnoreCase(key)) {
				conFac.setSyncPrefetchSize(Integer.parseInt(val));
			}
		}

	}
}
