package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;

/**
 * Base class for all the node's panels 
 */

public class nBaseAdminPanel extends GradientPanel implements Observer
{

	/**
	 * This is computed once at class load, and any os.name containing "win" in any case counts.
	 */
	private static final boolean isWindows = fSystemConfiguration.getProperty("os.name").toLowerCase().contains("win");

	protected nBaseAdminPanel(){
		super(true);
	}

	/**
	 * The Actual icon used on the tab.
	 * @return The icon to use.
	 */
	protected ImageIcon getTabIcon()
	{
		return fIconLoader.loadImageIcon("About.gif");
	}
	
	public void register(nNode node)
	{
	}
	 
	public void deregister()
	{
	}

	/**
	 * Subclasses override this, because the returned text becomes the tab title.
	 */
	public String getName()
	{
		// Must give the panel a name that will be used on the tab
		return "must set";
	}

	/**
	 * This does nothing unless a subclass registers itself as an observer.
	 */
	public void update(Observable o, Object arg)
	{
		// Must call addObserver on Objects passed into register 
		// otherwise this will not work.
	}
	
	/**
	 * Returns a {@link JideTabbedPane} instance with the appropriate tab shape based on operating system. 
	 */
	public static JideTabbedPane getTabbedPane()
	{
		JideTabbedPane tabbedPane = new JideTabbedPane();
		
		if(isWindows)
		{
			// Other systems keep the pane's default tab shape.
			tabbedPane.setTabShape(10);
		}
		
		return tabbedPane;
	}
}
