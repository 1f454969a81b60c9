/*
 * Shows one event's payload as a hex and ASCII dump above a Key, Value and Type table of its
 * properties and attributes. update or updateTables puts the bytes, properties and attributes into
 * one nDataContainer, which three fresh models share. Two ByteTableModel instances lay the bytes
 * out sixteen per row, one as hex with an offset column and one as characters, and a DynamicModel
 * lists the entries. Listeners keep the row and column selections of the two byte tables in step,
 * using four flags so a change does not echo back. stateChanged scales the scroll position of
 * either byte pane onto the other, and createListeners must build the tables before the
 * constructor configures them.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nProtobufEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Registered as the change listener of both byte scroll viewports, so stateChanged receives their
 * scroll events.
 */
public class nDataViewPanel extends JPanel implements ChangeListener {

	JTable dictionaryview;
	JTable hexview;
	JTable asciiview;
	ByteTableModel hViewer;
	ByteTableModel aViewer;
	DynamicModel dViewer;
	private JScrollPane hexscroll;
	private JScrollPane asciiscroll;
	@SuppressWarnings("unused")
	private boolean multiselect;
	/**
	 * Field initializers run before the constructor body, so both lookup tables of all 256 byte
	 * values are ready before any model is built; every later update reuses them.
	 */
	private Map<Byte,String> hexHashMap = generateHexHashMap();
	private Map<Byte,String> asciiHashMap = generateAsciiHashMap();
	/**
	 * Loop guards for selection sync: a listener sets its own flag before pushing the selection to
	 * the other table, so the other table's listener, which runs during that call, sees the flag,
	 * does not push back, and clears it; the first listener then clears the other side's flag.
	 */
	private boolean hexRowSelectionUpdated;
	private boolean hexColSelectionUpdated;
	private boolean asciiRowSelectionUpdated;
	private boolean asciiColSelectionUpdated;

	
	public nDataViewPanel() {
    // createListeners creates hexview, asciiview and dictionaryview, so it must run before any of
    // the lines below dereference them.
    createListeners();
    hexview.getTableHeader().setReorderingAllowed(false);
    asciiview.getTableHeader().setReorderingAllowed(false);
    // All four selection models use single-interval mode, so a selection is fully described by its
    // min and max index, which is what the listeners copy across.
    nSelectionModel sel = new nSelectionModel();
    sel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    hexview.getColumnModel().setSelectionModel(sel);
    
    DefaultListSelectionModel rselh = new DefaultListSelectionModel();
    rselh.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    hexview.setSelectionModel(rselh);

    DefaultListSelectionModel rsela = new DefaultListSelectionModel();
    rsela.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    asciiview.getColumnModel().setSelectionModel(rsela);
    
    DefaultListSelectionModel rsel = new DefaultListSelectionModel();
    rsel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    asciiview.setSelectionModel(rsel);
    // Only the final event of a change (getValueIsAdjusting false) is mirrored; rows line up one
    // to one because both byte models give the same row count for the same data.
    hexview.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()){
					if(!asciiRowSelectionUpdated){
						hexRowSelectionUpdated=true;
						int selectedRow=hexview.getSelectionModel().getMinSelectionIndex();
						int maxRow=hexview.getSelectionModel().getMaxSelectionIndex();
						asciiview.getSelectionModel().setSelectionInterval(selectedRow, maxRow);
					}
					asciiRowSelectionUpdated=false;
				}
			}
    });

    hexview.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()){
					if(!asciiColSelectionUpdated){
						hexColSelectionUpdated=true;
						int selectedCol=hexview.getColumnModel().getSelectionModel().getMinSelectionIndex();
						int maxCol=hexview.getColumnModel().getSelectionModel().getMaxSelectionIndex();
						// the hex view has an extra offset column at index 0
						if(selectedCol > -1)selectedCol--;
						if(maxCol > -1)maxCol--;
						asciiview.getColumnModel().getSelectionModel().setSelectionInterval(selectedCol, maxCol);
					}
					asciiColSelectionUpdated=false;
				}
			}
    });
    
    asciiview.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()){
					if(!hexRowSelectionUpdated){
						asciiRowSelectionUpdated=true;
						int selectedRow=asciiview.getSelectionModel().getMinSelectionIndex();
						int maxRow=asciiview.getSelectionModel().getMaxSelectionIndex();
						hexview.getSelectionModel().setSelectionInterval(selectedRow, maxRow);
					}
					hexRowSelectionUpdated=false;
				}
			}
    });

    // The reverse mapping adds one to skip the offset column; an empty ascii selection (min index
    // -1) clears the hex column selection instead of shifting -1 to 0, which would select the
    // offset column.
    asciiview.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()){
					if(!hexColSelectionUpdated){
						asciiColSelectionUpdated=true;
						int selectedCol=asciiview.getColumnModel().getSelectionModel().getMinSelectionIndex();
						int maxCol=asciiview.getColumnModel().getSelectionModel().getMaxSelectionIndex();
						if(selectedCol < 0)
							hexview.getColumnModel().getSelectionModel().clearSelection();
						else
							hexview.getColumnModel().getSelectionModel().setSelectionInterval(selectedCol+1, maxCol+1);
					}
					hexColSelectionUpdated=false;
				}
			}
    });
    
    dictionaryview.getTableHeader().setFont(new Font("Arial", Font.BOLD, 11));
	}
	
	/**
	 * Maps each of the 256 byte values to a one-character string; the loop counter is an int
	 * because a byte counter can never exceed 127, so the loop would not end.
	 */
	private Map<Byte, String> generateAsciiHashMap() {
		Map<Byte,String> map = new HashMap<Byte, String>();
		for (int i=-128;i<=127;i++){
			map.put((byte)i, convertByteToASCII((byte)i));
		}
		return map;
	}

	/**
	 * Same kind of table for two-digit uppercase hex, e.g. byte -1 maps to FF and byte 10 to 0A.
	 */
	private Map<Byte, String> generateHexHashMap() {
		Map<Byte,String> map = new HashMap<Byte, String>();
		for (int i=-128;i<=127;i++){
			map.put((byte)i, convertByteToHex((byte)i));
		}
		return map;
	}

	/**
	 * Scales one pane's view position onto the other by the ratio of their view sizes; both
	 * branches give x times target width over source width, and the branch only picks the ratio
	 * that is at least 1. Example: hex width 800, ascii width 400 and hex x 200 give factor 2 and
	 * ascii x 100.
	 */
	public void stateChanged(ChangeEvent arg0) 
    {  
        // The event source is compared by identity with each viewport; events from any other
        // source are ignored.
        if( arg0.getSource()==hexscroll.getViewport() ) 
       {        	
            Point hexScrollPt = hexscroll.getViewport().getViewPosition();
            Dimension hexViewSize = hexscroll.getViewport().getViewSize();
            Dimension asciiViewSize = asciiscroll.getViewport().getViewSize();
            
            if(hexViewSize.width > asciiViewSize.width){
	            float widthFactor = (float) hexViewSize.width / asciiViewSize.width;
	            // Height is scaled by the ratio of heights, although the branch was chosen by
	            // comparing widths.
	            float heightFactor = (float)hexViewSize.height / asciiViewSize.height;
	            hexScrollPt.x=(int) (hexScrollPt.x/widthFactor);
	            hexScrollPt.y=(int) (hexScrollPt.y/heightFactor);
            }
            else{
	            float widthFactor = (float) asciiViewSize.width / hexViewSize.width;
	            float heightFactor = (float)asciiViewSize.height / hexViewSize.height;
	            hexScrollPt.x=(int) (hexScrollPt.x*widthFactor);
	            hexScrollPt.y=(int) (hexScrollPt.y*heightFactor);
            }
            // Moving the ascii viewport can fire its own change event, which re-enters this method
            // through the second branch and maps the position back onto the hex pane.
            asciiscroll.getViewport().setViewPosition(hexScrollPt);
        } 
        else if( arg0.getSource() == asciiscroll.getViewport() ) 
        { 
            Point asciiScrollPt = asciiscroll.getViewport().getViewPosition();
            Dimension asciiViewSize = asciiscroll.getViewport().getViewSize();
            Dimension hexViewSize = hexscroll.getViewport().getViewSize();
            
            if(asciiViewSize.width > hexViewSize.width){
	            float widthFactor = (float) asciiViewSize.width / hexViewSize.width;
	            float heightFactor = (float)asciiViewSize.height / hexViewSize.height;
	            asciiScrollPt.x=(int) (asciiScrollPt.x/widthFactor);
	            asciiScrollPt.y=(int) (asciiScrollPt.y/heightFactor);
            }
            else{
	            float widthFactor = (float) hexViewSize.width / asciiViewSize.width;
	            float heightFactor = (float)hexViewSize.height / asciiViewSize.height;
	            asciiScrollPt.x=(int) (asciiScrollPt.x*widthFactor);
	            asciiScrollPt.y=(int) (asciiScrollPt.y*heightFactor);
            }
            hexscroll.getViewport().setViewPosition(asciiScrollPt); 
        }
    }
    

    /*****************************************
     * 
     * This class models the data into two 
     * columns.  One for a Key the other for
     * a Value.
     * 
     ****************************************/
    protected static class Row{
    	
      /**
       * Shown in column 0; val feeds both the Value and Type columns, which getValueAt derives
       * from its runtime class.
       */
      final String key;
      final Object val;        

      public Row(String k, Object v){
        key = k;
        val = v;
      }               
    }
    
    /*****************************************
     * 
     * This class holds the reference to the
     * data structure so it can be used by the 
     * hex and ascii views.
     * 
     ****************************************/
    protected static class ByteTableModel extends AbstractTableModel {
        /**
         * Shared with the other byte model and the DynamicModel built in the same updateTables
         * call; null after removeAllElements, which makes the row count zero.
         */
        private nDataContainer myData;
        /**
         * Byte-to-string lookup, either hexHashMap or asciiHashMap, which decides how each cell is
         * rendered.
         */
        private Map<Byte,String> map;
        /**
         * True adds the offset column at index 0, giving 17 columns instead of 16.
         */
        private boolean modelForHex;

		ByteTableModel(nDataContainer d, Map<Byte, String> map,Boolean modelForHex){
        	myData=d;
        	this.map=map;
        	this.modelForHex=modelForHex;
        }
      
        void removeAllElements(){
        	myData=null;
        }
        
        
        /**
         * Sixteen bytes per row, rounded up: 35 bytes give 2 full rows plus 1 partial row, so 3
         * rows; no data gives 0.
         */
        public int getRowCount() {
        	if(myData != null && myData.data != null){
	        	if(myData.data.length % 16 == 0){
	        		return myData.data.length/16;
	        	}else{
	        		return (myData.data.length/16)+1;
	        	}
        	}else{
        		return 0;
        	}
        }
        
        public int getColumnCount() {
        	if(modelForHex) { return 17; }
        	else { return 16;}
        }
        public String getColumnName(int index){
          return "";
        }
        public boolean isCellEditable(int row, int column) {
          return false;
        }
        @Override
        public Object getValueAt(int row, int column){
        	// In the hex layout column 0 holds the starting byte offset of the row, e.g. row 2
        	// shows 32:, and column c holds byte row*16+c-1.
        	if(modelForHex) {
        		if(column == 0) {       			
        			return "" + (row*16) + ":";
        		}else if(column <= 16) {
        			if(myData != null && myData.data != null){ 
        				int index = (row * 16)+(column-1);
        				// Cells past the end of a partial last row return null and appear empty:
        				// with 35 bytes, row 2 column 4 of the hex view is index 35 and out of
        				// range.
        				if(index < myData.data.length){
        					return map.get(myData.data[index]);
        				}        			
        			}
        		}
        	}else {
        		if(column <= 15) {
        			if(myData != null && myData.data != null){ 
        				// Without the offset column, ascii column c holds byte row*16+c, so a byte
        				// at ascii column c sits at hex column c+1.
        				int index = (row * 16)+column;
        				if(index < myData.data.length){
        					return map.get(myData.data[index]);
        				}        			
        			}
        		}
        	}
        	return null;
        }
        
        /**
         * 80 for the offset column and 20 for each byte column.
         */
        public int getPreferedSize(int col){
           if(col==0) return 80;
           return 20;
        }
        public String getToolTip(int col){
          return "";
        }

        public Class getColumnClass(int c){
          return String.class;
        }
      } 
    
    /*****************************************
     * 
     * This class holds the reference to the
     * data structure so it can be used by the
     * dictionary view.
     * 
     ****************************************/
	protected class DynamicModel extends fSortableTableModel {

        private nDataContainer myData;
        /**
         * Three columns whose names come from this list: Key, Value and Type.
         */
        final ArrayList<String> myHeaders = new ArrayList<String>();
		private nEventProperties props;
		nEventAttributes attrs;
		/**
		 * Type names shown in the Type column, chosen in getValueAt from the runtime class of a
		 * row's value.
		 */
		final static String STRING = "String";
		final static String INTEGER = "int";
		final static String FLOAT = "float";
		final static String BOOLEAN = "boolean";
		final static String LONG = "long";
		final static String SHORT = "short";
		final static String BYTE = "byte";
		final static String CHARACTER = "char";
		final static String DOUBLE = "double";
		final static String STRINGARRAY = "String[ ]";
		final static String INTEGERARRAY = "int[ ]";
		final static String FLOATARRAY = "float[ ]";
		final static String BOOLEANARRAY = "boolean[ ]";
		final static String LONGARRAY = "long[ ]";
		final static String SHORTARRAY = "short[ ]";
		final static String BYTEARRAY = "byte[ ]";
		final static String CHARACTERARRAY = "char[ ]";
		final static String DOUBLEARRAY = "double[ ]";
		final static String NPROTOBUFEVENTPROPERTIES = "Protocol Buffer Message";
		final static String NEVENTPROPERTIES = "nEventProperties";
		final static String NEVENTPROPERTIESARRAY = "nEventProperties[]";
		
		
		/**
		 * Builds all rows once, at construction, through the inherited add; getValueAt only reads
		 * them. Row order is the protobuf type row, then the property rows, then the attribute
		 * rows.
		 */
		DynamicModel(nDataContainer d){
			myData=d;
			props = myData.props;
			attrs = myData.attrs;

			myHeaders.add("Key");
			myHeaders.add("Value");
			myHeaders.add("Type");

			if(props != null){
				try{
					// For protobuf events the message type name from attrs.getType goes first,
					// ahead of the properties.
					if(attrs != null && attrs.getMessageType() == nProtobufEvent.sProtobufMessageType) {
						add(new Row("ProtobufMessageType",fStringByteConverter.convert(attrs.getType())));
					}
					Enumeration keys = props.getKeysAsStrings();
					while(keys.hasMoreElements()){
						String key = (String)keys.nextElement();
						Row r = new Row(key, props.get(key));
						add(r);
					}
				}catch(Exception ex){
				}
			}
			if(attrs != null){
				boolean isJMSMessage=false;
				byte msgType=attrs.getMessageType();
				// Message types 0 to 5 get JMS header names, type 7 gets the same fields without
				// the JMS prefix, and other types get only the nrv rows further down.
				if(0 <= msgType && msgType <= 5){
					isJMSMessage=true;
				}
				try{
					if(isJMSMessage){
						// Delivery mode 1 is shown as NON_PERSISTENT and every other value as
						// PERSISTENT.
						if(attrs.getDeliveryMode() == 1){
							add(new Row("JMSDeliveryMode","NON_PERSISTENT"));
						}else{ 
							add(new Row("JMSDeliveryMode","PERSISTENT"));
						}
						add(new Row("JMSExpiration",attrs.getExpiration()));
						msgType = attrs.getMessageType();
						// The name comes from nHeader.sMessageTypes when the type indexes into it;
						// otherwise the raw number is shown as an int.
						if(msgType >= 0 && msgType < nHeader.sMessageTypes.length)
						{
							add(new Row("JMSMsgType", nHeader.sMessageTypes[msgType]));
						}else{
							add(new Row("JMSMsgType",(int)attrs.getMessageType()));
						}
						add(new Row("JMSPriority",(int)attrs.getPriority()));
						// Derived from the redelivery count: any nonzero count shows true.
						if(attrs.getRedeliveredCount() != 0){
							add(new Row("JMSRedelivered", true));
						}else{
							add(new Row("JMSRedelivered", false));
						}
						add(new Row("JMSReplyToType", attrs.getReplyType()));
						if(attrs.getDestination() != null){
							add(new Row("JMSDestination",attrs.getDestination()));
						}else{
							// In the JMS branch an absent value still gets a row with an empty
							// string, so every JMS key appears; the type 7 branch below skips
							// absent values instead.
							add(new Row("JMSDestination","")); 
						}
						if(attrs.getMessageId() != null){
							add(new Row("JMSMessageID",attrs.getMessageId()));
						}else{
							add(new Row("JMSMessageID",""));
						}
						if(attrs.getReplyToName() != null) {
							add(new Row("JMSReplyTo", fStringByteConverter.convert(attrs.getReplyToName())));
						}else{ 
							add(new Row("JMSReplyTo",""));
						}
						if(attrs.getType() != null){
							add(new Row("JMSType", fStringByteConverter.convert(attrs.getType())));
						}else{
							add(new Row("JMSType", ""));
						}
						if(attrs.getApplicationId() != null){
							add(new Row("JMSXAppID", attrs.getApplicationId()));
						}else{
							add(new Row("JMSXAppID", ""));
						}
						if(attrs.getUserId() != null){
							add(new Row("JMSXUserID", fStringByteConverter.convert(attrs.getUserId())));
						}else{
							add(new Row("JMSXUserID", ""));
						}
						if(attrs.getCorrelationId() != null){
							add(new Row("JMSCorrelationID", fStringByteConverter.convert(attrs.getCorrelationId())));
						}else{
							add(new Row("JMSCorrelationID", ""));
						}
					}else if(attrs.getMessageType() == 7){
						if(attrs.getDeliveryMode() == 1){
							add(new Row("DeliveryMode","NON_PERSISTENT"));
						}else{ 
							add(new Row("DeliveryMode","PERSISTENT"));
						}
						add(new Row("Expiration",attrs.getExpiration()));
						msgType = attrs.getMessageType();
						if(msgType >= 0 && msgType < nHeader.sMessageTypes.length)
						{
							add(new Row("MsgType", nHeader.sMessageTypes[msgType]));
						}else{
							add(new Row("MsgType",(int)attrs.getMessageType()));
						}
						add(new Row("Priority",(int)attrs.getPriority()));
						if(attrs.getRedeliveredCount() != 0){
							add(new Row("Redelivered", true));
						}else{
							add(new Row("Redelivered", false));
						}
						add(new Row("ReplyToType", (int)attrs.getReplyType()));
						if(attrs.getDestination() != null){
							// Unlike the JMS branch, destination, message id and application id
							// are passed through fStringByteConverter here.
							add(new Row("Destination",fStringByteConverter.convert(attrs.getDestination())));
						}
						if(attrs.getMessageId() != null){
							add(new Row("MessageID",fStringByteConverter.convert(attrs.getMessageId())));
						}
						if(attrs.getReplyToName() != null) {
							add(new Row("ReplyTo", fStringByteConverter.convert(attrs.getReplyToName())));
						}
						if(attrs.getType() != null){
							add(new Row("Type", fStringByteConverter.convert(attrs.getType())));
						}
						if(attrs.getApplicationId() != null){
							add(new Row("XAppID", fStringByteConverter.convert(attrs.getApplicationId())));
						}
						if(attrs.getUserId() != null){
							add(new Row("XUserID", fStringByteConverter.convert(attrs.getUserId())));
						}
						if(attrs.getCorrelationId() != null){
							add(new Row("CorrelationID", fStringByteConverter.convert(attrs.getCorrelationId())));
						}
					}
					// These rows apply to every message type and appear only when set: null marks
					// an absent reference, 0 an unset dead event id, timestamp or subscriber id,
					// and -1 an unset join event id.
					if(attrs.getDeadEventChannel() != null){
						add(new Row("nrvdead.orig.chan", fStringByteConverter.convert(attrs.getDeadEventChannel())));
					}
					if(attrs.getDeadEID() != 0){
						add(new Row("nrvdead.orig.eid", attrs.getDeadEID()));
					}
					if(attrs.getJoinChannel() != null){
						add(new Row("nrvjoin.orig.chan", fStringByteConverter.convert(attrs.getJoinChannel())));
					}
					if(attrs.getJoinEID() != -1){
						add(new Row("nrvjoin.orig.eid", attrs.getJoinEID()));
					}
					if(attrs.getJoinPath() != null){
						add(new Row("nrvjoin.path", fStringByteConverter.convert(attrs.getJoinPath())));
					}
					if(attrs.getJoinRealm() != null){
						add(new Row("nrvjoin.orig.realm", fStringByteConverter.convert(attrs.getJoinRealm())));
					}
					if(attrs.getPublisherHost() != null){
						add(new Row("nrvpub.host", fStringByteConverter.convert(attrs.getPublisherHost())));
					}
					if(attrs.getPublisherName() != null){
						add(new Row("nrvpub.name", fStringByteConverter.convert(attrs.getPublisherName())));
					}
					// Shown as a count here, on top of the boolean Redelivered row that JMS and
					// type 7 messages get.
					if(attrs.getRedeliveredCount() > 0){
						add(new Row("nrvpub.redelivery", attrs.getRedeliveredCount()));
					}
					// Stored as a Long under the key nrvpub.time, which getValueAt recognises and
					// formats as a date.
					if(attrs.getTimestamp() != 0){
						add(new Row("nrvpub.time", attrs.getTimestamp()));
					}
					if(attrs.getSubscriberHost() != null){
						add(new Row("nrvsub.host", fStringByteConverter.convert(attrs.getSubscriberHost())));
					}	
					if(attrs.getSubscriberId() != 0){
						add(new Row("nrvsub.id", attrs.getSubscriberId()));
					}	
					if(attrs.getSubscriberName() != null){
						add(new Row("nrvsub.name", fStringByteConverter.convert(attrs.getSubscriberName())));
					}	
					// Added only when merging is allowed, so its value is always the string true.
					if(attrs.allowMerging()){
						add(new Row("allow.merge", ""+attrs.allowMerging()));
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

        public int getRowCount() {
          return size();
        }
        public int getColumnCount() {
          return myHeaders.size();
        }
        public String getColumnName(int index){
          return myHeaders.get(index);
        }
        public boolean isCellEditable(int row, int column) {
          return false;
        }
        @Override
        public Object getValueAt(int row, int column){
        	try{
        		// Column 0 returns the key; columns 1 and 2 both read val, column 1 returning the
        		// display value and column 2 the matching type name.
        		if(myHeaders.size() <= 0 ) return null;

        		Row r = (Row)elementAt(row);       		
        		Object o = null;
        		if(column == 0) {
        			return r.key;
        		}else if(column == 1 || column == 2){
        			o = r.val;
        		}

        		// The instanceof chain decides both columns; a value that matches no branch, or
        		// any exception, shows as null.
        		if(o instanceof Integer) {
        			if(column==1){ return o; }
        			return INTEGER;
        		}else if(o instanceof Long) {
        			if(column==1){ 
        				// Reads this row's key through column 0; for nrvpub.time the value is
        				// taken as epoch milliseconds and formatted as a date, and other longs are
        				// returned as numbers.
        				if(getValueAt(row,0).equals("nrvpub.time")){
        					SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss, yyyy");
        					return dateFormat.format(new Date((Long)o));
        				}else{
        					return o; 
        				}
        			}
        			return LONG;
        		}else if(o instanceof String){
        			if(column==1){ return o; }
        			return STRING;
        		}else if(o instanceof Byte){
        			if(column==1){ return o; }
        			return BYTE;
        		}else if(o instanceof Boolean){
        			if(column==1){ return o; }
        			return BOOLEAN;
        		}else if(o instanceof Double){
        			if(column==1){ return o; }
        			return DOUBLE;
        		}else if(o instanceof Float){
        			if(column==1){ return o; }
        			return FLOAT;
        		}else if(o instanceof Short){
        			if(column==1){ return o; }
        			return SHORT;
        		}else if(o instanceof Character){
        			if(column==1){ return o; }
        			return CHARACTER;
        		}else if(o instanceof Integer[]) {
        			if(column==1){ return o; }
        			return INTEGERARRAY;
        		}else if(o instanceof Long[]){
        			if(column==1){ return o; }
        			return LONGARRAY;
        		}else if(o instanceof String[]){
        			if(column==1){ return o; }
        			return STRINGARRAY;
        		}else if(o instanceof byte[]){
        			if(column==1){ 
        				// Byte arrays of up to 100 bytes are turned into text with
        				// fStringByteConverter and longer ones are returned as the array itself:
        				// 100 bytes become text, 101 do not.
        				if(((byte[])o).length > 100){
        					return o;
        				}else{
        					return fStringByteConverter.convert((byte[])o);
        				}
        			}
        			return BYTEARRAY;
        		}else if(o instanceof Boolean[]){
        			if(column==1){ return o; }
        			return BOOLEANARRAY;
        		}else if(o instanceof Double[]){
        			if(column==1){ return o; }
        			return DOUBLEARRAY;
        		}else if(o instanceof Float[]){
        			if(column==1){ return o; }
        			return FLOATARRAY;
        		}else if(o instanceof Short[]){
        			if(column==1){ return o; }
        			return SHORTARRAY;
        		}else if(o instanceof Character[]){
        			if(column==1){ return o; }
        			return CHARACTERARRAY;
        		}else if(o instanceof nEventProperties && attrs != null && attrs.getMessageType() == nProtobufEvent.sProtobufMessageType) {
        			if(column==1){ return "Protobuf Message"; }
        			return NPROTOBUFEVENTPROPERTIES;
        		}else if(o instanceof nEventProperties){
        			if(column==1){ return o; }
        			return NEVENTPROPERTIES;
        		}else if(o instanceof nEventProperties[]){
        			// Each element is rendered as its index, then its text in brackets, then a
        			// space, e.g. two elements give 0[..] 1[..] with a trailing space.
        			if(column!=1)return NEVENTPROPERTIESARRAY;
        			StringBuilder b = new StringBuilder();
        			for(int ii=0;ii<((nEventProperties[])o).length;ii++){
        				b.append(ii).append("[").append(((nEventProperties[])o)[ii].toString()).append("] ");
        			}
        			return b.toString();
        		}else{
        			return null;
        		}
        	}catch(Exception ex){
        		return null;
        	}
        }
        /**
         * One width, 300, for every column of the dictionary table.
         */
        public int getPreferedSize(int col){return 300;}

        public String getToolTip(int col){return  "";}

        public Class getColumnClass(int c){return String.class;}    
	}
    
    /*****************************************
     * 
     * This class holds the reference to the
     * data object so that it can be used multiple
     * models and pass in one parameter as opposed
     * to the multiple.
     * 
     ****************************************/    
    protected static class nDataContainer{
	       /**
	        * One container is made per updateTables call and read by all three models, so a single
	        * update feeds the hex, ascii and dictionary views.
	        */
	       byte[] data;
	       nEventProperties props;
	       nEventAttributes attrs;
    }



	String convertByteToHex(byte b) {
	   // Widening keeps the sign, so negative bytes are masked into 128 to 255: -1 becomes 255 and
	   // prints as FF.
	   int value = b;
	   if (value<0){ 
		  value&=255;
	   }
	   // Values below 16 get a leading zero so every cell has two digits, e.g. 10 prints as 0A.
	   if (value<16) 
	     return ("0"+Integer.toHexString(value)).toUpperCase();
	   return Integer.toHexString(value).toUpperCase();
	}

	String convertByteToASCII(byte b) {
		// The cast keeps the sign, so 65 becomes A while negative bytes become the characters
		// U+FF80 to U+FFFF rather than 128 to 255.
		return String.valueOf((char)b);
	}

	/**
	 * Creates the three tables and lays them out: hex and ascii side by side in a horizontal split
	 * on top, and the dictionary table below in a vertical split that fills the panel's center.
	 */
	void createListeners(){
		hexview = new JTable();
		asciiview = new JTable();
		dictionaryview = new JTable();
		setLayout(new BorderLayout());
	
		//This will create a top pane containing the hexview and ascii view
		hexscroll= new JScrollPane(hexview);
		hexscroll.setMinimumSize(new Dimension(350, 80));
		asciiscroll= new JScrollPane(asciiview);
		
		// Both viewports report to this panel's stateChanged, which keeps the two byte panes
		// scrolled together.
		hexscroll.getViewport().addChangeListener(this);
		asciiscroll.getViewport().addChangeListener(this);
		
		//This will create a bottom pane containing the dictionary view.
		JScrollPane rightscroll= new JScrollPane(dictionaryview);
		
		//This creates the split between the hexView and asciiView
		JSplitPane leftsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, hexscroll, asciiscroll);

	    //This creates the split between the Hex/ascii and Dictionary
	    JSplitPane mainsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftsplit, rightscroll);
		add(mainsplit, BorderLayout.CENTER);
	}

	/**
	 * A null byte array clears all three models in place and ignores props and attrs; any other
	 * array rebuilds them through updateTables. Exceptions from either path are swallowed, so a
	 * failed update leaves whatever state it had reached.
	 */
	public void update(byte[] b, nEventProperties props, nEventAttributes attrs) {
	    try{
	    	if(b == null){
	    		if(hViewer != null){
	    			hViewer.removeAllElements();
	    			hViewer.fireTableDataChanged();
	    		}
	    		if(aViewer != null){
	    			aViewer.removeAllElements();
	    			aViewer.fireTableDataChanged();
	    		}
	    		if(dViewer != null){
		    		dViewer.removeAllElements();
		    		dViewer.fireTableDataChanged();
	    		}
	    	}else{
	    		updateTables(b,props, attrs);
	    	}
	    }catch(Exception ex){}
	}

	/**
	 * Builds fresh models on every call, all three sharing one new container.
	 */
	public void updateTables(byte[] b, nEventProperties props, nEventAttributes attrs) {
		//Deregister the previous dictionary model before replacing it.
		if(dViewer != null){
			// The old DynamicModel is deregistered before dViewer is overwritten, since no
			// reference to it is kept here afterwards.
			dViewer.deregister();
		}
	
		nDataContainer myData = new nDataContainer();
		myData.data=b;
		myData.props = props;
		myData.attrs = attrs;
		dViewer = createDynamicModel(myData);
		
		hViewer = new ByteTableModel(myData,hexHashMap, true);
		aViewer = new ByteTableModel(myData,asciiHashMap, false);
		hexview.setModel(hViewer);
		asciiview.setModel(aViewer);
		dictionaryview.setModel(dViewer);
		// adjustTableColumnWidth may return a different table, so its result replaces
		// dictionaryview before setTable links the model to it.
		dictionaryview = adjustTableColumnWidth(dictionaryview);
		dViewer.setTable(dictionaryview);
		// Grid and cell selection are set after every setModel, so single cells and ranges can be
		// selected in both byte tables.
		hexview.setShowGrid(false);
		hexview.setCellSelectionEnabled(true);
		
		asciiview.setShowGrid(false);
		asciiview.setCellSelectionEnabled(true);
		
		// Fires data-changed on all three models so the tables refresh their rows and cells.
		hViewer.fireTableDataChanged();
		aViewer.fireTableDataChanged();
		dViewer.fireTableDataChanged();
	}

	/**
	 * Protected factory so a subclass can supply its own DynamicModel subclass; updateTables
	 * always builds the dictionary model through it.
	 */
	protected DynamicModel createDynamicModel(nDataContainer myData) {
		return new DynamicModel(myData);
	}

	/**
	 * Hook that updateTables calls on the dictionary table; here it returns the table unchanged.
	 */
	protected JTable adjustTableColumnWidth(JTable table) {
		return table;
	}
}
