/*
 * Supplies a Metal look-and-feel theme with fixed colours, overriding the theme name and the three
 * primary colours that DefaultMetalTheme draws from.
 */
package com.zalvavio.foundation.gui;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class myChannelsTheme extends DefaultMetalTheme
{
    /**
     * Each colour is built once per theme instance, and every call to its getter returns that same
     * object.
     */
    private final ColorUIResource primary1 = new ColorUIResource(0, 0, 128);
    private final ColorUIResource primary2 = new ColorUIResource(102, 102, 153);
    private final ColorUIResource primary3 = new ColorUIResource(166, 166, 199);

    private final ColorUIResource secondary1 = new ColorUIResource(255, 255, 255);
    private final ColorUIResource secondary2 = new ColorUIResource(102, 102, 153);
    private final ColorUIResource secondary3 = new ColorUIResource(255, 255, 255);

    public String getName()
    {
        return "my-Channels";
    }

    protected ColorUIResource getPrimary1()
    {
        return primary1;
    }

    protected ColorUIResource getPrimary2()
    {
        return primary2;
    }

    protected ColorUIResource getPrimary3()
    {
        return primary3;
    }
}
