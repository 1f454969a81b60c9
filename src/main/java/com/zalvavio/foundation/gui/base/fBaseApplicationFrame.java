package com.zalvavio.foundation.gui.base;

import com.zalvavio.foundation.base.fCopywrite;

import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Implementation of JFrame, used to set the default icon for
 * each window. 
 */
public class fBaseApplicationFrame extends JFrame
{
	
   /**
    * No arg constructor 
    */
   public fBaseApplicationFrame() 
   {
	   super();
	   setIcon();
   }
   
   /**
    * Called from both constructors once the frame exists. Each size from 16 to 512 that loads is
    * added, smallest first. Missing resources are skipped, so the list may be empty.
    */
   protected void setIcon()
   {
       ImageIcon icon16 = loadIcon(fCopywrite.fCorporateWindowIcon16);
       ArrayList<Image> iconsList = new ArrayList<Image>();

       if(icon16 != null)
    	   iconsList.add(icon16.getImage());
       
       ImageIcon icon20 = loadIcon(fCopywrite.fCorporateWindowIcon20);
       if(icon20 != null)
    	   iconsList.add(icon20.getImage());
       
       ImageIcon icon24 = loadIcon(fCopywrite.fCorporateWindowIcon24);
       if(icon24 != null)
    	   iconsList.add(icon24.getImage());

       ImageIcon icon32 = loadIcon(fCopywrite.fCorporateWindowIcon32);
       if(icon32 != null)
    	   iconsList.add(icon32.getImage());
       
       ImageIcon icon48 = loadIcon(fCopywrite.fCorporateWindowIcon48);
       if(icon48 != null)
    	   iconsList.add(icon48.getImage());
       
       ImageIcon icon64 = loadIcon(fCopywrite.fCorporateWindowIcon64);
       if(icon64 != null)
    	   iconsList.add(icon64.getImage());
       
       ImageIcon icon128 = loadIcon(fCopywrite.fCorporateWindowIcon128);
       if(icon128 != null)
    	   iconsList.add(icon128.getImage());
       
       ImageIcon icon256 = loadIcon(fCopywrite.fCorporateWindowIcon256);
       if(icon256 != null)
    	   iconsList.add(icon256.getImage());
       
       ImageIcon icon512 = loadIcon(fCopywrite.fCorporateWindowIcon512);
       if(icon512 != null)
    	   iconsList.add(icon512.getImage());

       setIconImages(iconsList);
   }
   
   /**
    * Constructor, set the title of the frame 
    * @param title - the title of the frame
    */
   public fBaseApplicationFrame(String title) 
   {
   	super(title);
   	setIcon();
   }
   
   /**
    * Load a named resource by it's fully qualified name
    * @param resName - the name of the icon resource
    * @return the icon, or null if the resource was not found
    */
   static public ImageIcon loadIcon(String resName)
   {
   	ImageIcon img=null;
   	URL urlFile=null;

   	// first try the system classloader
   	urlFile=ClassLoader.getSystemResource(resName);
   	if (urlFile!=null)
       {
       	// have we found the resource ?
       	img=new ImageIcon(urlFile,"");
       }
       else
       {
       	// try the classes classloader
           ClassLoader cl=fBaseApplicationFrame.class.getClassLoader();
           // getClassLoader returns null for classes from the bootstrap loader, and the method
           // then returns null.
           if (cl!=null)
           {
           	urlFile=cl.getResource(resName);
           	if (urlFile!=null)
               {
   	        	img=new ImageIcon(urlFile);
               }
           }
       }
       return img;
   }
   
   
}
