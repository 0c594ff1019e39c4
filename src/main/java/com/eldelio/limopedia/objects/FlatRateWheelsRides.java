/*
 * Immutable holder of a name, zip code text and rate, all kept as the strings passed to the
 * constructor.
 */
package com.eldelio.limopedia.objects;

public class FlatRateWheelsRides
{
	private String name;
	private String zipcodes;
	private String rate;

	public FlatRateWheelsRides(String name, String zipcodes, String rate)
	{
		this.name = name;
		this.zipcodes = zipcodes;
		this.rate = rate;
	}

	public String getName()
	{
		return name;
	}

	public String getZipcodes()
	{
		return zipcodes;
	}

	public String getRate()
	{
		return rate;
	}
}
