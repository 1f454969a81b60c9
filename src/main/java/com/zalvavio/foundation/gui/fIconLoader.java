/*
 * Loads icons from size-specific resource folders through fBaseApplicationFrame.loadIcon and
 * caches each one in a static table shared by all callers. Each size method adds its folder prefix
 * and delegates to loadImage, and a null name returns null. The class also holds two static border
 * colours that can be read and replaced.
 */
package com.zalvavio.foundation.gui;

import com.zalvavio.foundation.gui.base.fBaseApplicationFrame;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Loads icons of various sizes.
 * Caches the ones already loaded.
 */
public class fIconLoader {
	/**
	 * One cache for all sizes, keyed by resource path, so each size of a name is cached
	 * separately.
	 */
	private static Hashtable myImageCache = new Hashtable();

    /**
     * These are global defaults, so a setter call changes the colour every later getter call
     * returns.
     */
    private static Color sMyBorderhighlightColor = Color.white;
    private static Color sMyBorderShadowColor = new Color(148, 145, 140);

	public static ImageIcon loadSmallImageIcon(String fileName) {
		if (fileName == null)
		{
			return null;
		}
		// For example, "a.gif" becomes the key org/javalobby/icons/16x16/a.gif.
		return loadImage("org/javalobby/icons/16x16/" + fileName);
	}

	public static ImageIcon loadImageIcon(String fileName) {
		if (fileName == null)
		{
			return null;
		}
		return loadImage("org/javalobby/icons/20x20/" + fileName);
	}
	
	public static ImageIcon loadPngImageIcon(String fileName) {
		if (fileName == null)
		{
			return null;
		}
		return loadImage("org/javalobby/icons/20x20png/" + fileName);
	}

	public static ImageIcon loadLargeImageIcon(String fileName) {
		if (fileName == null)
		{
			return null;
		}
		return loadImage("org/javalobby/icons/32x32/" + fileName);
	}

	public static ImageIcon loadImage(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Hashtable throws on a null key, which the check above prevents. The raw table needs this
		// cast.
		ImageIcon icon = (ImageIcon) myImageCache.get(fileName);
		
		if (icon == null) {
			icon = fBaseApplicationFrame.loadIcon(fileName);
			
			// Failed loads are not cached, so a missing icon is looked up again on every call.
			if (icon != null) {
				myImageCache.put(fileName, icon);
			}
		}
		return icon;
	}

    public static Color getBorderHighlightColor() {
        return sMyBorderhighlightColor;
    }
    
    public static void setBorderHighlightColor(Color highlightColor) {
        sMyBorderhighlightColor = highlightColor;
    }
    
    public static void setBorderShadowColor(Color shadowColor) {
        sMyBorderShadowColor = shadowColor;
    }
    
    public static Color getBorderShadowColor() {
        return sMyBorderShadowColor;
    }
}
