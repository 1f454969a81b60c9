package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * JLabel which displays a popup with content set in an HTML textarea. 
 *
 */
public class nLongTextPopupLabel extends JLabel
{
	
    private final String START_TAGS = "<html><body>";
    private final String START_TEXTAREA= "<textarea id=\"um_element\" name=\"um_element\" rows=\"5\" cols=\"100\" >";
    private final String END_TEXTAREA = "</textarea>";
    private final String END_TAGS = "</body></html>";
    
    
    /**
     * Create a mouse handler that shows the popup when this element is clicked.
     * @param text the text to show
     * @param title the title to display in the popup
     */
	public nLongTextPopupLabel(String text, String title) {
		super(text);
		// A click always shows the text given to the constructor, not any text set later.
		addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                  showLabel(text, title);
            }
        });
	}
	
	public void showLabel(String text, String title) {
        // The text is inserted between the tags as is, so any markup in it is read as HTML by the
        // label.
        String textToShow = START_TAGS+START_TEXTAREA+text+END_TEXTAREA+END_TAGS;
        
        // Deferred so the dialog opens after the click has been handled. A null parent centres it
        // on the screen.
        SwingUtilities.invokeLater( () -> JOptionPane.showMessageDialog(null, new JLabel(textToShow), title, JOptionPane.INFORMATION_MESSAGE )); 
	}
	

}
