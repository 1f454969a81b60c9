/*
 * Shows an event's properties and, when given, its attributes as an editable three-column
 * key/value/type table, and writes edits back into the event. The constructor turns each property
 * into a Row, then adds the attribute rows: JMS header rows for message types 0 to 5, and other
 * attribute rows only when they are set. getValueAt derives the value and type columns from the
 * runtime class of each stored value. setValueAt parses the edited text and writes it into the
 * properties, or into the attributes through setHeader for the JMS header keys. It then swaps the
 * edited row for a fresh Row read back from the properties and fires a full data change. Rows are
 * held through the inherited list methods add, elementAt, removeAt and size.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nProtobufEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
	 * Table Model for a key/value pair structure that has data types
	 * 
	 *
	 */
	public class nDynamicModel extends nDynamicModelInterface {
	    /**
	     * Column 0 is the key, column 1 the value and column 2 the type name; getColumnCount and
	     * getColumnName both read this array.
	     */
	    final String[] myHeaders = {"Key", "Value", "Type"};

	    /**
	     * Represents a row in the model
	     *
	     */
	    protected static class Row {
	        /**
	         * Rows are never changed in place; every edit removes the row and adds a new Row built
	         * from the updated data.
	         */
	        final String key;
	        final Object val;

	        public Row(final String key, final Object val) {
	            this.key = key;
	            this.val = val;
	        }
	    }

	    /**
	     * Backing store that column edits write into for every key that isn't a JMS header,
	     * including keys whose rows came from the attributes.
	     */
	    nEventProperties props = null;
	    /**
	     * When null, no attribute rows are built and the protobuf checks in getValueAt and in the
	     * error handler are skipped.
	     */
	    nEventAttributes attrs = null;
	    /**
	     * These names fill the type column, and setValueAt compares against them. Edits only take
	     * effect for the scalar names and BYTEARRAY; for any other type name props stays unchanged
	     * and the row is rebuilt with its old value.
	     */
	    static final String STRING = "String";
	    static final String INTEGER = "Integer";
	    static final String FLOAT = "Float";
	    static final String BOOLEAN = "Boolean";
	    static final String LONG = "Long";
	    static final String SHORT = "Short";
	    static final String BYTE = "Byte";
	    static final String CHARACTER = "Character";
	    static final String DOUBLE = "Double";
	    static final String STRINGARRAY = "String[ ]";
	    static final String INTEGRARRAY = "Integer[]";
	    static final String FLOATARRAY = "Float[]";
	    static final String BOOLEANARRAY = "Boolean[]";
	    static final String LONGARRAY = "Long[]";
	    static final String SHORTARRAY = "Short[]";
	    static final String BYTEARRAY = "Byte[]";
	    static final String CHARACTERARRAY = "Char[ ]";
	    static final String DOUBLEARRAY = "Double[ ]";
	    static final String NEVENTPROPERTIES = "nEventProperties";
	    static final String NPROTOBUFEVENTPROPERTIES = "Protocol Buffer Message";
	    static final String NEVENTPROPERTIESARRAY = "nEventProperties[]";
        /**
         * Parent component for the error dialogs shown when setValueAt fails.
         */
        JDialog myDialog = null;
	
	    /**
	     * Constructor
	     * @param props event properties
	     * @param dlg parent dialog for error messages
	     */
	    public nDynamicModel(final nEventProperties props, JDialog dlg){
	        // Without attributes the table holds property rows only.
	        this(props, null,dlg);
	    }
	    
	    /**
	     * Constructor
	     * @param props event properties
	     * @param attrs event attributes
	     * @param dlg parent dialog for error messages
	     */
	    public nDynamicModel(final nEventProperties props, final nEventAttributes attrs, JDialog dlg) {
	        this.props = props;
	        this.attrs = attrs;
            this.myDialog = dlg;
	
	        // Property rows come first, in the order the key enumeration yields them.
	        if (this.props != null){
	            try {
	                // The cast to String relies on getKeysAsStrings yielding strings. Any
	                // exception ends the loop silently, keeping only the rows added so far.
	                Enumeration<?> enumeration = this.props.getKeysAsStrings();
		
	                while (enumeration.hasMoreElements()) {
	                    String s = (String)enumeration.nextElement();
	                    // The stored value keeps its own class, and that class later picks the
	                    // text shown in the type column.
	                    this.add(new Row(s, this.props.get(s)));
	                }
	            } catch (Exception e) {
	            }}
	
	        // Attribute rows follow the property rows.
	        if (this.attrs !=null){
	            // message types 0 to 5 are JMS messages
	            boolean isJMS = 0 <= this.attrs.getMessageType() 
					&& this.attrs.getMessageType() <= 5;
				
				// One try covers every attribute row, so the first exception prints a stack trace
				// and drops all attribute rows after it.
				try {
				if (isJMS) {
					// Add JMS stuff
					if (this.attrs.getDeliveryMode() == 1) {
						this.add(new Row("JMSDeliveryMode", "NON_PERSISTENT"));
					} else {
						this.add(new Row("JMSDeliveryMode", "PERSISTENT"));
					}
					
					// Added as returned, so its boxed class decides the type column.
					this.add(new Row("JMSExpiration", this.attrs.getExpiration()));
					// Cast to int so the row boxes as Integer and shows type Integer; an edit is
					// parsed back with Byte.parseByte, so only -128 to 127 is accepted.
					this.add(new Row("JMSMsgType", (int) this.attrs.getMessageType()));
					this.add(new Row("JMSPriority", (int) this.attrs.getPriority()));
					
					// Any non-zero count, negative included, counts as redelivered, while
					// nrvpub.redelivery further down is added only for a positive count.
					if (this.attrs.getRedeliveredCount() != 0) {
						this.add(new Row("JMSRedelivered", true));
					} else {
						this.add(new Row("JMSRedelivered", false));
					}
					
					this.add(new Row("JMSReplyToType", (int) this.attrs.getReplyType()));
					
					// Byte fields are shown as strings through fStringByteConverter, and a null
					// field becomes an empty string, so every JMS header row is present for JMS
					// message types. setHeader writes edits back with String.getBytes.
					if (this.attrs.getDestination() != null) {
						this.add(new Row("JMSDestination", fStringByteConverter.convert(this.attrs.getDestination())));
					} else {
						this.add(new Row("JMSDestination", ""));
					}
					if (this.attrs.getMessageId()!=null){
					    this.add(new Row("JMSMessageID", fStringByteConverter.convert(this.attrs.getMessageId())));
					}
					else{
					    this.add(new Row("JMSMessageID", ""));
					}
					if (this.attrs.getReplyToName()!=null){
					    this.add(new Row("JMSReplyTo", fStringByteConverter.convert(this.attrs.getReplyToName())));
					}
					else{
					    this.add(new Row("JMSReplyTo", ""));	
					}
					if (this.attrs.getType()!=null){
					    this.add(new Row("JMSType", fStringByteConverter.convert(this.attrs.getType())));
					}
					else{
					    this.add(new Row("JMSType", ""));	
					}
					if (this.attrs.getApplicationId()!=null){
					    this.add(new Row("JMSXAppID", fStringByteConverter.convert(this.attrs.getApplicationId())));
					}
					else{
					    this.add(new Row("JMSXAppID", ""));
					}
					if (this.attrs.getUserId()!=null){
					    this.add(new Row("JMSXUserID", fStringByteConverter.convert(this.attrs.getUserId())));
					}
					else{
					    this.add(new Row("JMSXUserID", ""));	
					}
					if (this.attrs.getCorrelationId()!=null){
					    this.add(new Row("JMSCorrelationID", fStringByteConverter.convert(this.attrs.getCorrelationId())));
					}
					else{
					    this.add(new Row("JMSCorrelationID", ""));	
					}
				}
	            
	            //dead event properties
                if (this.attrs.getDeadEventChannel()!=null){
                    // From here on, a row is added only when its field is set.
                    this.add(new Row("nrvdead.orig.chan", fStringByteConverter.convert(this.attrs.getDeadEventChannel())));
                }
                // Zero marks an unset dead-event id, while the join id below uses -1, so a join id
                // of 0 is still shown.
                if (this.attrs.getDeadEID()!=0){
                    this.add(new Row("nrvdead.orig.eid", this.attrs.getDeadEID()));
                }
                //join event properties
                if (this.attrs.getJoinChannel()!=null){
                    this.add(new Row("nrvjoin.orig.chan", fStringByteConverter.convert(this.attrs.getJoinChannel())));
                }
                if (this.attrs.getJoinEID()!=(-1)){
                    this.add(new Row("nrvjoin.orig.eid", this.attrs.getJoinEID()));
                }
                if (this.attrs.getJoinPath()!=null){
                    this.add(new Row("nrvjoin.path", fStringByteConverter.convert(this.attrs.getJoinPath())));
                }
                if (this.attrs.getJoinRealm()!=null){
                    this.add(new Row("nrvjoin.orig.realm", fStringByteConverter.convert(this.attrs.getJoinRealm())));
                }
                
                //publisher properties
                if (this.attrs.getPublisherHost()!=null){
                    this.add(new Row("nrvpub.host", fStringByteConverter.convert(this.attrs.getPublisherHost())));
                }
                if (this.attrs.getPublisherName()!=null){
                    this.add(new Row("nrvpub.name", fStringByteConverter.convert(this.attrs.getPublisherName())));
                }
                // Only a positive count is listed.
                if (this.attrs.getRedeliveredCount()>0){
                    this.add(new Row("nrvpub.redelivery", this.attrs.getRedeliveredCount()));
                }
                // Kept as the raw value; getValueAt formats this key as a date when the value is a
                // Long.
                if (this.attrs.getTimestamp()!=0){
                    this.add(new Row("nrvpub.time", this.attrs.getTimestamp()));
                }
                
                //subscriber properties
                if (this.attrs.getSubscriberHost()!=null){
                    this.add(new Row("nrvsub.host", fStringByteConverter.convert(this.attrs.getSubscriberHost())));
                }
                if (this.attrs.getSubscriberId()!=0){
                    this.add(new Row("nrvsub.id", this.attrs.getSubscriberId()));
                }
                if (this.attrs.getSubscriberName()!=null){
                    this.add(new Row("nrvsub.name", fStringByteConverter.convert(this.attrs.getSubscriberName())));
                }   
                
                // Added only when merging is allowed, and stored as the String "true" rather than
                // a Boolean.
                if (this.attrs.allowMerging()){
                    this.add(new Row("allow.merge", ""+this.attrs.allowMerging()));
                }
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	   }
	
	    /**
	     * @see javax.swing.table.TableModel#getRowCount()
	     */
	    public int getRowCount() {
	        // One table row per stored Row.
	        return size();
	    }
	
	    /**
	     * @see javax.swing.table.TableModel#getColumnCount()
	     */
	    public int getColumnCount() {
	        return myHeaders.length;
	    }
	
	    /**
	     * @see javax.swing.table.TableModel#getColumnName(int)
	     */
	    public String getColumnName(int col) {
	        return myHeaders[col];
	    }
	
	    /**
	     * @see javax.swing.table.TableModel#isCellEditable(int, int)
	     */
	    public boolean isCellEditable(int row, int col) {
	        // Rows with the nrvpub prefix (host, name, redelivery, time) are read-only; every
	        // other row, attribute rows included, accepts edits.
	        if (this.getValueAt(row, 0).toString().startsWith("nrvpub")) {
	            return false;
	        } else {
	            return true;
	        }
	    }
	
	    /* (non-Javadoc)
	     * @see javax.swing.table.TableModel#getValueAt(int, int)
	     */
	    public Object getValueAt(int row, int col) {
	        // Stays null when the row index is invalid, when the column is not 0 to 2, or when the
	        // value's class matches no branch; any exception is swallowed.
	        Object cellValue = null;
	
	        try {
	            Row r = (Row) elementAt(row);
	            Object val = null;
	            // For a column above 2, val stays null, no instanceof test matches, and
	            // val.getClass() in the last branch throws into the silent catch, so null is
	            // returned.
	            if (col == 0) {
	                cellValue = r.key;
	            } else {
	                if ((col == 1) || (col == 2)) {
	                    val = r.val;
	                }
	
	                // Each branch below returns the value itself for column 1 and its type name
	                // for column 2.
	                if (val instanceof Integer) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                        cellValue = INTEGER;
	                    }
	                } else if (val instanceof Long) {
	                    if (col == 1) {
	                        // Only a Long under nrvpub.time is rendered as a date (weekday, month,
	                        // day, time, comma, year); all other Longs are returned unchanged.
	                        if (getValueAt(row, 0).equals("nrvpub.time")){
	                            cellValue = new SimpleDateFormat("EEE MMM d HH:mm:ss, yyyy").format(new Date(((Long)val).longValue()));    
	                        }
	                        else{
	                            cellValue = val;
	                        }
	                    } else {
	                        cellValue = LONG;
	                    }
	                } else if (val instanceof String) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                    	cellValue = STRING;
	                    }
	                } else if (val instanceof Byte) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                    	cellValue = BYTE;
	                    }
	                } else if (val instanceof Boolean) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                    	cellValue = BOOLEAN;
	                    }
	                } else if (val instanceof Double) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                    	cellValue = DOUBLE;
	                    }
	                } else if (val instanceof Float) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                    	cellValue = FLOAT;
	                    }
	                } else if (val instanceof Short) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                    	cellValue = SHORT;
	                    }
	                } else if (val instanceof Character) {
	                    if (col == 1) {
	                        cellValue = val;
	                    } else {
	                    	cellValue = CHARACTER;
	                    }
	                } else if (val instanceof Integer[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                        cellValue = INTEGRARRAY;
	                    }
	                } else if (val instanceof Long[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                    	cellValue = LONGARRAY;
	                    }
	                } else if (val instanceof String[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                    	cellValue = STRINGARRAY;
	                    }
	                } else if (val instanceof byte[]) {
	                    if (col == 1) {
	                        // Arrays up to 100 bytes are shown as converted text and longer ones
	                        // as the raw array; for example, 100 bytes become a string while 101
	                        // stay a byte[].
	                        if (((byte[])val).length>100){
	                            cellValue = val;
	                        }
	                        else{
	                            cellValue = fStringByteConverter.convert((byte[])val);
	                        }
	                    }               
	                    else {
	                    	cellValue = BYTEARRAY;
	                    }
	                } else if (val instanceof Boolean[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                    	cellValue = BOOLEANARRAY;
	                    }
	                } else if (val instanceof Double[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                    	cellValue = DOUBLEARRAY;
	                    }
	                } else if (val instanceof Float[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                    	cellValue = FLOATARRAY;
	                    }
	                } else if (val instanceof Short[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                    	cellValue = SHORTARRAY;
	                    }
	                } else if (val instanceof Character[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    } else {
	                    	cellValue = CHARACTERARRAY;
	                    }
	                }else if (val instanceof nEventProperties && this.attrs != null && this.attrs.getMessageType() == nProtobufEvent.sProtobufMessageType){
	                    // message type 6 carries protocol buffer properties
	                    if (col == 1) {
	                    	// Shown in place of the nested properties. This test must come before
	                    	// the plain nEventProperties branch, or that branch would catch these
	                    	// values first.
	                    	cellValue = "Protobuf Message";
	                    }
	                    else{
	                    	cellValue = NPROTOBUFEVENTPROPERTIES;	
	                    }                   
	                }
	                else if (val instanceof nEventProperties) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    }
	                    else{
	                    	cellValue = NEVENTPROPERTIES;	
	                    }                   
	                }
	                else if (val instanceof nEventProperties[]) {
	                    if (col == 1) {
	                    	cellValue = val;
	                    }
	                    else{
	                    	cellValue = NEVENTPROPERTIESARRAY;	
	                    }                   
	                }
	                else {
	                    // Prints to standard output and returns null for this cell.
	                    System.out.println("Unrecognized column type " + val.getClass().getName());
	                }
	            }
	        } catch (Exception e) {
	        }
	
	        return cellValue;
	    }
	
	    /**
	     * Writes an edited JMS header value into attrs and returns true; for any other key it
	     * returns false and leaves attrs untouched. The value is cast to String, so a value of
	     * another class throws a ClassCastException. String fields are stored with
	     * String.getBytes; numeric fields are parsed, and a parse failure propagates.
	     */
	    private boolean setHeader(String field_name, Object new_value){
	        boolean processed = false;
	        if (field_name.equals("JMSMessageID")){
	            this.attrs.setMessageId(((String)new_value).getBytes());
	            processed = true;
	        }
	        if (field_name.equals("JMSCorrelationID")){
	            this.attrs.setCorrelationId(((String)new_value).getBytes());
	            processed = true;
	        }
	        if (field_name.equals("JMSReplyTo")){
	            this.attrs.setReplyToName(((String)new_value).getBytes());
	            processed = true;
	        }
	        if (field_name.equals("JMSType")){
	            this.attrs.setType(((String)new_value).getBytes());
	            processed = true;
	        }
	        if (field_name.equals("JMSXUserID")){
	            this.attrs.setUserId(((String)new_value).getBytes());
	            processed = true;
	        }
	        if (field_name.equals("JMSXAppID")){
	            this.attrs.setApplicationId(((String)new_value).getBytes());
	            processed = true;
	        }
	        if (field_name.equals("JMSExpiration")){
	            // Long.valueOf throws NumberFormatException for text such as "10s", which
	            // setValueAt turns into an error dialog.
	            this.attrs.setExpiration(Long.valueOf(((String)new_value)));
	            processed = true;
	        }
	        if (field_name.equals("JMSDeliveryMode")){
	            if (((String)new_value).equalsIgnoreCase("PERSISTENT")){
	                this.attrs.setDeliveryMode((byte) 2);
	            }
	            else{
	                this.attrs.setDeliveryMode((byte) 1);
	            }
	            processed = true;
	        }
	        if (field_name.equals("JMSDestination")){
	            this.attrs.setDestination(((String)new_value).getBytes());
	            processed = true;
	        }
	        if (field_name.equals("JMSPriority")){
	            // Byte.parseByte accepts only -128 to 127, so "200" throws and the priority stays
	            // unchanged.
	            this.attrs.setPriority(Byte.parseByte((String)new_value));
	            processed = true;
	        }
	        if (field_name.equals("JMSReplyToType")){
	            this.attrs.setReplyType(Byte.parseByte(((String)new_value)));
	            processed = true;
	        }
	        if (field_name.equals("JMSMsgType")){
	            this.attrs.setMessageType(Byte.parseByte(((String)new_value)));
	            processed = true;
	        }
	        
	        return processed;
	    }
	    
	    /**
	     * Matches exactly the twelve keys that setHeader handles, so the two lists must stay in
	     * step. JMSRedelivered is not among them, so its edits go to props.
	     */
	    private boolean isHeader(String field_name){
	        boolean processed = false;
	        if (field_name.equals("JMSMessageID")){
	            processed = true;
	        }
	        if (field_name.equals("JMSCorrelationID")){
	            processed = true;
	        }
	        if (field_name.equals("JMSReplyTo")){
	            processed = true;
	        }
	        if (field_name.equals("JMSType")){
	            processed = true;
	        }
	        if (field_name.equals("JMSXUserID")){
	            processed = true;
	        }
	        if (field_name.equals("JMSXAppID")){
	            processed = true;
	        }
	        if (field_name.equals("JMSExpiration")){
	            processed = true;
	        }
	        if (field_name.equals("JMSDeliveryMode")){
	            processed = true;
	        }
	        if (field_name.equals("JMSDestination")){
	            processed = true;
	        }
	        if (field_name.equals("JMSPriority")){
	            processed = true;
	        }
	        if (field_name.equals("JMSReplyToType")){
	            processed = true;
	        }
	        if (field_name.equals("JMSMsgType")){
	            processed = true;
	        }
	        
	        return processed;
	    }
	    
	    /* (non-Javadoc)
	     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	     */
	    public void setValueAt(final Object value, final int row, final int col) {
	
	        // Read before the try, so an invalid row index throws to the caller instead of showing
	        // the error dialog.
	        String key = ((Row) elementAt(row)).key;
	
	try {
	    	    // The column decides the edit: 0 renames the key, 1 replaces the value and 2
	    	    // converts the value to another type.
	    	    switch (col) {
	            case 0:
	                // A non-String value is ignored and the table is not refreshed.
	                if (value instanceof String){
	                    if (isHeader(key)){
	                        //we don't allow change key of header field
	                        return;
	                    }
		                // A rename puts the current value under the new key, then removes the old
		                // key. The branch is chosen by the runtime class of the stored value; a
		                // value of any other class keeps its old key.
		                String oldKey = key;
		                key = (String)value;
		
		                // The value comes from the row, not from props; put replaces any value
		                // already stored under the new key.
		                Object val = ((Row) elementAt(row)).val;
		
		                if (val instanceof String) {
		                    this.props.put(key, (String) val);
		                } else if (val instanceof Integer) {
		                	this.props.put(key, ((Integer) val).intValue());
		                } else if (val instanceof Long) {
		                	this.props.put(key, ((Long) val).longValue());
		                } else if (val instanceof Boolean) {
		                	this.props.put(key, ((Boolean) val).booleanValue());
		                } else if (val instanceof Short) {
		                	this.props.put(key, ((Short) val).shortValue());
		                } else if (val instanceof Character) {
		                	this.props.put(key, ((Character) val).charValue());
		                } else if (val instanceof Float) {
		                	this.props.put(key, ((Float) val).floatValue());
		                } else if (val instanceof Double) {
		                	this.props.put(key, ((Double) val).doubleValue());
		                } else if (val instanceof Byte) {
		                	this.props.put(key, ((Byte) val).byteValue());
		                } else if (val instanceof byte[]) {
		                	this.props.put(key, (byte[]) val);
		                } else {
		                	return;
		                }
		                // Renaming a key to itself only re-puts the value; removing afterwards
		                // would delete it.
		                if (!key.equals(oldKey)) {
		                	this.props.remove(oldKey);
		                }
	
		                // Falls through to the shared tail, which rebuilds the row under the new
		                // key.
		                break;
		            } else{
		                return ;
		            }
	            case 1:
	                // For a header key, the row is rebuilt with the edited String itself, not a
	                // value read back from attrs. For example, setting JMSPriority to "4" stores
	                // priority 4 in attrs, and the row then shows "4" with type String. Returning
	                // here skips the tail because props holds no header keys.
	                if (this.setHeader((String)this.getValueAt(row, 0), value)){
	                    //it is header field, we have extra processing
	                	this.removeAt(row);
		                this.add(new Row(key, value));
		                this.fireTableDataChanged();
		                return;
	                }
		                // The new value replaces the old one under the same key only after the
		                // text has been parsed. If parsing fails, props keeps the old value.
	                key = (String)this.getValueAt(row, 0);
	                // The current type decides how the text is parsed; for example, "12a" on an
	                // Integer row throws, the catch shows the error dialog, and props and the row
	                // keep their old values.
	                String type = (String)this.getValueAt(row, 2);
	                
	                if (type.equals(STRING)) {
		                    this.props.put(key, (String) value);
		                } else if (type.equals(INTEGER)) {
		                	this.props.put(key, Integer.parseInt((String) value));
		                } else if (type.equals(LONG)) {
		                	this.props.put(key, Long.parseLong((String)value));
		                } else if (type.equals(BOOLEAN)) {
		                	// parseBoolean never throws: any text other than "true", ignoring
		                	// case, stores false.
		                	this.props.put(key, Boolean.parseBoolean((String)value));
		                } else if (type.equals(SHORT)) {
		                	this.props.put(key, Short.parseShort((String)value));
		                } else if (type.equals(CHARACTER)) {
		                	// Only the first character is kept; empty text throws and shows the
		                	// error dialog.
		                	this.props.put(key, Character.valueOf(((String)value).charAt(0)).charValue());
		                } else if (type.equals(FLOAT)) {
		                	this.props.put(key, Float.parseFloat((String)value));
		                } else if (type.equals(DOUBLE)) {
		                	this.props.put(key, Double.parseDouble((String)value));
		                } else if (type.equals(BYTE)) {
		                	this.props.put(key, Byte.parseByte((String)value));
		                } else if (type.equals(BYTEARRAY)) {
		                	// Uses fStringByteConverter, the same conversion getValueAt applies to
		                	// short byte arrays.
		                	this.props.put(key, fStringByteConverter.convert((String)value));
		                }
	                break;
	            case 2:
	                // Changing the type of a JMS header is ignored, with no refresh.
	                if (this.isHeader(key)){
	                    //header fields keep their type
	                    return;
	                }
	                key = (String)this.getValueAt(row, 0);
	                
	                // Column 1 gives the value as displayed. Byte arrays up to 100 bytes arrive as
	                // strings already, so the byte[] branch below only converts longer arrays.
	                Object valstr = this.getValueAt(row, 1);
	                
	                if (valstr instanceof Integer){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof Long){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof Boolean){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof Short){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof Character){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof Float){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof Double){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof Byte){
	                    valstr = valstr.toString();
	                }
	                else if (valstr instanceof byte[]) {
	                    valstr = fStringByteConverter.convert((byte[])valstr);
	                }
	                
		                // value is the chosen type name. For example, an Integer 42 changed to
		                // Long becomes 42L, while "abc" changed to Integer throws and shows the
		                // error dialog with nothing changed.
		                if (value.equals(STRING)) {
		                    this.props.put(key, (String) valstr);
		                } else if (value.equals(INTEGER)) {
		                	this.props.put(key, Integer.parseInt((String)valstr));
		                } else if (value.equals(LONG)) {
		                	this.props.put(key, Long.parseLong((String)valstr));
		                } else if (value.equals(BOOLEAN)) {
		                	this.props.put(key, Boolean.valueOf((String)valstr).booleanValue());
		                } else if (value.equals(SHORT)) {
		                	this.props.put(key, Short.parseShort((String)valstr));
		                } else if (value.equals(CHARACTER)) {
		                	this.props.put(key, ((String)valstr).charAt(0));
		                } else if (value.equals(FLOAT)) {
		                	this.props.put(key, Float.parseFloat((String)valstr));
		                } else if (value.equals(DOUBLE)) {
		                	this.props.put(key, Double.parseDouble((String)valstr));
		                } else if (value.equals(BYTE)) {
		                	this.props.put(key, Byte.parseByte((String)valstr));
		                } else if (value.equals(BYTEARRAY)) {
		                	// Converts with String.getBytes, unlike the value edit above, which
		                	// uses fStringByteConverter.
		                	this.props.put(key, ((String)valstr).getBytes());
		                }           
	                break;
	            default:
	                break;
	        }       	
	        	
	        // Shared tail: the edited row is replaced by one read back from props, so the table
	        // shows what props now holds.
	        this.removeAt(row);
	        this.add(new Row(key, this.props.get(key)));
	
	        this.fireTableDataChanged();
	        }
	catch (Exception e){
	    // NumberFormatException is a subclass of IllegalArgumentException, so a parse failure on a
	    // protobuf-type message gets the protobuf message. Every other failure gets the generic
	    // one.
	    if (this.attrs != null && this.attrs.getMessageType()==nProtobufEvent.sProtobufMessageType && (e instanceof IllegalArgumentException ||e instanceof NullPointerException)){
            JOptionPane.showMessageDialog(this.myDialog,
                                          "Cannot edit this protocol buffer property",
                                          "Property edit dialog", JOptionPane.ERROR_MESSAGE);    
	    }
	    else {
	        JOptionPane.showMessageDialog(this.myDialog,
                                          "Invalid property setting",
                                          "Property edit dialog", JOptionPane.ERROR_MESSAGE);
	    }
	    }
	
	    }
	
	    /** 
	     * Preferred column width
	     */
	    public int getPreferedSize(int i) {
	        // Every column gets 300 whatever index is passed.
	        return 300;
	    }
	
	    /** 
	     * Column tool tip, always empty
	     */
	    public String getToolTip(int _column) {
	        return "";
	    }

        @Override
        public Class getColumnClass(int columnIndex) {
            // Every column reports String whatever the class of the stored value, and setValueAt
            // casts incoming edits to String.
            return String.class;
        }
	}
