/*
 * Builds a contact screen from string and boolean resources. Each social or email icon is hidden
 * when its resource string is empty, a second message line may be assembled from whichever of four
 * social URLs are set, and the advertisement images are hidden by a flag. The click handlers read
 * the same resources at tap time and pass them to other apps through implicit Intents (dial, view,
 * send-to), so changing a resource changes both what is shown and where a tap leads.
 */
package com.eldelio.limopedia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelio.limopedia.base.LimopediaBaseActivity;

public class ContactUs extends LimopediaBaseActivity {

	public static final String OFFICIAL_WEBSITE_URL = "https://www.ride-portal.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setCustomView(R.layout.action_bar_activity_contact_us);
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
		setContentView(R.layout.activity_contact_us);

		// Each check pairs one resource with one icon. An empty string hides only that icon, and
		// the rest stay as the layout has them.
		if (TextUtils.isEmpty(getString(R.string.app_company_email)))
			findViewById(R.id.img_email_contact).setVisibility(View.GONE);
		if (TextUtils.isEmpty(getString(R.string.app_company_facebook_url)))
			findViewById(R.id.img_facebook_contact).setVisibility(View.GONE);
		if (TextUtils.isEmpty(getString(R.string.app_company_twitter_url)))
			findViewById(R.id.img_twitter_contact).setVisibility(View.GONE);
		if (TextUtils.isEmpty(getString(R.string.app_company_google_plus_url)))
			findViewById(R.id.img_google_plus_contact).setVisibility(View.GONE);
		if (TextUtils.isEmpty(getString(R.string.app_company_youtube_url)))
			findViewById(R.id.img_youtube_contact).setVisibility(View.GONE);
		if (TextUtils.isEmpty(getString(R.string.app_company_linkedin_url)))
			findViewById(R.id.img_linkedin_contact).setVisibility(View.GONE);
		if (TextUtils.isEmpty(getString(R.string.app_company_instagram_url)))
			findViewById(R.id.img_instagram_contact).setVisibility(View.GONE);

		// This block runs only when contact_us_msg2 is empty. The line is then built as part 1
		// plus the list of networks plus part 2, or hidden when none of the four network URLs is
		// set.
		if (TextUtils.isEmpty(getString(R.string.contact_us_msg2))) {
			TextView msg2TV = (TextView) findViewById(R.id.contact_us_message_2);
			String msg2Extras = formContactUsMessage();
			if (TextUtils.isEmpty(msg2Extras))
				msg2TV.setVisibility(View.GONE);
			else
				msg2TV.setText(getString(R.string.contact_us_msg2_p1) + msg2Extras + getString(R.string.contact_us_msg2_p2));
		}
		
		// When the flag is false, all three advertisement views are set to GONE, which also
		// removes the space they take in the layout.
		if(!getResources().getBoolean(R.bool.contact_us_show_advertisment_logo)) {
			findViewById(R.id.adv1).setVisibility(View.GONE);
			findViewById(R.id.adv2).setVisibility(View.GONE);
			findViewById(R.id.adv3).setVisibility(View.GONE);
		}
	}

	/**
	 * Joins the names of whichever of four links are set into an English list by walking a nested
	 * decision tree on four flags; LinkedIn and Instagram are not considered. For example, with
	 * Facebook and YouTube set and Twitter and Google+ empty, isFB is true, isY is true, isGP is
	 * false and isT is false, which lands on "Facebook and Youtube". Returns an empty string when
	 * none is set, and onCreate uses that to hide the message.
	 */
	public String formContactUsMessage() {
		String facebookURL = getString(R.string.app_company_facebook_url);
		String twitterURL = getString(R.string.app_company_twitter_url);
		String gpURL = getString(R.string.app_company_google_plus_url);
		String youtubeURL = getString(R.string.app_company_youtube_url);

		boolean isFB = !TextUtils.isEmpty(facebookURL);
		boolean isT = !TextUtils.isEmpty(twitterURL);
		boolean isGP = !TextUtils.isEmpty(gpURL);
		boolean isY = !TextUtils.isEmpty(youtubeURL);

		String res = "";

		if (isFB) {
			if (isY) {
				if (isGP) {
					if (isT)
						res = "Facebook,Twitter, Google+ and Youtube";
					else
						res = "Facebook, Google+ and Youtube";
				} else {
					if (isT)
						res = "Facebook,Twitter and Youtube";
					else
						res = "Facebook and Youtube";
				}
			} else {
				if (isGP) {
					if (isT)
						res = "Facebook,Twitter and Google+";
					else
						res = "Facebook and Google+";
				} else {
					if (isT)
						res = "Facebook and Twitter";
					else
						res = "Facebook";
				}
			}
		} else {
			if (isT) {
				if (isY) {
					if (isGP)
						res = "Twitter, Google+ and Youtube";
					else
						res = "Twitter and Youtube";
				} else {
					if (isGP)
						res = "Twitter and Google+";
					else
						res = "Twitter";
				}
			} else {
				if (isGP) {
					if (isY)
						res = "Google+ and Youtube";
					else
						res = "Google+";
				} else {
					if (isY)
						res = "Youtube";
					else
						res = "";
				}
			}
		}
		return res;

	}

	public void call(View v) {
		// ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
		// permission. The number gets the tel: scheme prefix.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + getString(R.string.app_company_phone)));
		mContext.startActivity(callIntent);
	}

	public void openWebsite(View v) {
		// Each open handler parses its resource as a URI and lets the system pick a viewer.
		// startActivity throws ActivityNotFoundException if no app can handle it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_website_url)));
		startActivity(browserIntent);
	}

	public void openLimopediaWebsite(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_us_limopedia_link)));
		startActivity(browserIntent);
	}

	public void openFacebook(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_facebook_url)));
		startActivity(browserIntent);
	}

	public void openTwitter(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_twitter_url)));
		startActivity(browserIntent);
	}

	public void openGooglePlus(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_google_plus_url)));
		startActivity(browserIntent);
	}

	public void openYouTube(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_youtube_url)));
		startActivity(browserIntent);
	}

	public void openEmail(View v) {
		// SENDTO with a mailto: URI limits the choice to email apps, and the chooser lets the user
		// pick one each time.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("text/plain");
		intent.setData(Uri.parse("mailto:" + getString(R.string.app_company_email)));
		startActivity(Intent.createChooser(intent, "Compose Email"));
	}

	public void openLinkedin(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_linkedin_url)));
		startActivity(browserIntent);
	}

	public void openInstagram(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_instagram_url)));
		startActivity(browserIntent);
	}

}
