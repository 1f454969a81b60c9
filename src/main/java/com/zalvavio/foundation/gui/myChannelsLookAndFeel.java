/*
 * Metal look and feel that reports its own name, ID and description, and when its class defaults
 * are set up, loads icons for tree folders and option-pane messages and places them in UIManager.
 */
package com.zalvavio.foundation.gui;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/** Metal look and feel with the my-Channels icons */
public class myChannelsLookAndFeel extends MetalLookAndFeel
{
  public String getName() { return "my-Channels"; }
  public String getID() { return "my-Channels"; }
  public String getDescription() { return "The my-Channels(tm) Look and Feel"; }

  public boolean isNativeLookAndFeel() { return false; }

  /**
   * Returning true lets UIManager.setLookAndFeel accept this look and feel on any platform.
   */
  public boolean isSupportedLookAndFeel() { return true; }

  protected void initClassDefaults(UIDefaults table) { 
    super.initClassDefaults(table);
    // UIManager.put sets developer defaults, which take precedence over the look and feel's own
    // table, so these icons replace Metal's.
    UIManager.put("Tree.closedIcon", fIconLoader.loadImageIcon("Folder.gif"));
    UIManager.put("Tree.openIcon", fIconLoader.loadImageIcon("Open.gif"));
    UIManager.put("OptionPane.errorIcon", fIconLoader.loadImageIcon("Stop.gif"));
    UIManager.put("OptionPane.questionIcon", fIconLoader.loadImageIcon("Help3.gif"));
    UIManager.put("OptionPane.warningIcon", fIconLoader.loadImageIcon("Caution.gif"));
    UIManager.put("OptionPane.informationIcon", fIconLoader.loadImageIcon("Inform.gif"));
  }
}
