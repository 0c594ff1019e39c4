/*
 * Turns server JSON into Pricing objects, each a price paired with a Vehicle built by
 * Vehicle.fromJSON. getListOfPricing walks the "pricings" array, unwraps each element's "pricing"
 * object and hands it to fromJSON, keeping only results that parsed and carry a vehicle.
 */
package com.eldelio.limopedia.objects;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pricing implements Serializable {
	private int price;
	private Vehicle vehicle;

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	public final static String PRICINGS = "pricings";
	public final static String PRICING = "pricing";
	public final static String PRICE = "price";
	public final static String VEHICLE = "vehicle";
	public final static String CITY = "city";
	public final static String AIRPORT = "airport";

	/**
	 * A key that is absent or JSON null is skipped, leaving price at 0 and vehicle null. A
	 * JSONException, such as a non-numeric price, yields null instead of a partly filled object.
	 */
	public static Pricing fromJSON(JSONObject pricingJSON) {
		Pricing pricing = new Pricing();
		try {
			if (!pricingJSON.isNull(PRICE))
				pricing.setPrice(pricingJSON.getInt(PRICE));
			if (!pricingJSON.isNull(VEHICLE))
				pricing.setVehicle(Vehicle.fromJSON(pricingJSON.getJSONObject(VEHICLE)));
		} catch (JSONException e) {
			pricing = null;
		}
		return pricing;
	}
	
	/**
	 * Returns null, not an empty list, when the "pricings" key is missing.
	 */
	public static ArrayList<Pricing> getListOfPricing(JSONObject pricingsObject) {
		ArrayList<Pricing> pricingsL = new ArrayList<Pricing>();
		JSONArray pricings = null;
		try {
			pricings = pricingsObject.getJSONArray(PRICINGS);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		for (int i = 0; i < pricings.length(); i++) {
			try {
				// An element without a "pricing" object throws here and is logged and skipped, so
				// one bad entry does not drop the rest of the list.
				JSONObject pricingJSON = pricings.getJSONObject(i).getJSONObject(PRICING);
				Pricing pricing = Pricing.fromJSON(pricingJSON);
				if (pricing != null && pricing.getVehicle() != null)
					pricingsL.add(pricing);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pricingsL;
	}
}
