/*
 * Builds Vehicle objects from server JSON. fromJSON copies id, kind, description, passenger count,
 * rate and a nested image into a fresh instance, and getListOfVehicles applies it to each entry of
 * a "vehicles" array. Both methods log parse errors with printStackTrace rather than throwing, and
 * report failure through null results.
 */
package com.eldelio.limopedia.objects;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle implements Serializable{
	private int id;
	private String kind;
	private int numPassengers;
	private int rate;
	private String description;
	/**
	 * Package-private, unlike the other fields; filled from the nested "image" object by
	 * Image.fromJSON.
	 */
	Image image;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	public int getNumPassengers() {
		return numPassengers;
	}
	public void setNumPassengers(int numPassengers) {
		this.numPassengers = numPassengers;
	}
	public int getRate() {
		return rate;
	}
	public void setRate(int rate) {
		this.rate = rate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Image getImage() {
		return image;
	}
	public void setImage(Image image) {
		this.image = image;
	}
	/**
	 * Key names in the server's JSON: fromJSON reads ID through IMAGE, and getListOfVehicles reads
	 * VEHICLES and VEHICLE.
	 */
	public final static String VEHICLES = "vehicles";
	public final static String VEHICLE = "vehicle";
	public final static String RETURN_VEHICLE = "return_vehicle";
	public final static String START_VEHICLE = "start_vehicle";
	public final static String ID = "id";
	public final static String KIND = "kind";
	public final static String NUM_PASSENGERS = "num_passengers";
	public final static String RATE = "rate";
	public final static String DESCRIPTION = "description";
	public final static String IMAGE = "image";
	
	/**
	 * isNull is true both for a missing key and for an explicit JSON null, so either leaves that
	 * field at its default (0 for ints, null otherwise). Any type mismatch, e.g. "rate":"abc",
	 * throws, and the whole result becomes null.
	 */
	public static Vehicle fromJSON(JSONObject vehicleJSON) {
		Vehicle vehicle = new Vehicle();
		try {
			if (!vehicleJSON.isNull(ID))
				vehicle.setId(vehicleJSON.getInt(ID));
			if (!vehicleJSON.isNull(KIND))
				vehicle.setKind(vehicleJSON.getString(KIND));
			if (!vehicleJSON.isNull(DESCRIPTION))
				vehicle.setDescription(vehicleJSON.getString(DESCRIPTION));
			if (!vehicleJSON.isNull(NUM_PASSENGERS))
				vehicle.setNumPassengers(vehicleJSON.getInt(NUM_PASSENGERS));
			if (!vehicleJSON.isNull(RATE))
				vehicle.setRate(vehicleJSON.getInt(RATE));
			if (!vehicleJSON.isNull(IMAGE))
				vehicle.setImage(Image.fromJSON(vehicleJSON.getJSONObject(IMAGE)));
		} catch (JSONException e) {
			e.printStackTrace();
			vehicle = null;
		}
		
		return vehicle;
	}
	
	/**
	 * Expects {"vehicles":[{"vehicle":{...}}, ...]}. A missing array returns null. An element
	 * without a "vehicle" object, or one that fromJSON rejects, is skipped, so the list can be
	 * shorter than the array.
	 */
	public static ArrayList<Vehicle> getListOfVehicles(JSONObject vehiclesObject) {
		ArrayList<Vehicle> vehiclesL = new ArrayList<Vehicle>();
		JSONArray vehicles = null;
		try {
			vehicles = vehiclesObject.getJSONArray(VEHICLES);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		for (int i = 0; i < vehicles.length(); i++) {
			try {
				JSONObject vehicleJSON = vehicles.getJSONObject(i).getJSONObject(VEHICLE);
				Vehicle vehicle = Vehicle.fromJSON(vehicleJSON);
				if (vehicle != null)
					vehiclesL.add(vehicle);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return vehiclesL;
	}
}
