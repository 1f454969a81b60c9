/*
 * Adapts a set of event properties to a Swing table with three columns: the property name, its
 * value shown as text or as the raw object, and a type label. getValueAt turns each stored value
 * into a display value and a type label. setValueAt uses that label to parse edited text back into
 * the right Java type, or to convert a value when the label itself is edited. Entries named as JMS
 * headers are written to the shared message attributes through setHeader rather than to the
 * property map. isHeader must list exactly the same names as setHeader. After every successful
 * edit the row is rebuilt from the stored value.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nProtobufEvent;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class nDynamicModelAlternative extends nDynamicModel{

	/**
	 * Text shown by getArrayAsString when it is given a null array instead of a real one.
	 */
	private static final String NULL_PLACEHOLDER = "null";
	private static final String DELIMETER = ", ";
	private static final String BEGIN_MARKER = "[";
	private static final String END_MARKER = "]";

	/**
	 * Delegates with no attributes object; the parent class receives the dialog that is later used
	 * as the parent of error pop-ups.
	 */
	public nDynamicModelAlternative(nEventProperties eventProperties,
			JDialog dialog) {
		this(eventProperties, null, dialog);
	}
	public nDynamicModelAlternative(nEventProperties eventProperties, nEventAttributes atts,
			JDialog dialog) {
		super(eventProperties, atts, dialog);
	}
	/**
	 * One table row per entry held in the parent collection.
	 */
	public int getRowCount() {
		return size();
	}
	public int getColumnCount() {
		return myHeaders.length;
	}
	public String getColumnName(int column) {
		return myHeaders[column];
	}

    /**
     * Rows whose key starts with "nrvpub" are read-only in every column; all other rows are
     * editable in every column.
     */
    public boolean isCellEditable(int row, int column) 
    {
		Object key=getValueAt(row, 0);
		boolean nriv=key.toString().startsWith("nrvpub");
		if (nriv)
			return false;
		else
			return true;
    }

	/**
	 * Column 0 is the key, column 1 is the display value and column 2 is a type label. setValueAt
	 * compares against these labels, so they must stay the same, including the spaced forms
	 * "String[ ]", "Double[ ]" and "Char[ ]". For any other column index, val stays null and
	 * reaches the final else. There, val.getClass() throws, the catch block swallows the exception
	 * and the method returns null.
	 */
	public Object getValueAt(int row, int column) {
		try {
			Row rowEntry = (Row)elementAt(row);
			Object val=null;
			if(column == 0) {
				return rowEntry.key;
			} else if( column == 1 || column == 2) {
				val=rowEntry.val;
			}
			if(val instanceof Integer) {
				if(column==1){
					return val;
				}
				else {
					return "Integer";
				}
			}
			else if (val instanceof Long) {
				if(column==1){
					// The "nrvpub.time" value is read as epoch milliseconds and shown as a
					// formatted date string; other Long values are returned unchanged.
					if (getValueAt(row, 0).equals("nrvpub.time"))
						return (Object)new SimpleDateFormat("EEE MMM d HH:mm:ss, yyyy").format(new Date((Long)val));
					else
						return val;
				}
				else {
					return "Long";
				}
			}
			else if(val instanceof String) {
				if(column==1){
					return val;
				}
				else {
					return "String";
				}
			}
			else if(val instanceof Byte) {
				if(column==1){
					return val;
				}
				else {
					return "Byte";
				}
			}
			else if(val instanceof Boolean) {
				if(column==1){
					return val;
				}
				else {
					return "Boolean";
				}
			}
			else if(val instanceof Double) {
				if(column==1){
					return val;
				}
				else {
					return "Double";
				}
			}
			else if(val instanceof Float) {
				if(column==1){
					return val;
				}
				else {
					return "Float";
				}
			}
			else if(val instanceof Short) {
				if(column==1){
					return val;
				}
				else {
					return "Short";
				}
			}
			else if(val instanceof Character) {
				if(column==1){
					return val;
				}
				else {
					return "Character";
				}
			}
			else if(val instanceof Integer[] || val instanceof int[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "Integer[]";
				}
			}
			else if(val instanceof Long[] || val instanceof long[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "Long[]";
				}
			}
			else if(val instanceof String[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "String[ ]";
				}
			}
			else if(val instanceof byte[]) {
				if(column==1){
					// Byte arrays longer than 100 bytes are returned as the raw array; shorter
					// ones are converted to text with fStringByteConverter.
					if (((byte[])val).length > 100)
						return val;
					else
						return fStringByteConverter.convert((byte[])val);
				}
				else {
					return "Byte[]";
				}
			}
			else if(val instanceof Boolean[] || val instanceof boolean[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "Boolean[]";
				}
			}
			else if(val instanceof Double[] || val instanceof double[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "Double[ ]";
				}
			}
			else if(val instanceof Float[] || val instanceof float[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "Float[]";
				}
			}
			else if(val instanceof Short[] || val instanceof short[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "Short[]";
				}
			}
			else if(val instanceof Character[] || val instanceof char[]) {
				if(column==1){
					return getArrayAsString(val);
				}
				else {
					return "Char[ ]";
				}
			}
			else if(val instanceof nEventProperties && attrs.getMessageType() == nProtobufEvent.sProtobufMessageType) {
				if(column==1){
					return "Protobuf Message";
				}
				else {
					return "Protocol Buffer Message";
				}
			
			}
			else if(val instanceof nEventProperties) {
				if(column==1){
					return val;
				}
				else {
					return "nEventProperties";
				}
			}
			else if(val instanceof nEventProperties[]) {
				if(column==1){
					// Each element is shown as its index followed by its text in brackets, for
					// example "0[...] 1[...] ".
					StringBuilder ret = new StringBuilder();
					for (int i = 0; i < ((nEventProperties[])val).length; i++){
						ret.append(i).append("[").append(((nEventProperties[])val)[i].toString()).append("] ");
					}
					
					return ret.toString();
				}
				else {
					return "nEventProperties";
				}
			}
			else {
				System.out.println("Unrecognized column type "+val.getClass().getName());
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the representation of an array as a String
	 * 
	 * @param array the array to represent as a String
	 * 
	 * @return a representation of the array as a String
	 */
	private String getArrayAsString(final Object array) {
		if (array == null) {
			return NULL_PLACEHOLDER;    
		}

		if (!array.getClass().isArray()) {
			throw new IllegalArgumentException("Object is not an array.");
		}

		StringBuilder sb = new StringBuilder(BEGIN_MARKER);
		final int length = Array.getLength(array);
		for (int i = 0; i < length ; i++){
			final Object element = Array.get(array, i);
			if (element != null && element.getClass().isArray()) {
				sb.append(getArrayAsString(element));
			} else if (element instanceof Boolean) {
				if((Boolean)element) {
					sb.append("T");
				}
				else {
					sb.append("F");
				}
			} else {
				sb.append(element);
			}

			// The delimiter goes only between elements, so an empty array gives "[]".
			if (i != (length - 1)) {
				sb.append(DELIMETER);	
			}
		}

		sb.append(END_MARKER);

		return sb.toString();
	}

	/**
	 * Writes one JMS header into attrs and returns true when the key is a header name. val must be
	 * a String, because the numeric headers are parsed from text. A parse failure or a bad cast is
	 * thrown to setValueAt, which reports it in a dialog.
	 */
	private boolean setHeader(String key, Object val) {
		boolean found = false;
		if(key.equals("JMSMessageID")) {
			attrs.setMessageId(((String)val).getBytes());
			found = true;
		}
		if(key.equals("JMSCorrelationID")) {
			attrs.setCorrelationId(((String)val).getBytes());
			found = true;
		}
		if(key.equals("JMSReplyTo")) {
			attrs.setReplyToName(((String)val).getBytes());
			found = true;
		}
		if(key.equals("JMSType")) {
			attrs.setType(((String)val).getBytes());
			found = true;
		}
		if(key.equals("JMSXUserID")) {
			attrs.setUserId(((String)val).getBytes());
			found = true;
		}
		if(key.equals("JMSXAppID")) {
			attrs.setApplicationId(((String)val).getBytes());
			found = true;
		}
		if(key.equals("JMSExpiration")) {
			attrs.setExpiration(Long.parseLong((String)val));
			found = true;
		}
		if(key.equals("JMSDeliveryMode")) {
			// "PERSISTENT" in any letter case maps to 1; any other text maps to 2.
			if(((String)val).equalsIgnoreCase("PERSISTENT")) {
				attrs.setDeliveryMode((byte)1);
			}
			else {
				attrs.setDeliveryMode((byte)2);
			}
			found = true;
		}
		if(key.equals("JMSDestination")) {
			attrs.setDestination(((String)val).getBytes());
			found = true;
		}
		if(key.equals("JMSPriority")) {
			attrs.setPriority(Byte.parseByte((String)val));
			found = true;
		}
		if(key.equals("JMSReplyToType")) {
			attrs.setReplyType(Byte.parseByte((String)val));
			found = true;
		}
		if(key.equals("JMSMsgType")) {
			attrs.setMessageType(Byte.parseByte((String)val));
			found = true;
		}
		return found;
	}
	/**
	 * Uses the same key set as setHeader; setValueAt relies on the two methods agreeing.
	 */
	private boolean isHeader(String key) {
		boolean found = false;
		if(key.equals("JMSMessageID")) {
			found = true;
		}
		if(key.equals("JMSCorrelationID")) {
			found = true;
		}
		if(key.equals("JMSReplyTo")) {
			found = true;
		}
		if(key.equals("JMSType")) {
			found = true;
		}
		if(key.equals("JMSXUserID")) {
			found = true;
		}
		if(key.equals("JMSXAppID")) {
			found = true;
		}
		if(key.equals("JMSExpiration")) {
			found = true;
		}
		if(key.equals("JMSDeliveryMode")) {
			found = true;
		}
		if(key.equals("JMSDestination")) {
			found = true;
		}
		if(key.equals("JMSPriority")) {
			found = true;
		}
		if(key.equals("JMSReplyToType")) {
			found = true;
		}
		if(key.equals("JMSMsgType")) {
			found = true;
		}
		return found;
	}
	
	/**
	 * The key is read before the switch because cases 0 and 2 remove the old entry under that
	 * name. Any exception in a case, whether a bad cast, a parse error or a missing character,
	 * reaches the catch block, so the row is not rebuilt.
	 */
	public void setValueAt(Object value, int row, int column) {
		String key=((Row)elementAt(row)).key;
		try{
			switch(column) {
			// Renaming: only String values are accepted, and header names cannot be renamed. The
			// value now shown in column 1 is stored again under the new name with its runtime
			// type.
			case 0:
				if( value instanceof String ) {
					if(isHeader(key)) return;
					props.remove(key);
					key=(String)value;
					Object t = getValueAt(row, 1);
					if(t instanceof String) {
						props.put(key, (String)t);
					}
					else if(t instanceof Integer) {
						props.put(key, ((Integer)t).intValue());
					}
					else if(t instanceof Long) {
						props.put(key, ((Long)t).longValue());
					}
					else if(t instanceof Boolean) {
						props.put(key, ((Boolean)t).booleanValue());
					}
					else if(t instanceof Short) {
						props.put(key, ((Short)t).shortValue());
					}
					else if(t instanceof Character) {
						props.put(key, ((Character)t).charValue());
					}
					else if(t instanceof Float) {
						props.put(key, ((Float)t).floatValue());
					}
					else if(t instanceof Double) {
						props.put(key, ((Double)t).doubleValue());
					}
					else if(t instanceof Byte) {
						props.put(key, ((Byte)t).byteValue());
					}
					else if(t instanceof byte[]) {
						props.put(key, (byte[])t);
					}
				} 
				else
					return; // Reject value
				break;
			case 1:
				// Header keys go only to attrs. The row is then replaced with the edited value
				// itself, and the property map is not touched.
				if(setHeader((String)getValueAt(row, 0), value)) {
					removeAt(row);
					add(new Row(key, value));
					fireTableDataChanged();
					return;
				}
				key=(String)getValueAt(row, 0);
				String t = (String)getValueAt(row, 2);
				if(t.equals("String")) {
					props.remove(key);
					props.put(key, (String)value);
				}
				else if(t.equals("Integer")) {
					// Each branch parses before removing the old entry, so a parse failure leaves
					// the stored property as it was.
					int v = Integer.parseInt((String)value);
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Long")) {
					long v = Long.parseLong((String)value);
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Boolean")) {
					props.remove(key);
					props.put(key, Boolean.valueOf((String)value).booleanValue());
				}
				else if(t.equals("Short")) {
					short v = Short.parseShort((String)value);
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Character")) {
					// Only the first character of the edited text is kept, so "xyz" stores 'x'.
					char v = Character.valueOf(((String)value).charAt(0)).charValue();
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Float")) {
					float v = Float.parseFloat((String)value);
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Double")) {
					double v = Double.parseDouble((String)value);
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Byte")) {
					byte v = Byte.parseByte((String)value);
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Byte[]")) {
					// Converts the edited text with fStringByteConverter, the reverse of the
					// display conversion used for short byte arrays.
					byte[] v = fStringByteConverter.convert((String)value);
					props.remove(key);
					props.put(key, v);
				}
				else if(t.equals("Integer[]")) {
					props.remove(key);
					props.put(key, stringToIntArray((String)value));
					
				}
				else if(t.equals("String[ ]")) {
					props.remove(key);
					props.put(key, stringToStringArray((String)value));
					
				}
				else if(t.equals("Long[]")) {
					props.remove(key);
					props.put(key, stringToLongArray((String)value));
				}
				else if(t.equals("Boolean[]")) {
					props.remove(key);
					props.put(key, stringToBooleanArray((String)value));
				}
				else if(t.equals("Short[]")) {
					props.remove(key);
					props.put(key, stringToShortArray((String)value));
				}
				else if(t.equals("Char[ ]")) {
					props.remove(key);
					props.put(key, stringToCharacterArray((String)value));
				}
				else if(t.equals("Float[]")) {
					props.remove(key);
					props.put(key, stringToFloatArray((String)value));
				}
				else if(t.equals("Double[ ]")) {
					props.remove(key);
					props.put(key, stringToDoubleArray((String)value));
				}
				break;
			case 2:
				// Changing the type label converts the current value. Its text form is parsed as
				// the new type. Example: an Integer 42 changed to "Long" is stored as 42L, and
				// changed to "String" it is stored as "42". Labels with no matching branch store
				// nothing under the key.
				if(isHeader(key)) return;

				props.remove(key);
				key=(String)getValueAt(row, 0);
				Object oldValue = getValueAt(row, 1);
				String oldText;
				// Byte arrays are turned back into text with the same converter used for display,
				// so the text can be reparsed.
				if(oldValue instanceof byte[]) {
					oldText = fStringByteConverter.convert((byte[])oldValue);
				}
				else {
					oldText = oldValue.toString();
				}
				if(value.equals("String")) {
					props.put(key, oldText);
				}
				else if(value.equals("Integer")) {
					props.put(key, Integer.parseInt(oldText));
				}
				else if(value.equals("Long")) {
					props.put(key, Long.parseLong(oldText));
				}
				else if(value.equals("Boolean")) {
					props.put(key, Boolean.valueOf(oldText).booleanValue());
				}
				else if(value.equals("Short")) {
					props.put(key, Short.parseShort(oldText));
				}
				else if(value.equals("Character")) {
					props.put(key, oldText.charAt(0));
				}
				else if(value.equals("Float")) {
					props.put(key, Float.parseFloat(oldText));
				}
				else if(value.equals("Double")) {
					props.put(key, Double.parseDouble(oldText));
				}
				else if(value.equals("Byte")) {
					props.put(key, Byte.parseByte(oldText));
				}
				else if(value.equals("Byte[]")) {
					// Here the bytes are taken from the text with getBytes, which uses the
					// platform charset, not fStringByteConverter.
					props.put(key, oldText.getBytes());
				}
				break;
			}
			// The row is rebuilt from props so that the table shows the value as stored, under the
			// possibly new key.
			removeAt(row);
			add(new Row(key, props.get(key)));
			fireTableDataChanged();
		}catch(Exception e){
			// NumberFormatException is a subclass of IllegalArgumentException, so in a protobuf
			// message parse failures also show the protobuf-specific message.
			if (attrs.getMessageType() == nProtobufEvent.sProtobufMessageType && (e instanceof IllegalArgumentException || e instanceof NullPointerException)) {
				JOptionPane.showMessageDialog(myDialog,"Cannot edit this protocol buffer property","Property edit dialog",JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(myDialog,"Invalid property setting","Property edit dialog",JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Parses the text between the first '[' and the last ']' and splits it on commas. Example:
	 * "[1, 2, 3]" gives {1,2,3}, and "[1,,3]" gives {1,-1,3} because an empty piece becomes -1.
	 * Text with no ']' makes substring throw, and the catch block returns an empty array.
	 */
	private int[] stringToIntArray(String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] numsAray = nums.split(",");  
			
			int[] ret = new int[numsAray.length];
			for (int i = 0; i < numsAray.length; i++ ) {
				if (numsAray[i] != null && numsAray[i].length() > 0) {
					ret[i] = Integer.parseInt(numsAray[i].trim());
				} else {
					ret[i] = -1;
				}
			}
			return ret;
		} catch ( Exception e) {
			return new int[0];
		}
	}

	/**
	 * Same parsing rules as stringToIntArray: an empty piece becomes -1, and any exception gives
	 * an empty array.
	 */
	private long[] stringToLongArray(String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] numsAray = nums.split(",");  
			
			long[] ret = new long[numsAray.length];
			for (int i = 0; i < numsAray.length; i++ ) {
				if (numsAray[i] != null && numsAray[i].length() > 0) {
					ret[i] = Long.parseLong(numsAray[i].trim());
				} else {
					ret[i] = -1;
				}
			}
			return ret;
		} catch ( Exception e) {
			return new long[0];
		}
	}
	/**
	 * Each comma-separated piece is trimmed and kept as it is, so "[a, b]" gives {"a","b"}.
	 */
	private String[] stringToStringArray (String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] strings = nums.split(",");  
			for (int i = 0; i < strings.length; i++ ) {
				strings[i] = strings[i].trim();
			}
			return strings;
		} catch ( Exception e) {
			return new String[0];
		}
	}

	/**
	 * Boolean.parseBoolean never throws, so each piece becomes true only if it is "true" in any
	 * letter case, and false otherwise.
	 */
	private boolean[] stringToBooleanArray (String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] strings = nums.split(",");  
			boolean[] ret = new boolean[strings.length];
			for (int i = 0; i < strings.length; i++ ) {
				ret[i] = Boolean.parseBoolean(strings[i].trim());
			}
			return ret;
		} catch ( Exception e) {
			return new boolean[0];
		}
	}
	/**
	 * Unlike the int and long helpers, an empty piece here makes parsing throw, so the whole
	 * result is an empty array.
	 */
	private short[] stringToShortArray (String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] strings = nums.split(",");  
			short[] ret = new short[strings.length];
			for (int i = 0; i < strings.length; i++ ) {
				ret[i] = Short.parseShort(strings[i].trim());
			}
			return ret;
		} catch ( Exception e) {
			return new short[0];
		}
	}

	/**
	 * Each piece contributes its first non-blank character; an empty piece throws, and the result
	 * is an empty array.
	 */
	private char[] stringToCharacterArray (String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] strings = nums.split(",");  
			char[] ret = new char[strings.length];
			for (int i = 0; i < strings.length; i++ ) {
				ret[i] = strings[i].trim().charAt(0);
			}
			return ret;
		} catch ( Exception e) {
			return new char[0];
		}
	}

	/**
	 * Any piece that does not parse as a float gives an empty array, not a partial result.
	 */
	private float[] stringToFloatArray (String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] strings = nums.split(",");  
			float[] ret = new float[strings.length];
			for (int i = 0; i < strings.length; i++ ) {
				ret[i] = Float.parseFloat(strings[i].trim());
			}
			return ret;
		} catch ( Exception e) {
			return new float[0];
		}
	}

	/**
	 * Any piece that does not parse as a double gives an empty array, not a partial result.
	 */
	private double[] stringToDoubleArray (String string) {
		try {
			String nums = string.substring(string.indexOf('[') + 1, string.lastIndexOf(']'));
			String[] strings = nums.split(",");  
			double[] ret = new double[strings.length];
			for (int i = 0; i < strings.length; i++ ) {
				ret[i] = Double.parseDouble(strings[i].trim());
			}
			return ret;
		} catch ( Exception e) {
			return new double[0];
		}
	}
	
}
