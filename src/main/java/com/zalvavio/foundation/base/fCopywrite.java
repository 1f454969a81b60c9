package com.zalvavio.foundation.base;

public class fCopywrite {

	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.16 $";
	public static final String fCopywrite = "  Copyright \ufffd Northwind Ltd. All rights reserved";
	public static final String fCopywrite1 = "Copyright \ufffd Bluefield Ltd.";
	public static final String fCopywrite2 = "All rights reserved";
	/**
	 * Not final because the static block below may replace it; each path constant is built from
	 * whatever value this holds when that constant initialises.
	 */
	private static  String imagesPath="com/zalvavio/foundation/images/";
	static{
		// Static initialisers run in textual order, so this check must stay above the path
		// constants. A UM_BRAND of wM in any letter case, such as wm, makes fCorporateLogo resolve
		// to com/zalvavio/foundation/images/wm/logo.png. Any other value, or no property at all,
		// keeps the default folder.
		if(System.getProperty("UM_BRAND","terracotta").equalsIgnoreCase("wM")){
		    imagesPath="com/zalvavio/foundation/images/wm/";
		}
	}
	public static final String fCorporateLogo = imagesPath + "logo.png";
	public static final String fCorporateSimpleLogo = imagesPath + "icon16.png";
	public static final String fCorporateWindowIconSmall = imagesPath + "icon16.png";
	public static final String fCorporateWindowIconMedium = imagesPath + "icon20.png";
	public static final String fCorporateWindowIcon = imagesPath + "icon32.png";
	public static final String fCorporateImage = imagesPath + "technologiesworking.jpg";

	public static final String fCorporateWindowIcon16= imagesPath + "icon16.png";
	public static final String fCorporateWindowIcon20= imagesPath + "icon20.png";
	public static final String fCorporateWindowIcon24= imagesPath + "icon24.png";
	public static final String fCorporateWindowIcon32= imagesPath + "icon32.png";
	public static final String fCorporateWindowIcon48= imagesPath + "icon48.png";
	public static final String fCorporateWindowIcon64= imagesPath + "icon64.png";
	public static final String fCorporateWindowIcon128= imagesPath + "icon128.png";
	public static final String fCorporateWindowIcon256= imagesPath + "icon256.png";
	public static final String fCorporateWindowIcon512= imagesPath + "icon512.png";

	public static final String fCorporateIconOSX = imagesPath + "icon.icns"; //OSX icons
	public static final String fCorporateLogoViewier = imagesPath + "vlogo.png";
}
