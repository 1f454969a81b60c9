package com.zalvavio.foundation.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * This class is used to create an empty Icon. This allows a table cell that would normally contain a button to have an Icon with the same dimensions as the button whilst not actually displaying a button.
 */
public class fBlankIcon implements Icon {
	private Color myFillColour;
	private int mySize;
	private final static int myDefaultSize = 11;

	public fBlankIcon() {
		// With a null fill colour nothing is painted; the icon only takes up 11x11 pixels.
		this(null, myDefaultSize);
	}

	public fBlankIcon(Color fill, int size) {
		mySize = size;
		myFillColour = fill;
	}

	/**
	* @return the width of the icon
	*/
	public int getIconWidth() {
		return mySize;
	}

	/**
	 * @return the height of the icon
	 */
	public int getIconHeight() {
		return mySize;
	}

	/**
	 * Paints the icon
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (myFillColour != null) {
			g.setColor(myFillColour);
			// Using size-1 makes the outline cover exactly size pixels; for 11 that is x to x+10.
			g.drawRect(x, y, mySize - 1, mySize - 1);
		}
	}
}
