/*
 * Holds two property key names, each paired with a default value; MaxOpenResources defaults to 10.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

public class GUISystemProperties
{

    public static final String MAX_OPEN_RESOURCES = "MaxOpenResources";

    public static final int DEFAULT_MAX_OPEN_RESOURCES = 10;

    public static final String EM_PROFILE = "ENTMGRPROFILE";

    public static final String DEFAULT_EM_PROFILE = "";
}
