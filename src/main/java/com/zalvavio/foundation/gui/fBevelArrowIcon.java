package com.zalvavio.foundation.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Icon for a bevel button (up or down arrow)
 */
public class fBevelArrowIcon implements Icon {

	private Color myFirstEdgeColour;
	private Color mySecondEdgeColour;
	private Color myFillColour;
	private int mySize;
	private int myDirection;

	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;

	private final static int myDefaultSize = 11;

	/**
	 * These colours are read once, when the class loads, so later look-and-feel changes are not
	 * picked up.
	 */
	private final static Color myControlLightHighLightColor = UIManager
			.getColor("controlLtHighlight");
	private final static Color myControlHighLightColor = UIManager
			.getColor("controlHighlight");
	private final static Color myControlDarkShadowColor = UIManager
			.getColor("controlDkShadow");
	private final static Color myControlShadowColor = UIManager
			.getColor("controlShadow");
	private final static Color myControlColor = UIManager.getColor("control");

	/**
	 * Constructor which defines if the bevel is raised and if the arrow is inverted
	 * @param direction - Up or down (as defined by the DIRECTION_? constants
	 * @param raised - True for a raised bevel effect
	 * @param inverted - True for an inverted icon
	 */
	public fBevelArrowIcon(int direction, boolean raised, boolean inverted) {
		// Raised icons draw the lighter edge first and sunken ones the darker. Inverted icons use
		// the stronger highlight and shadow pair with a shadow fill.
		if (raised) {
			if (!inverted) {
				init(myControlHighLightColor, myControlShadowColor,
						myControlColor, myDefaultSize, direction);
			} else {
				init(myControlLightHighLightColor, myControlDarkShadowColor,
						myControlShadowColor, myDefaultSize, direction);
			}
		} else {
			if (!inverted) {
				init(myControlShadowColor, myControlHighLightColor,
						myControlColor, myDefaultSize, direction);
			} else {
				init(myControlDarkShadowColor, myControlLightHighLightColor,
						myControlShadowColor, myDefaultSize, direction);
			}
		}
	}

	/**
	 * Constructor
	 * @param edge1 - First edge colour
	 * @param edge2 - Second edge colour
	 * @param fill - Fill colour
	 * @param size - Size of the icon
	 * @param direction - Direction of the arrow
	 */
	public fBevelArrowIcon(Color edge1, Color edge2, Color fill, int size,
			int direction) {
		init(edge1, edge2, fill, size, direction);
	}

	/**
	 * Paints the icon
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Direction values other than UP and DOWN paint nothing.
		switch (myDirection) {
		case DIRECTION_UP:
			renderUpArrow(g, x, y);
			break;

		case DIRECTION_DOWN:
			renderDownArrow(g, x, y);
			break;
		}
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
	 * Initializes the icon
	 * @param edge1
	 * @param edge2
	 * @param fill
	 * @param size
	 * @param direction
	 */
	private void init(Color edge1, Color edge2, Color fill, int size,
			int direction) {
		myFillColour = fill;
		mySize = size;
		myDirection = direction;
		myFirstEdgeColour = edge1;
		mySecondEdgeColour = edge2;
	}

	/**
	 * Renders an up arrow
	 * @param g Graphics object
	 * @param x X coord
	 * @param y Y coord
	 */
	private void renderUpArrow(Graphics g, int x, int y) {
		// Draw the top
		g.setColor(myFirstEdgeColour);
		// For size 11 at (0,0) the apex is the pixel at x=5. The loop then draws bands at yPos 1,
		// 3, 5 and 7, stopping once yPos+3 reaches 11.
		int posCheck = x + (mySize / 2);
		g.drawLine(posCheck, y, posCheck, y);
		posCheck = posCheck - 1;
		int yPos = y + 1;
		int xInc = 0;

		// Each band is two rows tall: left edge in the first colour, fill between, right edge in
		// the second colour. Every band starts one pixel further left and is 2 pixels wider.
		while ((y + mySize) > (yPos + 3)) {
			g.setColor(myFirstEdgeColour);
			g.drawLine(posCheck, yPos, (posCheck + 1), yPos);
			g.drawLine(posCheck, (yPos + 1), (posCheck + 1), (yPos + 1));

			if (xInc > 0) {
				g.setColor(myFillColour);
				g.drawLine((posCheck + 2), yPos, (posCheck + 1 + xInc), yPos);
				g.drawLine((posCheck + 2), (yPos + 1), (posCheck + 1 + xInc),
						(yPos + 1));
			}

			g.setColor(mySecondEdgeColour);
			g.drawLine(posCheck + xInc + 2, yPos, posCheck + xInc + 3, yPos);
			g.drawLine(posCheck + xInc + 2, yPos + 1, posCheck + xInc + 3,
					yPos + 1);
			posCheck = posCheck - 1;
			yPos = yPos + 2;
			xInc = xInc + 2;
		}

		// The base takes the last three rows, from y+size-3 to y+size-1.
		g.setColor(myFirstEdgeColour);
		g.drawLine(x, (y + mySize - 3), (x + 1), (y + mySize - 3));

		g.setColor(mySecondEdgeColour);
		g.drawLine((x + 2), (y + mySize - 2), (x + mySize - 1), (y + mySize - 2));
		g.drawLine(x, (y + mySize - 1), (x + mySize), (y + mySize - 1));
	}

	/**
	 * Renders a down arrow
	 * @param g Graphics
	 * @param x X coord
	 * @param y Y coord
	 */
	private void renderDownArrow(Graphics g, int x, int y) {
		// Draw the top
		g.setColor(myFirstEdgeColour);
		g.drawLine(x, y, (x + mySize - 1), y);
		g.drawLine(x, (y + 1), (x + mySize - 3), (y + 1));

		g.setColor(mySecondEdgeColour);
		g.drawLine((x + mySize - 2), (y + 1), (x + mySize - 1), (y + 1));

		int posCheck = x + 1;
		int yPos = y + 2;
		// For size 11, xInc runs 5, 3, 1, -1 over bands at yPos 2, 4, 6 and 8, while the left edge
		// moves one pixel right per band.
		int xInc = mySize - 6;

		while ((y + mySize) > (yPos + 1)) {
			g.setColor(myFirstEdgeColour);
			g.drawLine(posCheck, yPos, (posCheck + 1), yPos);
			g.drawLine(posCheck, (yPos + 1), (posCheck + 1), (yPos + 1));

			// Once xInc reaches -1 there is no fill, and the two edges overlap by a pixel just
			// above the tip.
			if (xInc > 0) {
				g.setColor(myFillColour);
				g.drawLine((posCheck + 2), yPos, (posCheck + 1 + xInc), yPos);
				g.drawLine((posCheck + 2), (yPos + 1), (posCheck + 1 + xInc),
						(yPos + 1));
			}

			g.setColor(mySecondEdgeColour);
			g.drawLine((posCheck + xInc + 2), yPos, (posCheck + xInc + 3), yPos);
			g.drawLine((posCheck + xInc + 2), (yPos + 1), (posCheck + xInc + 3),
					(yPos + 1));
			posCheck = posCheck + 1;
			yPos = yPos + 2;
			xInc = xInc - 2;
		}

		g.setColor(myFirstEdgeColour);
		// The tip is a single pixel in the last row, centred at x+size/2.
		g.drawLine(x + (mySize / 2), y + mySize - 1, x + (mySize / 2), y
				+ mySize - 1);
	}
}
