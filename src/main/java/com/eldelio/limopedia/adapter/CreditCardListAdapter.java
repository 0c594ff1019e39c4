/*
 * Shows payment cards in a list, one row per card, with a brand name picked from the card number's
 * first digit and a masked number. Entries change only through clear and addAll, and getView reads
 * them by position, reusing a recycled row when the list offers one.
 */
package com.eldelio.limopedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldelio.limopedia.R;
import com.eldelio.limopedia.objects.CreditCard;

import java.util.ArrayList;

public class CreditCardListAdapter extends BaseAdapter
{

	/**
	 * Backing list for getCount, getItem and getView.
	 */
	ArrayList<CreditCard> mEntries = new ArrayList<CreditCard>();
	Context mContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	 
	public CreditCardListAdapter(Context context)
	{
		super();
		this.mContext = context;
	}
	
	@Override
	public int getCount()
	{
		return mEntries.size();
	}
	
	@Override
	public CreditCard getItem(int position)
	{
		return mEntries.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final CreditCard card = getItem(position);
		// Inflates a row only when no recycled view is offered; both text views are set on every
		// call either way.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.credit_card_item_view, null);
		}
		TextView creditCard1 = (TextView)convertView.findViewById(R.id.credit_card_1);
		TextView creditCard2 = (TextView)convertView.findViewById(R.id.credit_card_2);
		
		String ccid = card.getPaymentCardNumber();
		// Throws on an empty card number. Leading digits other than 3 to 6 show no brand.
		switch (ccid.charAt(0)) 
		{
			case '3':  creditCard1.setText("americanexpress");
	       		   break;
			   
			case '4':  creditCard1.setText("visa");
	       		   break;
			
			case '5':  creditCard1.setText("mastercard");
		       	   break;
			case '6':  creditCard1.setText("discover");
		       	   break;
			default:   creditCard1.setText("");
		       	   break;
		}
		// For example, a 16-digit number ending in 1234 gives **** **** **** 1234, and a 15-digit
		// one gives **** **** *** 1234. A number of four digits or fewer skips masking and shows
		// as a space followed by the number.
		String ccNumber ="";
		
		// Mask all but the last four digits, grouped by four
		for(int i=0;i<card.getPaymentCardNumber().length();i++)
		{
			if( i+4 >= card.getPaymentCardNumber().length()){
				ccNumber=ccNumber+" "+card.getPaymentCardNumber().substring(i);
				break;
			}
			if((i!=0)&&((i%4)==0)){
				ccNumber=ccNumber+" ";
			}
			
			ccNumber=ccNumber+"*";
			
		}
		
		creditCard2.setText(ccNumber);
		
		
		return convertView;
	}
	
	/**
	 * Does not notify observers; the list redraws when addAll calls notifyDataSetChanged.
	 */
	public void clear()
	{
		mEntries.clear();
	}
	
	/**
	 * Appends to the current entries and keeps duplicates, so the old entries stay unless clear
	 * runs first.
	 */
	public void addAll(ArrayList<CreditCard> creditCardsList)
	{
		mEntries.addAll(creditCardsList);
		this.notifyDataSetChanged();
	}

}
