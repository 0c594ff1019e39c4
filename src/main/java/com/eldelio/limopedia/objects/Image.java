/*
 * Holds one image's URL and size, read from a JSON object that keeps them under a nested original
 * object, and turns JSON arrays of such objects into lists.
 */
package com.eldelio.limopedia.objects;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Serializable
{
	public static final String IMAGE = "image";
	public static final String ORIGINAL = "original";
	public static final String URL = "url";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	private String url;
	private int width;
	private int height;
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Returns null when original is missing or JSON null, or on a JSONException. A missing url
	 * stays null and a missing width or height stays 0, so an original holding only url u gives
	 * url u with width and height 0.
	 */
	public static Image fromJSON(JSONObject imageJSON)
	{
		Image image = new Image();
		try
		{
			if(!imageJSON.isNull(ORIGINAL))
			{
				
				JSONObject original = imageJSON.getJSONObject(ORIGINAL);
				if(!original.isNull(URL))
				{
					image.setUrl(original.getString(URL));
				}
				if(!original.isNull(WIDTH))
				{
					image.setWidth(original.getInt(WIDTH)); 
				}
				if(!original.isNull(HEIGHT))
				{
					image.setHeight(original.getInt(HEIGHT));
				}
				
			}
			else
				image = null;
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	/**
	 * Entries that are not objects, or that have no original, are skipped, so the list may be
	 * shorter than the array.
	 */
	public static ArrayList<Image> getListOfImages(JSONArray images)
	{
		ArrayList<Image> imagesL = new ArrayList<Image>();
		
		for(int i=0;i<images.length();i++)
		{
			JSONObject imageJSON;
			try
			{
				imageJSON = images.getJSONObject(i);
				Image image = Image.fromJSON(imageJSON);
				if(image!=null)
				imagesL.add(image);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return imagesL;
	}

}
