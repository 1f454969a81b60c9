/*
 * Builds a Swing panel that shows and edits the long-poll, Javascript, WebSocket, CORS and GZIP
 * settings of an HTTP interface. The constructor stores the interface and calls jbInit, which
 * fills the widgets from nHTTPInterface getters only when the interface is an nHTTPInterface and
 * the runtime flags allow it. updateConfig refreshes a subset of widgets from a newly supplied
 * interface. commit compares each widget with the interface and writes back only the values that
 * differ. One shared inner listener ties the WebSocket toggle to HTTP/1.1 and NIO support, ties
 * the delay fields to the Javascript toggle, and opens the custom header dialog.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fBooleanEntryPanel;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Javascript, WebSocket and CORS settings panel for an HTTP interface.
 */
public class nJavascriptConfig extends GradientPanel implements nInterfaceCommit
                  {

    /**
     * The interface being edited; updateConfig replaces it, and the listener and commit always
     * read whichever object is current.
     */
    private nInterface myInterface;
    private final GradientPanel myCometPanel = new GradientPanel();
    private final GradientPanel myWSPanel = new GradientPanel();
    /**
     * With nine components added to myCometPanel, a 6-row GridLayout computes (9+6-1)/6 = 2
     * columns, so the panel lays out as 6 rows by 2 columns.
     */
    private final GridLayout cometGrid = new GridLayout(6,1);
    private final GridLayout wsGrid = new GridLayout(6,1);
    private final GridLayout mygrid = new GridLayout(1,2);
    /**
     * Delay fields hold text; commit turns them back into numbers with Long.parseLong.
     */
    private final fEntryPanel myAjaxLPActiveDelay = new fEntryPanel("Long Poll Active Delay");
    private final fEntryPanel myAjaxLPIdleDelay = new fEntryPanel("Long Poll Idle Delay");
    private final fEntryPanel myAllowedOrigins = new fEntryPanel("CORS Allowed origins");
    private final fBooleanEntryPanel myAllowOriginCredentials = new fBooleanEntryPanel("CORS Allow Credentials");
    private final fBooleanEntryPanel myEnableWebSockets = new fBooleanEntryPanel("Enable WebSockets");
    private final fBooleanEntryPanel myJavascipt = new fBooleanEntryPanel("Enable Javascript");
    private final fBooleanEntryPanel myEnableGZIP = new fBooleanEntryPanel("Enable GZIP for longpoll");
    /**
     * Held as text and parsed with Integer.parseInt in commit.
     */
    private final fEntryPanel myMinBytesBeforeGZIP = new fEntryPanel("GZIP Minimum Threshold");
    
    /**
     * A single listener instance serves every widget and the custom header button, so its handlers
     * must work out state from the interface and the widgets rather than from the event source.
     */
    private final elementListener listener = new elementListener();
    /**
     * Creates a new nJavascriptConfig panel for the given interface.
     */
    public nJavascriptConfig(nInterface i) {
        // Must be assigned before jbInit, which reads it.
        myInterface = i;
        // Any exception from jbInit is printed rather than rethrown, so the constructor still
        // returns a panel holding whatever was added before the failure.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    void jbInit() {
        // For a non-HTTP interface nothing is added and no layout is set.
        if (myInterface instanceof nHTTPInterface ){
            setLayout(mygrid);
            if( nRuntime.sEnableWebSockets ){
                myWSPanel.setLayout(wsGrid);
                
                myEnableWebSockets.addListenerToChanges(listener);
                myEnableWebSockets.setValue(((nHTTPInterface)myInterface).isWebSocketEnabled());
                myEnableWebSockets.setToolTipText("Enables clients to connect using webSockets");
                // The WebSocket toggle is usable only when the interface allows NIO and has
                // HTTP/1.1 enabled; the listener and updateConfig apply the same rule.
                myEnableWebSockets.setEnabled(myInterface.isAllowNIO() && 
                                              ((nHTTPInterface)myInterface).isHTTP_1_1_Enabled());
            }
            
            // All widgets, including the WebSocket toggle configured above, are placed into a
            // container only inside this block, so with sEnableNativeComet off the panel stays
            // empty.
            if( nRuntime.sEnableNativeComet ){
                myCometPanel.setLayout(cometGrid);
                myJavascipt.setValue(((nHTTPInterface)myInterface).isNativeCometAllowed());
                myJavascipt.setToolTipText("Enables or disables javascript connections via this interface");
                
                // The getter's result is shown through toString; commit later reads it back with
                // longValue.
                myAjaxLPActiveDelay.setValue(((nHTTPInterface)myInterface).getAjaxLPActiveDelay().toString());
                myAjaxLPActiveDelay.addListenerToChanges(listener);
                myAjaxLPActiveDelay.setToolTipText("This is the time to wait in milliseconds before send data once there is data ready to be delivered.");
                
                myAjaxLPIdleDelay.setValue(((nHTTPInterface)myInterface).getAjaxLPIdleDelay().toString());
                myAjaxLPIdleDelay.addListenerToChanges(listener);
                myAjaxLPIdleDelay.setToolTipText("This it the time to wait in milliseconds before sending a keep alive if no data is ready to be sent when the timeout is reached.");
                
                myAllowedOrigins.setValue(((nHTTPInterface)myInterface).getAllowedOrigins());
                myAllowedOrigins.addListenerToChanges(listener);
                myAllowedOrigins.setToolTipText("A comma separated list of domains allowed to connect. Using * allows any domain to connect, leaving blank disables CORS.");
                
                myAllowOriginCredentials.setValue(((nHTTPInterface)myInterface).isAllowCrossOriginCredentials());
                myAllowOriginCredentials.addListenerToChanges(listener);
                myAllowOriginCredentials.setToolTipText("Please read the CORS spec for explanation");
                
                myEnableGZIP.setValue(((nHTTPInterface)myInterface).isEnableGZIP());
                myEnableGZIP.addListenerToChanges(listener);
				myEnableGZIP.setToolTipText("Used to enable GZIP compression on longpoll connections");
				
				// Appending "" converts the int threshold to the text the entry panel expects.
				myMinBytesBeforeGZIP.setValue(((nHTTPInterface)myInterface).getMinimumBytesBeforeGZIP()+"");
                myMinBytesBeforeGZIP.addListenerToChanges(listener);
                myMinBytesBeforeGZIP.setToolTipText("The minimum number of bytes per packet before GZIPing the response");
                
                // The delay fields start enabled only if native comet is already allowed;
                // afterwards stateChanged ties them to the Javascript toggle instead.
                myAjaxLPActiveDelay.setEnabled(((nHTTPInterface)myInterface).isNativeCometAllowed());
                myAjaxLPIdleDelay.setEnabled(((nHTTPInterface)myInterface).isNativeCometAllowed());
                myJavascipt.addListenerToChanges(listener);

                // Add order sets grid position, filling left to right: row 1 Javascript and
                // WebSockets, row 2 credentials and GZIP, row 3 origins and threshold, row 4 the
                // two delays, row 5 the button.
                myCometPanel.add(myJavascipt);
                myCometPanel.add(myEnableWebSockets);
                myCometPanel.add(myAllowOriginCredentials);
                myCometPanel.add(myEnableGZIP);
                myCometPanel.add(myAllowedOrigins);
                myCometPanel.add(myMinBytesBeforeGZIP);
                myCometPanel.add(myAjaxLPActiveDelay);
                myCometPanel.add(myAjaxLPIdleDelay);
                JButton b = new JButton("Custom Header Config");
                b.addActionListener(listener);
                // actionPerformed matches this exact command string.
                b.setActionCommand("addCustomHeader");
                myCometPanel.add(b);
                add(myCometPanel);
            }

        }
    }

	/**
	 * Refreshes only the delays, the WebSocket enabled state and the Javascript toggle; the
	 * origins, credentials, GZIP and threshold widgets keep their previous values.
	 */
	public void updateConfig(nInterface i){
	    myInterface = i;
        if (myInterface instanceof nHTTPInterface){
        	myAjaxLPActiveDelay.setValue(((nHTTPInterface)myInterface).getAjaxLPActiveDelay().toString());
            myAjaxLPIdleDelay.setValue(((nHTTPInterface)myInterface).getAjaxLPIdleDelay().toString());
            myAjaxLPActiveDelay.setEnabled(((nHTTPInterface)myInterface).isNativeCometAllowed());
            myAjaxLPIdleDelay.setEnabled(((nHTTPInterface)myInterface).isNativeCometAllowed());
            if( ((nHTTPInterface)myInterface).isHTTP_1_1_Enabled() && myInterface.isAllowNIO()){
                myEnableWebSockets.setEnabled(true);
            }else{
                // When WebSockets are unsupported the toggle is also forced to false, so a later
                // commit turns WebSockets off on the interface.
                myEnableWebSockets.setEnabled(false);
                myEnableWebSockets.setValue(false);
            }
            myJavascipt.setValue(((nHTTPInterface)myInterface).isNativeCometAllowed());
            myJavascipt.setEnabled(nRuntime.sEnableNativeComet);
        }
	}

    /**
     * Nothing is written before commit, so there is nothing to undo.
     */
    public boolean cancel() {

        return true;
    }

    /**
     * Writes the values from the UI to the HTTP interface.
     *
     * @return true if any value was changed
     *
     * @throws Exception if a numeric field cannot be parsed
     */
    public boolean commit() throws Exception {
        boolean changes = false;
        if ( myInterface instanceof nHTTPInterface){
            nHTTPInterface myInt = (nHTTPInterface)myInterface;
            // A NumberFormatException here or below propagates out of commit, and setters already
            // called stay applied; for example, a valid active delay with idle delay "abc" writes
            // the active delay and then throws.
            long v = Long.parseLong(myAjaxLPActiveDelay.getValue());
            if ((myInt.getAjaxLPActiveDelay()).longValue() != v) {
                myInt.setAjaxLPActiveDelay(v);
                changes = true;
            }
            
            v = Long.parseLong(myAjaxLPIdleDelay.getValue());
            if ((myInt.getAjaxLPIdleDelay()).longValue() != v){
                myInt.setAjaxLPIdleDelay(v);
                changes = true;
            }
            
            // Compared only when the WebSocket widget was configured, that is, when the runtime
            // flag is on.
            if(nRuntime.sEnableWebSockets && myInt.isWebSocketEnabled() != myEnableWebSockets.getValue()) {
                myInt.enabledWebSockets(myEnableWebSockets.getValue());
                changes = true;
            }
            if(myInt.isNativeCometAllowed() != myJavascipt.getValue()) {
            	myInt.setNativeCometAllowed(myJavascipt.getValue());
                changes = true;
            }
            
            // A null from getAllowedOrigins never equals the widget text, so it counts as a
            // change.
            if (!myAllowedOrigins.getValue().equals(myInt.getAllowedOrigins())) {
                myInt.setAllowedOrigins(myAllowedOrigins.getValue());
                changes = true;
            }
            
            if(myInt.isAllowCrossOriginCredentials() != myAllowOriginCredentials.getValue()) {
            	myInt.setAllowCrossOriginCredentials(myAllowOriginCredentials.getValue());
                changes = true;
            }
            
            if(myInt.isEnableGZIP() != myEnableGZIP.getValue()) {
                myInt.setEnableGZIP(myEnableGZIP.getValue());
                changes = true;
            }
            int minBytes = Integer.parseInt(myMinBytesBeforeGZIP.getValue());
            if (myInt.getMinimumBytesBeforeGZIP() != minBytes) {
                myInt.setMinimumBytesBeforeGZIP(minBytes);
                changes = true;
            }
        }
        // Always false for a non-HTTP interface.
        return changes;
    }
    
    
	private class elementListener implements ChangeListener, KeyListener, ActionListener{
		/**
		 * HTTP/1.1 and NIO are read from the interface, not from this panel's widgets, so the
		 * WebSocket rule only re-applies the interface's state; the delay fields follow the
		 * Javascript toggle's current value.
		 */
		public void stateChanged(ChangeEvent e) {
			if ( myInterface instanceof  nHTTPInterface){
    			if( ((nHTTPInterface)myInterface).isHTTP_1_1_Enabled() && myInterface.isAllowNIO()){
    				myEnableWebSockets.setEnabled(true);
    			}else{
    				myEnableWebSockets.setEnabled(false);
    				myEnableWebSockets.setValue(false);
    			}
    			myEnableWebSockets.repaint();
                myAjaxLPActiveDelay.setEnabled(myJavascipt.getValue());
                myAjaxLPIdleDelay.setEnabled(myJavascipt.getValue());
    		}
		}

		/**
		 * Applies the same WebSocket rule as stateChanged but leaves the delay fields alone.
		 */
		public void keyReleased(KeyEvent e) {
			if ( myInterface instanceof  nHTTPInterface){
				if( ((nHTTPInterface)myInterface).isHTTP_1_1_Enabled() && myInterface.isAllowNIO()){
					myEnableWebSockets.setEnabled(true);
				}else{
					myEnableWebSockets.setEnabled(false);
					myEnableWebSockets.setValue(false);
				}
				myEnableWebSockets.repaint();
            }
		}

		/**
		 * keyPressed and keyTyped are empty; only keyReleased reacts.
		 */
		public void keyPressed(KeyEvent arg0) {
		}

		public void keyTyped(KeyEvent arg0) {
		}

		public void actionPerformed(ActionEvent e) {
			if ("addCustomHeader".equals(e.getActionCommand()) && myInterface instanceof nHTTPInterface) {
				// The dialog's list comes back under the "RESULT" key and is written straight to
				// the interface, outside commit and without affecting its change flag; a null
				// result leaves the headers untouched.
				Hashtable values = nDialogHelper.getCustomHeaderDialog(myInterface);
				if (values != null){
				    ((nHTTPInterface)myInterface).setCustomHeaders((ArrayList)values.get("RESULT"));
				}
			}
		}
	}
}
