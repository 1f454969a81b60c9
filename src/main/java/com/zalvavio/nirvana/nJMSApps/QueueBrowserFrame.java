/*
 * Builds an AWT window for viewing the messages waiting on a JMS queue without consuming them. The
 * constructor lays out the widgets, and Browse, the list and the detail area stay disabled until
 * Connect succeeds. Connect stores the connection, session and queue in fields that Browse then
 * reads. Browse fills the list with message IDs and keeps each message in a table keyed by that
 * ID. Clicking an ID looks it up there and writes its header fields and properties into the text
 * area.
 */
package com.zalvavio.nirvana.nJMSApps;

import com.zalvavio.nirvana.nJMS.QueueConnectionFactoryImpl;

import java.awt.Button;
import java.awt.Frame;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.swing.JTextField;

public class QueueBrowserFrame extends Frame 
{

  /**
   * Set together by a successful Connect and reset to null if connecting fails; Browse reads qs
   * and q.
   */
  QueueSession qs = null;
  Queue q = null;
  QueueConnection qc = null;

  /**
   * Maps each browsed JMSMessageID to its message and is replaced on every Browse. If two messages
   * share an ID, put keeps the later one, so both list entries show it.
   */
  Hashtable h = null;
	List eventList = new List();
  TextArea eventDetails = new TextArea();
	Button quitBtn = new Button();
	Button conBtn = new Button();
  /**
   * The starting text in these fields works as a placeholder that the handlers compare against.
   */
  JTextField msgSelector = new JTextField();
  JTextField qname = new JTextField();
  JTextField rname = new JTextField();
  Button browseBtn = new Button();

  /**
   * jbInit exceptions are only printed, so a failure can leave the window only partly built.
   */
  public QueueBrowserFrame()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Appends one line per message property, choosing the format by the value's boxed type. Boolean
   * and Float are not among the checked types, so such values reach the final branch.
   */
  void dumpDictionary (Message msg)
    throws Exception
  {
      final Enumeration e = msg.getPropertyNames();
      while (e.hasMoreElements())
      {
        // JMS property names are strings, so the cast holds for each element.
        final String key = (String)e.nextElement();
        final Object val = msg.getObjectProperty(key);
        if(val instanceof Integer)
        {
            Integer t = (Integer) val;
            eventDetails.append("\nKey : "+key+"/ Value : "+t.intValue());
            
        }else	if(val instanceof Long)
          {
              Long t = (Long) val;
              eventDetails.append("\nKey : "+key+"/ Value : "+t.longValue());
              
          }else	if(val instanceof Short)
            {
                Short t = (Short) val;
                eventDetails.append("\nKey : "+key+"/ Value : "+t.shortValue());
                
            }else	if(val instanceof Double)
              {
                  Double t = (Double) val;
                  eventDetails.append("\nKey : "+key+"/ Value : "+t.doubleValue());
                  
              }else	if(val instanceof Character)
                {
                    Character t = (Character) val;
                    eventDetails.append("\nKey : "+key+"/ Value : "+t.charValue());
                    
                }else	if(val instanceof String)
                  {
                      String t = (String) val;
                      eventDetails.append("\nKey : "+key+"/ Value : "+t);
                      
                  }else	if(val instanceof Byte)
                    {
                        Byte t = (Byte) val;
                        eventDetails.append("\nKey : "+key+"/ Value : "+t.byteValue());
                        
                    }
          else
            {
                eventDetails.append("\nFound non primitive value for key: "+key);
            }
      }
  }

  /**
   * Clears the detail area first, so each click shows only one message. With nothing selected, for
   * example on an empty list, it returns with the area left blank.
   */
  void eventList_mouseClicked(MouseEvent e)
    throws Exception
	{
    eventDetails.setText("");
    String mid = eventList.getSelectedItem();
    if(mid ==null)return;
	  // Items only come from Browse, which also fills h, so a selected ID has a matching entry.
	  Message msg = (Message) h.get(mid);
      // These are separate checks rather than an else chain; the JMS message types are distinct
      // interfaces, so normally one block runs.
      if(msg instanceof BytesMessage)
      {
        BytesMessage tm = (BytesMessage) msg;
        eventDetails.append("BytesMessage");
        eventDetails.append("\nJMSMessageID : "+tm.getJMSMessageID());
        eventDetails.append("\nJMSTimestamp : "+tm.getJMSTimestamp());
        eventDetails.append("\nJMSDeliveryMode : "+tm.getJMSDeliveryMode());
    }
    if(msg instanceof MapMessage)
    {
        MapMessage tm = (MapMessage) msg;
        eventDetails.append("MapMessage");
        eventDetails.append("\nJMSMessageID : "+tm.getJMSMessageID());
        eventDetails.append("\nJMSTimestamp : "+tm.getJMSTimestamp());
        eventDetails.append("\nJMSDeliveryMode : "+tm.getJMSDeliveryMode());
    }
    if(msg instanceof StreamMessage)
    {
        StreamMessage tm = (StreamMessage) msg;
        eventDetails.append("StreamMessage");
        eventDetails.append("\nJMSMessageID : "+tm.getJMSMessageID());
        eventDetails.append("\nJMSTimestamp : "+tm.getJMSTimestamp());
        eventDetails.append("\nJMSDeliveryMode : "+tm.getJMSDeliveryMode());
    }
    if(msg instanceof TextMessage)
    {
        TextMessage tm = (TextMessage) msg;
        eventDetails.append("TextMessage");
        eventDetails.append("\nJMSMessageID : "+tm.getJMSMessageID());
        eventDetails.append("\nJMSTimestamp : "+tm.getJMSTimestamp());
        eventDetails.append("\nJMSDeliveryMode : "+tm.getJMSDeliveryMode());

    }
    if(msg instanceof ObjectMessage)
    {
        ObjectMessage tm = (ObjectMessage) msg;
        eventDetails.append("ObjectMessage");

        eventDetails.append("\nJMSMessageID : "+tm.getJMSMessageID());
        eventDetails.append("\nJMSTimestamp : "+tm.getJMSTimestamp());
        eventDetails.append("\nJMSDeliveryMode : "+tm.getJMSDeliveryMode());

    }

    // Properties come after the header lines for every message type.
    dumpDictionary(msg);
	}

  /**
   * Uses a null layout, so every widget is placed by absolute bounds inside the fixed 400 by 320
   * frame.
   */
  private void jbInit() throws Exception
  {
    this.setTitle("Sample JMS Queue Browser Application");
    this.setResizable(false);
    this.setSize(400, 320);
    this.setLayout(null);
    quitBtn.setLabel("Quit");
    quitBtn.setBounds(new Rectangle(301, 274, 76, 22));
    quitBtn.addMouseListener(new java.awt.event.MouseAdapter()
    {

      public void mouseClicked(MouseEvent e)
      {
        quitBtn_mouseClicked(e);
      }
    });
    conBtn.setLabel("Connect");
    conBtn.setBounds(new Rectangle(165, 275, 85, 22));
    conBtn.addMouseListener(new java.awt.event.MouseAdapter()
    {

      public void mouseClicked(MouseEvent e)
      {
		      try
		      {
			      conBtn_mouseClicked(e);
		      }
		      catch ( Exception ex )
		      {
			      ex.printStackTrace();
		      }
		      
	      }
    });
    msgSelector.setText("Optional Message Selector");
    msgSelector.setBounds(new Rectangle(12, 182, 377, 27));
    qname.setText("Enter Queue name");
    qname.setBounds(new Rectangle(12, 218, 183, 23));
    rname.setText("Enter RNAME ");
    rname.setBounds(new Rectangle(207, 218, 183, 23));
    // Stays disabled until Connect has set qs and q, which Browse needs.
    browseBtn.setEnabled(false);
    browseBtn.setLabel("Browse");
    browseBtn.setBounds(new Rectangle(14, 274, 85, 22));
    browseBtn.addMouseListener(new java.awt.event.MouseAdapter()
    {

      public void mouseClicked(MouseEvent e)
      {
		      try
		      {
			      browseBtn_mouseClicked(e);
		      }
		      catch ( Exception ex )
		      {
			      ex.printStackTrace();
		      }
		      
	      }
    });
    // Enabled together with Browse once the connection is made.
    eventList.setEnabled(false);
    eventList.setBounds(new Rectangle(12, 34, 128, 134));
    eventList.addMouseListener(new java.awt.event.MouseAdapter()
    {

      public void mouseClicked(MouseEvent e)
      {
		      try
		      {
			      eventList_mouseClicked(e);
		      }
		      catch ( Exception ex )
		      {
			      ex.printStackTrace();
		      }
	      }
    });
    eventDetails.setEditable(false);
    eventDetails.setEnabled(false);
    eventDetails.setBounds(new Rectangle(150, 33, 239, 136));
    this.add(rname, null);
    this.add(eventList, null);
    this.add(eventDetails, null);
    this.add(msgSelector, null);
    this.add(qname, null);
    this.add(conBtn, null);
    this.add(quitBtn, null);
    this.add(browseBtn, null);
    this.setVisible(true);
  }

  /**
   * Ends the whole JVM, not just this window.
   */
  void quitBtn_mouseClicked(MouseEvent e)
  {
    System.exit(0);
  }

  /**
   * Returns without any message if either field is empty or still holds its placeholder. The RNAME
   * placeholder ends in a space, and equals must match it exactly.
   */
  void conBtn_mouseClicked(MouseEvent e)
    throws Exception
  {
    if(qname.getText().equals("Enter Queue name") ||
       qname.getText().equals(""))return;
    if(rname.getText().equals("Enter RNAME ") ||
       rname.getText().equals(""))return;

    // Disabled before connecting, so a second click cannot open another connection. If connecting
    // throws, the partial connection is closed and it is enabled again.
    conBtn.setEnabled(false);
    try
    {
    // The factory is created from the RNAME text.
    qc = ((QueueConnectionFactory)new QueueConnectionFactoryImpl(rname.getText())).createQueueConnection();
    qc.setExceptionListener(new nJMSExceptionListener());
    qc.start();
    // The session is non-transacted with automatic acknowledgement.
    qs = qc.createQueueSession(false, javax.jms.QueueSession.AUTO_ACKNOWLEDGE);
    q = qs.createQueue(qname.getText());
    }
    catch (Exception ex)
    {
      // Only a connection that was actually created is closed. Errors while closing are swallowed
      // so that the original exception is the one rethrown.
      if (qc != null)
      {
        try { qc.close(); } catch (Exception ignore) { }
      }
      qc = null;
      qs = null;
      q = null;
      conBtn.setEnabled(true);
      // The mouse listener set up in jbInit catches this and prints the stack trace.
      throw ex;
    }
    browseBtn.setEnabled(true);
    eventList.setEnabled(true);
	  eventDetails.setEnabled(true);
  }

  void browseBtn_mouseClicked(MouseEvent e) 
    throws Exception
  {
	  // A fresh table and an emptied list on every Browse drop the results of the previous one.
	  h = new Hashtable();
	  eventList.removeAll();
    QueueBrowser qr = null;
    // The placeholder check ignores case. Either it or an empty field means the browser is created
    // without a selector.
    if(msgSelector.getText().equalsIgnoreCase("Optional Message Selector") ||
       msgSelector.getText().equals(""))
		  qr = qs.createBrowser(q);
    else
    qr = qs.createBrowser(q,msgSelector.getText());

    try
    {
    // A QueueBrowser only looks at the messages, so browsing leaves the queue unchanged.
    Enumeration enums = qr.getEnumeration();
    while(enums.hasMoreElements())
    {
      Message m =(Message)enums.nextElement();
      eventList.add(m.getJMSMessageID());
	    h.put(m.getJMSMessageID(),m);
    }
    }
    finally
    {
      // The finally block closes the browser even if enumerating or reading an ID throws.
      qr.close();
    }
  }
}
