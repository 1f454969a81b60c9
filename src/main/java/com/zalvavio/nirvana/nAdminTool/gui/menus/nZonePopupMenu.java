/*
 * Builds the right-click menu for a zone node with three items: modify members, create channel and
 * create queue. Each item is wired to its own listener, and every listener is given the main
 * frame. The items are enabled only when the static nDefaultManager.isViewOnly flag is false. That
 * flag is checked when the menu is built and again on every setContext call. setContext stores the
 * clicked node on the frame before showing the menu, so the frame is what links the menu to its
 * listeners.
 */
package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nZoneCreateChannel;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nZoneCreateQueue;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nZoneModify;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

/**
 * This class constitutes the Popup Menu for a zone node
 */
public class nZonePopupMenu extends nBasePopupMenu
{
    private final JMenuItem jZoneModifyMembers = new JMenuItem ("Modify Zone Members");
    private final JMenuItem jZoneCreateChannel   = new JMenuItem ("Create Channel");
    private final JMenuItem jZoneCreateQueue     = new JMenuItem ("Create Queue");
    private final nEnterpriseMainFrame myFrame;
    
    /**
     * Constructs a nZonePopupMenu
     * 
     * @param theFrame    the main application component of nirvana admin tool
     */
    public nZonePopupMenu(nEnterpriseMainFrame theFrame)
    {
        super();
        this.myFrame = theFrame;
        // In view-only mode all three items start greyed out, though their listeners are still
        // attached.
        boolean enabled = !nDefaultManager.isViewOnly;
        
        jZoneModifyMembers.addActionListener(new nZoneModify(theFrame));
        jZoneModifyMembers.setEnabled(enabled);
        
        jZoneCreateChannel.addActionListener(new nZoneCreateChannel(theFrame));
        jZoneCreateChannel.setEnabled(enabled);
        
        jZoneCreateQueue.addActionListener(new nZoneCreateQueue(theFrame));
        jZoneCreateQueue.setEnabled(enabled);
        
        add (jZoneModifyMembers);
        addSeparator();
        add (jZoneCreateChannel);
        add (jZoneCreateQueue);
    }
    
    /**
	 * Sets up the right click menu context for the provided node.
	 * 
	 * @see com.zalvavio.nirvana.nAdminTool.gui.menus.nBasePopupMenu#setContext(java.awt.event.MouseEvent, com.zalvavio.nirvana.nAdminAPI.nNode)
	 */
	public void setContext(MouseEvent e, nNode popupNode) 
	{
	    // The flag is read again on each popup, so the items follow its value at show time rather
	    // than the value it had when the menu was built.
	    boolean enabled = !nDefaultManager.isViewOnly;
        jZoneModifyMembers.setEnabled(enabled);   
        jZoneCreateChannel.setEnabled(enabled);
        jZoneCreateQueue.setEnabled(enabled);
        
		// The listeners were only given the frame, so the node must be stored there before any
		// item is chosen.
		this.myFrame.setPopupNode(popupNode);
		// The menu appears at the event's x and y, taken relative to the frame's namespace
		// component.
		show(this.myFrame.getNameSpace(), e.getX(), e.getY());
	}

}
