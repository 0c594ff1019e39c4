/*
 * Models a saved payment card and keeps the list of cards as one JSON array string under
 * CREDIT_CARDS in the app's private shared preferences. Cards convert between JSON objects and
 * instances through fromJSON and creditCardToJSON, and the list helpers wrap those for arrays.
 * Every write reads the stored array, rebuilds the list, changes it and writes the whole array
 * back with a synchronous commit. Cards are matched by card number, so that number acts as the key
 * of the stored list.
 */
package com.eldelio.limopedia.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldelio.limopedia.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard implements Serializable
{
	/**
	 * These are the JSON field names and the preferences key CREDIT_CARDS; renaming one stops data
	 * already stored from being read.
	 */
	public static final String CREDIT_CARD = "credit_card";
	public static final String CREDIT_CARDS = "credit_cards";
	public static final String PAYMENT_CARD_NUMBER = "payment_card_number";
	public static final String PAYMENT_EXPIRATION_DATE = "payment_expiration_date";
	public static final String PAYMENT_CARD_TYPE = "payment_card_type";
	public static final String PAYMENT_FIRST_NAME = "payment_first_name";
	public static final String PAYMENT_LAST_NAME = "payment_last_name";
	public static final String PAYMENT_ADDRESS = "payment_address";
	public static final String PAYMENT_CITY = "payment_city";
	public static final String PAYMENT_STATE = "payment_state";
	public static final String PAYMENT_ZIP_CODE = "payment_zip_code";
	/**
	 * Every field is kept as a string, including the expiration date; nothing here checks or
	 * parses it.
	 */
	String paymentCardNumber;
	String paymentExpirationDate;
	String paymentCardType;
	String paymentFirstName;
	String paymentLastName;
	String paymentAddress;
	String paymentCity;
	String paymentState;
	String paymentZipCode;
	
	
	
	public CreditCard()
	{
	}
	
	public String getPaymentCardNumber()
	{
		return paymentCardNumber;
	}
	public void setPaymentCardNumber(String paymentCardNumber)
	{
		this.paymentCardNumber = paymentCardNumber;
	}
	public String getPaymentExpirationDate()
	{
		return paymentExpirationDate;
	}
	public void setPaymentExpirationDate(String paymentExpirationDate)
	{
		this.paymentExpirationDate = paymentExpirationDate;
	}
	public String getPaymentCardType()
	{
		return paymentCardType;
	}
	public void setPaymentCardType(String paymentCardType)
	{
		this.paymentCardType = paymentCardType;
	}
	public String getPaymentFirstName()
	{
		return paymentFirstName;
	}
	public void setPaymentFirstName(String paymentFirstName)
	{
		this.paymentFirstName = paymentFirstName;
	}
	public String getPaymentLastName()
	{
		return paymentLastName;
	}
	public void setPaymentLastName(String paymentLastName)
	{
		this.paymentLastName = paymentLastName;
	}
	public String getPaymentAddress()
	{
		return paymentAddress;
	}
	public void setPaymentAddress(String paymentAddress)
	{
		this.paymentAddress = paymentAddress;
	}
	public String getPaymentCity()
	{
		return paymentCity;
	}
	public void setPaymentCity(String paymentCity)
	{
		this.paymentCity = paymentCity;
	}
	public String getPaymentState()
	{
		return paymentState;
	}
	public void setPaymentState(String paymentState)
	{
		this.paymentState = paymentState;
	}
	public String getPaymentZipCode()
	{
		return paymentZipCode;
	}
	public void setPaymentZipCode(String paymentZipCode)
	{
		this.paymentZipCode = paymentZipCode;
	}
	
	
	
	
	
	/**
	 * A field whose key is missing or JSON null stays null. A JSONException makes the whole result
	 * null instead of a partial card.
	 */
	public static CreditCard fromJSON(JSONObject creditCardJSON)
	{
		CreditCard creditCard = new CreditCard();
		try
		{
			if(!creditCardJSON.isNull(PAYMENT_CARD_NUMBER))
			{
				creditCard.setPaymentCardNumber(creditCardJSON.getString(PAYMENT_CARD_NUMBER));
			}
			if(!creditCardJSON.isNull(PAYMENT_CARD_TYPE))
			{
				creditCard.setPaymentCardType(creditCardJSON.getString(PAYMENT_CARD_TYPE));
			}
			if(!creditCardJSON.isNull(PAYMENT_EXPIRATION_DATE))
			{
				creditCard.setPaymentExpirationDate(creditCardJSON.getString(PAYMENT_EXPIRATION_DATE));
			}
			if(!creditCardJSON.isNull(PAYMENT_FIRST_NAME))
			{
				creditCard.setPaymentFirstName(creditCardJSON.getString(PAYMENT_FIRST_NAME));
			}
			if(!creditCardJSON.isNull(PAYMENT_LAST_NAME))
			{
				creditCard.setPaymentLastName(creditCardJSON.getString(PAYMENT_LAST_NAME));
			}
			if(!creditCardJSON.isNull(PAYMENT_ADDRESS))
			{
				creditCard.setPaymentAddress(creditCardJSON.getString(PAYMENT_ADDRESS));
			}
			if(!creditCardJSON.isNull(PAYMENT_CITY))
			{
				creditCard.setPaymentCity(creditCardJSON.getString(PAYMENT_CITY));
			}
			if(!creditCardJSON.isNull(PAYMENT_STATE))
			{
				creditCard.setPaymentState(creditCardJSON.getString(PAYMENT_STATE));
			}
			if(!creditCardJSON.isNull(PAYMENT_ZIP_CODE))
			{
				creditCard.setPaymentZipCode(creditCardJSON.getString(PAYMENT_ZIP_CODE));
			}
		}
		catch (JSONException e)
		{
			creditCard = null;
		}
		return creditCard;
	}
	/**
	 * JSONObject.put with a null value removes the key, so null fields are left out and fromJSON
	 * reads them back as null. Returns null if building the object fails.
	 */
	public static JSONObject creditCardToJSON(CreditCard card)
	{
		JSONObject creditCardJSONObject = null;
		try
		{
			creditCardJSONObject = new JSONObject();
			creditCardJSONObject.put(PAYMENT_CARD_NUMBER,card.getPaymentCardNumber());
			creditCardJSONObject.put(PAYMENT_EXPIRATION_DATE,card.getPaymentExpirationDate());
			creditCardJSONObject.put(PAYMENT_CARD_TYPE,card.getPaymentCardType());
			creditCardJSONObject.put(PAYMENT_FIRST_NAME,card.getPaymentFirstName());
			creditCardJSONObject.put(PAYMENT_LAST_NAME,card.getPaymentLastName());
			creditCardJSONObject.put(PAYMENT_ADDRESS,card.getPaymentAddress());
			creditCardJSONObject.put(PAYMENT_CITY,card.getPaymentCity());
			creditCardJSONObject.put(PAYMENT_STATE,card.getPaymentState());
			creditCardJSONObject.put(PAYMENT_ZIP_CODE,card.getPaymentZipCode());
			
		}
		catch (JSONException e)
		{
			creditCardJSONObject = null;
			e.printStackTrace();
		}
		return creditCardJSONObject;
	}
	
	/**
	 * A card that converts to null is appended as a null entry, which getListOfCreditCards later
	 * skips.
	 */
	public static JSONArray creditCardsToJSONArray(ArrayList<CreditCard> creditCards)
	{
		JSONArray creditCardsJSONArray = new JSONArray();
		
		for(CreditCard card:creditCards)
			creditCardsJSONArray.put(creditCardToJSON(card));
		
		return creditCardsJSONArray;
	}
	
	
	/**
	 * Entries that are not objects are logged and dropped, and so are entries that fromJSON turns
	 * into null, so the result can be shorter than the array. An empty array gives an empty list.
	 */
	public static ArrayList<CreditCard> getListOfCreditCards(JSONArray creditCards)
	{
		ArrayList<CreditCard> creditCardsL = new ArrayList<CreditCard>();
		
		for(int i=0;i<creditCards.length();i++)
		{
			JSONObject creditCardJSON;
			try
			{
				creditCardJSON = creditCards.getJSONObject(i);
				CreditCard creditCard = CreditCard.fromJSON(creditCardJSON);
				if(creditCard!=null)
				creditCardsL.add(creditCard);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return creditCardsL;
	}
	/**
	 * Removes the whole stored list in one synchronous commit.
	 */
	public static void deleteCreditCards(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(CREDIT_CARDS);
		editor.commit();
	}
	
	
	/**
	 * Removes only the first stored card whose number equals the given card's number; with no
	 * match, the list is written back unchanged. If the stored string is not a valid array,
	 * nothing is written.
	 */
	public static void deleteCreditCard(Context context,CreditCard creditCard)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		try
		{
			String creditCardsSavedString = sharedPreferences.getString(CREDIT_CARDS,null);
			JSONArray creditCardsJSONArray;
			if(creditCardsSavedString==null)
				creditCardsJSONArray = new JSONArray();
			else 
				creditCardsJSONArray = new JSONArray(creditCardsSavedString);

			ArrayList<CreditCard> creditCards = getListOfCreditCards(creditCardsJSONArray);
			for(int i=0;i<creditCards.size();i++)
			{
				if(creditCards.get(i).getPaymentCardNumber().equals(creditCard.getPaymentCardNumber()))
				{
					creditCards.remove(i);
					break;
				}
				
			}
			// Removing and then putting the same key in one editor leaves the new string in place
			// of the old array.
			editor.remove(CREDIT_CARDS);
			editor.putString(CREDIT_CARDS,creditCardsToJSONArray(creditCards).toString());
			editor.commit();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Replaces the first card whose number equals the given card's number with the card parsed
	 * from creditCardObject, so the number itself may change. With no match, nothing is added.
	 */
	public static void editCreditCard(Context context,CreditCard creditCard,JSONObject creditCardObject)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		try
		{
			String creditCardsSavedString = sharedPreferences.getString(CREDIT_CARDS,null);
			JSONArray creditCardsJSONArray;
			if(creditCardsSavedString==null)
				creditCardsJSONArray = new JSONArray();
			else 
				creditCardsJSONArray = new JSONArray(creditCardsSavedString);

			ArrayList<CreditCard> creditCards = getListOfCreditCards(creditCardsJSONArray);
			for(int i=0;i<creditCards.size();i++)
			{
				if(creditCards.get(i).getPaymentCardNumber().equals(creditCard.getPaymentCardNumber()))
				{
					creditCards.set(i,fromJSON(creditCardObject));
					break;
				}
			}
			editor.remove(CREDIT_CARDS);
			editor.putString(CREDIT_CARDS,creditCardsToJSONArray(creditCards).toString());
			editor.commit();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Inserts or updates: a card with the same number replaces the stored one in place and keeps
	 * its position; otherwise the card is appended at the end.
	 */
	public static void addCreditCard(Context context,JSONObject creditCardJSON)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		try
		{
			// A missing entry starts from an empty array, so the first add creates the stored
			// list.
			String creditCardsSavedString = sharedPreferences.getString(CREDIT_CARDS,null);
			JSONArray creditCardsJSONArray;
			if(creditCardsSavedString==null)
				creditCardsJSONArray = new JSONArray();
			else 
				creditCardsJSONArray = new JSONArray(creditCardsSavedString);

			CreditCard creditCard = fromJSON(creditCardJSON);
			ArrayList<CreditCard> creditCards = getListOfCreditCards(creditCardsJSONArray);
			// For example, stored numbers A and B with an incoming B give A and the new B, while
			// an incoming C gives A, B and C.
			boolean found=false;
			for(int i=0;i<creditCards.size();i++)
			{
				if(creditCards.get(i).getPaymentCardNumber().equals(creditCard.getPaymentCardNumber()))
				{
					creditCards.set(i, creditCard);
					found = true;
					break;
				}
			}
			if(!found)creditCards.add(creditCard);
			editor.remove(CREDIT_CARDS);
			editor.putString(CREDIT_CARDS,creditCardsToJSONArray(creditCards).toString());
			editor.commit();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null: both a missing and an unreadable stored value give an empty list, while
	 * invalid entries inside a valid array are dropped one by one.
	 */
	public static ArrayList<CreditCard> getSavedCreditCards(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		ArrayList<CreditCard> listOfCreditCards = null;
		try
		{
			String creditCardsSavedString = sharedPreferences.getString(CREDIT_CARDS,null);
			JSONArray creditCardsJSONArray;
			if(creditCardsSavedString==null)
				creditCardsJSONArray = new JSONArray();
			else 
				creditCardsJSONArray = new JSONArray(creditCardsSavedString);
			listOfCreditCards = getListOfCreditCards(creditCardsJSONArray);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			listOfCreditCards = new ArrayList<CreditCard>();
		}
		
		return listOfCreditCards;
	}
	
}
