/*
 * Holds a rendered chart image with its image-map name and HTML, and builds the HTML snippet that
 * points at the image.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

public class nGraphInstance
{
	private byte[] chartImage;
	private String mapName;
	private String mapInfo;
	
	protected nGraphInstance(byte[] image, String name, String map)
	{
		chartImage = image;
		mapInfo = map;
		mapName = name;
	}
	
	public byte[] getImage()
	{
		return(chartImage);
	}
	
	public String getMapInfo()
	{
		return(mapInfo);
	}
	
	// Returns the HTML image tag followed by the image map
	public String getPage(String imageId, int imageWidth, int imageHeight, String context)
	{
		// Strip "\\" or "/"
		if (context.startsWith("\\") || context.startsWith("/"))
		{
			context = context.substring(1);
		}
		
		if (context.endsWith("\\") || context.endsWith("/"))
		{
			context = context.substring(0, context.length()-1);
		}
		
		// For example, context "/app/" becomes "app", giving src "/app/nvgProd?ImageID=..."; only
		// one character is stripped at each end.
		String page = "<img SRC=\"/"+context+"/nvgProd?ImageID="+imageId+"\" ALIGN=\"middle\" ISMAP usemap=\"#"+mapName+"\" WIDTH=\""+imageWidth+"\" HEIGHT=\""+imageHeight+"\"></a>\n";
        // The map HTML follows the img tag so that usemap="#" plus mapName can find it.
        page += mapInfo;
		return(page);
	}
}
