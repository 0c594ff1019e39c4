/*
 * Shows the account settings screen. onCreate installs a custom action bar view, keeps that view's
 * progress bar in the inherited actionBarPB field, and hides the saved-credit-cards row. Three
 * View-taking handlers each start a separate screen with an explicit Intent built from mContext.
 */
package com.eldelio.limopedia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.eldelio.limopedia.base.LimopediaBaseActivity;

public class AccountSettings extends LimopediaBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setCustomView(R.layout.action_bar_activity_account_settings);
    	actionBarPB = (ProgressBar)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		setContentView(R.layout.activity_account_settings);
		// The row is hidden on every create, so users have nothing to tap for it, although
		// savedCreditCards is still defined.
		findViewById(R.id.saved_credit_cards).setVisibility(View.GONE);
		
	}
	public void personalSettings(View v) {
		Intent intent = new Intent(mContext, PersonalSettings.class);
		startActivity(intent);
	}
	public void savedAddresses(View v) {
		Intent intent = new Intent(mContext, ExistingAddresses.class);
		startActivity(intent);
	}
	public void savedCreditCards(View v) {
		Intent intent = new Intent(mContext, SavedCreditCards.class);
		startActivity(intent);
	}
	
}
