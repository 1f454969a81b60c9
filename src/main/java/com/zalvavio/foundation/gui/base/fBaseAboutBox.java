package com.zalvavio.foundation.gui.base;

import com.zalvavio.foundation.base.fCopywrite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Standard "About" dialog
 */
public class fBaseAboutBox extends JDialog
{
  
	ImageIcon myImage = null;
    String myName="Application Name";
    String myCopy="  Copyright (c) Software AG Limited. All rights reserved";
    String myIcon=fCopywrite.fCorporateLogo;
    String myVersion="";
    boolean isInit=false;

    BoxLayout boxLayout21;
    JLabel JLCopy=new JLabel();
    static Object tmp = new Object();

    /**
     * Default Contructor, modal dialog
     * @param frame - Parent Frame
     */
    public fBaseAboutBox(JFrame frame) {
        this(frame, true);
    }
    /**
     * Contructor, modal/ non modal dialog
     * @param frame - Parent frame
     * @param modal - true/false for model
     */
    public fBaseAboutBox(JFrame frame, boolean modal) {
        super(frame, modal);
        setResizable(false);
    }
    /**
     * Set whether the AboutBox should be visible
     * @param vis - flag
     */
    public void setVisible(boolean vis)
    {
    	// Initialisation happens on the first call even when vis is false. A failing jbInit is
    	// only printed, and the dialog is still shown or hidden.
    	if (isInit==false)
    	{
    		isInit=true;
            //initialise any components
            try {
                jbInit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
    	}
		
		super.setVisible(vis);
    }
    /**
     * Get the image for the "About" box
     * @return ImageIcon - the icon of the "About" box
     */
    public ImageIcon getIcon()
    {
    	return myImage;
    }
    /**
     * Set the image for the "About" box
     * @param image - the icon for the "About" box  
     */
    public void setIcon(ImageIcon image)
    {
    	myImage=image;
    }

    /**
     * Set the name of the icon file to use
     * @param iconStr - the name of the resource for the icon of the "About" box  
     */
    public void setIconString(String iconStr)
    {
    	myIcon=iconStr;
    }

    /**
     * Set the copy string to use
     * @param copy - the copyright notice of the "About" box  
     */
    public void setCopyright(String copy)
    {
    	myCopy=copy;
    }
    /**
     * Get the copy string to use
     * @return String
     */
    public String getCopyright()
    {
    	return myCopy;
    }

   
    /**
     * Set the App name, with version "1.0"
     * @param name
     */
    public void setAppName( String name ) {
    	setAppName( name, "1.0");
    }

    /**
     * Set the App name and version
     * @param name
     * @param version
     */
    public void setAppName( String name, String version ) {
        myName=name;
        // The name must not be null, since it is trimmed. Only the title uses the trimmed form;
        // myName keeps the value as given.
        setTitle("About " + myName.trim());
        this.myVersion=version;
    }
    /**
     * Get the App name
     * @return the application name
     */
    public String getAppName()
    {
    	return myName;
    }

    /**
     * Initalise BoxLayout boxLayout21 and add the logo, name, copyright and version labels 
     */
    public void jbInit() throws Exception 
    {
        // The cast relies on the content pane being the default JPanel. Any other container type
        // set as content pane makes this throw.
        JPanel ContentPane=(JPanel)this.getContentPane();
        // do we want to override the <copyright> value ?
        JLCopy=new JLabel(myCopy);
        JLCopy.setFont(new Font("Sans-Serif",Font.BOLD,10));
        JLCopy.setBackground(Color.black);
        JLCopy.setForeground(Color.white);
        
        
        // do we want to set the name of the application ?
        JLabel JLAppName=new JLabel(myName,JLabel.CENTER);
        JLAppName.setFont(new Font("Sans-Serif",Font.BOLD,14));
        JLAppName.setBackground(Color.black);
        JLAppName.setForeground(Color.white);

        // An image given through setIcon takes precedence. Otherwise the resource named by myIcon
        // is loaded, and the logo label stays empty if it is not found.
        if (myImage==null)
        {
        	// Load the icon
        	myImage=fBaseApplicationFrame.loadIcon(myIcon);
        }
        
        JLabel JLLogo=new JLabel(myImage);

        if (myImage!=null)
        {
            JLLogo.setSize(myImage.getIconWidth(), myImage.getIconHeight());
        }
        
        Dimension labelSize=JLLogo.getSize();
        // Without an icon the label is 0x0, so a width of 250 is assumed. Padding then adds 55 to
        // the width and 80 to the height: no icon gives 305x80, and a 200x100 icon gives 255x180.
        if (labelSize.width==0)
        {
            labelSize.width=250;
        }
        labelSize.height+=80;
        labelSize.width+=55;
        
        JPanel jpT = new JPanel(new BorderLayout());
        String str = "Version : " + myVersion;
        JLabel jlT = new JLabel(str);
        jpT.add(jlT,"Center");
        boxLayout21 = new BoxLayout( ContentPane, BoxLayout.Y_AXIS );
        ContentPane.setLayout(boxLayout21);
        ContentPane.setBackground(Color.black);
        ContentPane.add(JLLogo,null);
        ContentPane.add(JLAppName,null);
        ContentPane.add(JLCopy,null);
        ContentPane.add(jpT,null);
        
        // labelSize2 is the same object as labelSize, so the clamping below changes both.
        Dimension labelSize2=labelSize;
        //Use the helper class to get the screen's size
        Dimension dimension2 = Toolkit.getDefaultToolkit().getScreenSize();
        // Keeps the size within the screen, leaving 30 pixels of height spare.
        if (labelSize2.height>dimension2.height)
        {
            labelSize2.height=dimension2.height-30;
        }

        if (labelSize2.width>dimension2.width)
        {
            labelSize2.width=dimension2.width;
        }
        pack();
    
        // Centres using the clamped label size, not the size pack() gave the dialog.
        this.setLocation((dimension2.width-labelSize2.width)/2,(dimension2.height-labelSize2.height)/2);
    }

}
