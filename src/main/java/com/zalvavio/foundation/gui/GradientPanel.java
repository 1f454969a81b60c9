/*
 * Paints its whole area with a vertical gradient from a top colour at the top edge to a bottom
 * colour at the panel height. reColour replaces both colours and repaints.
 */
package com.zalvavio.foundation.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {

	  /**
	   * Both colours are static, so every constructor or reColour call changes the colours that
	   * all GradientPanel instances paint with.
	   */
	  public static Color topColour;
	  public static  Color bottomColour;
	  
	  public GradientPanel(boolean isDoubleBuffered) {
	    super(isDoubleBuffered);
	    topColour = SystemColor.control;
	    bottomColour = SystemColor.white;
	  }

	  public GradientPanel() {
	    this(SystemColor.control, SystemColor.white);
	  }

	  public GradientPanel(Color top, Color bottom) {
	    topColour = top;
	    bottomColour = bottom;
	  }

	  @Override
	protected void paintComponent(Graphics g) {
	    Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
	    Graphics2D g2d = (Graphics2D)g;
	    // The gradient runs from y=0 to the height at x=0, so the colour changes only with height.
	    g2d.setPaint(new GradientPaint(0.0f, 0.0f, topColour,
	                                   0.0f, r.height, bottomColour, true));
	    g2d.fill(r);
	  }

	public void reColour(Color top, Color bottom) {
		topColour = top;
		bottomColour = bottom;
		repaint();
	}

}
