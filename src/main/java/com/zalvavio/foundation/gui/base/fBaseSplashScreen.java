package com.zalvavio.foundation.gui.base;

import com.zalvavio.foundation.base.fCopywrite;
import com.zalvavio.foundation.vm.VMHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Standard splash screen window, shown for a given time on its own thread.
 */
public class fBaseSplashScreen extends JWindow implements Runnable
{
    ImageIcon myImage=null;
    String myName="Application Name";
    String myCopy="  Copyright (c) Software AG Limited. All rights reserved";
    String myIcon=fCopywrite.fCorporateLogo;
    boolean isInit=false;

    BoxLayout boxLayout21;
    private long myDelay;
    JLabel JLCopy=new JLabel();

    private boolean myDisplayAppNameFlag=false;
    
    /**
     * Default constructor
     */
    public fBaseSplashScreen()
    {
    }

    /**
     * Display the Splash screen for the specified time period.
     * In milleseconds.
     * @param delay - the time to display the splash screen for (in milleseconds)
     */
    public void doDisplay(long delay)
    {
        // myDelay is set before start(), so the new thread sees it. This method returns at once
        // and does not hold the calling thread.
        Thread T=VMHelper.allocateThread(this);
        T.setName("Splash");
        myDelay=delay;
        T.start();
    }

    /**
     * Set whether the application name should be displayed
     * @param displayName - true/false to display this as a component
     */
    public void setDisplayApplicationName(boolean displayName)
    {
    	myDisplayAppNameFlag=displayName;
    }

    /**
     * Does this splash screen display identifying information about the running application.
     * @return true if the Application Name will be displayed, false otherwise
     */
    public boolean isDisplayApplicationName()
    {
    	return(myDisplayAppNameFlag);
    }

    /**
     * Used to start the thread that holds up operation while the 
     * Splash screen is displayed.
     */
    public void run()
    {
        // The window is hidden after the delay even if showing or sleeping fails. A negative delay
        // makes sleep throw, so the window is hidden straight away, and an interrupt is swallowed
        // the same way.
        try
        {
            setVisible(true);
            Thread.sleep(myDelay);
        }
        catch(Throwable T)
        {
        }
        
        setVisible(false);
    }
    
    /**
     * Set whether the splash screen should be visible
     * @param vis - flag
     */
    public void setVisible(boolean vis)
    {
    	// Initialisation happens on the first call even when vis is false, so the name, icon and
    	// display flag must be set before then. A failing jbInit is only printed.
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
     * Get the image for the splash screen
     * @return ImageIcon
     */
    public ImageIcon getIcon()
    {
    	return myImage;
    }
    /**
     * Set the image for the splash screen
     * @param image ImageIcon
     */
    public void setIcon(ImageIcon image)
    {
    	myImage=image;
    }

    /**
     * Set the name of the icon file to use
     * @param iconStr String
     */
    public void setIconString(String iconStr)
    {
    	myIcon=iconStr;
    }

    /**
     * Set the copy string to use
     * @param copy String
     */
    public void setCopyright(String copy)
    {
    	myCopy=copy;
    	// jbInit builds a new JLCopy from myCopy, so text set on this label before initialisation
    	// is not carried over.
    	JLCopy.setText(myCopy);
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
     * Set the App name
     * @param str String
     */
    public void setAppName(String str)
    {
    	myName=str;
    }
    /**
     * Get the App name
     * @return String
     */
    public String getAppName()
    {
    	return myName;
    }

    /**
     * Initialise BoxLayout boxLayout21 and add the labels 
     */
    public void jbInit() throws Exception 
    {
        JPanel ContentPane=(JPanel)this.getContentPane();
        
        // do we want to override the <copyright> value ?
        JLCopy=new JLabel(myCopy,JLabel.CENTER);
        JLCopy.setFont(new Font("Sans-Serif",Font.BOLD,10));
        JLCopy.setBackground(Color.black);
        JLCopy.setForeground(Color.white);
        
        ContentPane.setBackground(Color.black);

        // do we want to set the name of the application ?
        JLabel JLAppName=new JLabel(myName,JLabel.CENTER);
        JLAppName.setFont(new Font("Sans-Serif",Font.BOLD,14));
        JLAppName.setBackground(Color.black);
        JLAppName.setForeground(Color.white);

        
        if (myImage==null)
        {
            // Load the icon
            myImage=fBaseApplicationFrame.loadIcon(myIcon);
         }
      
         JLabel JLLogo=new JLabel(myImage,JLabel.CENTER);

         if (myImage!=null)
         {
             JLLogo.setSize(myImage.getIconWidth(), myImage.getIconHeight());
         }
         
         Dimension labelSize=JLLogo.getSize();
         if (labelSize.width==0)
         {
            // Without an icon a width of 350 is assumed. The app-name flag adds 45 to each side:
            // no icon with the flag gives 395x45, and without it 350x0.
            labelSize.width=350;
         }
         if (myDisplayAppNameFlag)
         {
	         labelSize.height+=45;
	         labelSize.width+=45;
         }
         boxLayout21 = new BoxLayout( ContentPane, BoxLayout.Y_AXIS );
         ContentPane.setLayout(boxLayout21);
         // BoxLayout on Y_AXIS stacks in add order, so the name sits above the logo.
         if (myDisplayAppNameFlag)
         {
              ContentPane.add(JLAppName,null);
         }    
         ContentPane.add(JLLogo,null);
         ContentPane.add(JLCopy,null);
    
         // labelSize2 is the same object as labelSize, so the clamping below changes both.
         Dimension labelSize2=labelSize;
         //Use the helper class to get the screen's size
         Dimension dimension2 = Toolkit.getDefaultToolkit().getScreenSize();
         if (labelSize2.height>dimension2.height)
         {
            labelSize2.height=dimension2.height-30;
         }

         if (labelSize2.width>dimension2.width)
         {
            labelSize2.width=dimension2.width;
         }
         pack();
     
         // Centres using the clamped label size, not the size pack() gave the window.
         this.setLocation((dimension2.width-labelSize2.width)/2,(dimension2.height-labelSize2.height)/2);
   }
}
