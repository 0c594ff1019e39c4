/*
 * Shows the settings menu and adapts it to the login state. With a current user, the action bar
 * shows a logout link; without one, the account and reservations rows and their separators are
 * hidden. The public View-taking methods open other screens, or hand the company URLs to the
 * browser. Logout first asks for confirmation, then LogoutAsyncTask sends DELETE /sessions behind
 * a progress dialog. It calls User.kickout on both success and failure, so the local session ends
 * whatever the server answers.
 */
package com.eldelio.limopedia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.objects.User;

public class Settings extends LimopediaBaseActivity {

    TextView logout;
    LogoutAsyncTask logoutAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setCustomView(R.layout.action_bar_activity_settings);
        actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
        // The logout view belongs to the custom action bar layout set above, so it can be found
        // before setContentView.
        logout = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_activity_settings_logout);

        if (User.getCurrentUser(mContext) != null) {
            logout.setVisibility(View.VISIBLE);
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes null because signout never reads its View argument.
                    signout(null);
                }
            });
        }

        setContentView(R.layout.activity_settings);

        // The current user is checked again here because these rows belong to activity_settings,
        // which only exists after setContentView.
        if (User.getCurrentUser(mContext) == null) {
            View accountSettings = findViewById(R.id.account_settings_row);
            View myReservations = findViewById(R.id.my_reservations_row);
            accountSettings.setVisibility(View.GONE);
            myReservations.setVisibility(View.GONE);

            View sepaccountSettings = findViewById(R.id.sep_acc_settings_row);
            View sepmyReservations = findViewById(R.id.sep_my_res_row);
            sepaccountSettings.setVisibility(View.GONE);
            sepmyReservations.setVisibility(View.GONE);
        }
        // When no URL is configured the row is hidden, since socialMedia would try to open that
        // URL.
        if (getString(R.string.app_company_facebook_url).isEmpty())
            findViewById(R.id.social_media_row).setVisibility(View.GONE);
    }

    public void accountSettings(View v) {
        Intent intent = new Intent(mContext, AccountSettings.class);
        startActivity(intent);
    }

    public void signout(View v) {
        // setCancelable(true) below lets the back key dismiss the dialog just like the No button
        // does.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("Logout");
        alertDialogBuilder
                .setMessage("Are you sure you want to logout")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A new task is built on each Yes, because an AsyncTask instance can run
                        // only once.
                        logoutAsyncTask = new LogoutAsyncTask(mContext);
                        logoutAsyncTask.execute();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    public void myReservations(View v) {
        Intent intent = new Intent(mContext, MyReservations.class);
        startActivity(intent);
    }

    public void contactUs(View v) {
        Intent intent = new Intent(mContext, ContactUs.class);
        startActivity(intent);
    }

    public void ourCompany(View v) {
        // Opens the same URL as socialMedia by handing it to whichever app handles ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_facebook_url)));
        startActivity(browserIntent);
    }

    public void socialMedia(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_facebook_url)));
        startActivity(browserIntent);
    }

    public void officialWebsite(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_company_website_url)));
        startActivity(browserIntent);
    }


    private class LogoutAsyncTask extends LimopediaBaseAsyncTask {
        public LogoutAsyncTask(Context con) {
            super(con, null, true, RequestType.DELETE);
            requestURL = "/sessions";
        }

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate dialog is shown before the request starts, and onPostExecuteGeneral
            // dismisses it.
            dialog = ProgressDialog.show(mContext, "",
                    "Logging Out", true);
        }

        @Override
        public void onPostExecuteGeneral(String result) {
            super.onPostExecuteGeneral(result);
            dialog.dismiss();
        }

        @Override
        public void onPostExecuteFailUI(String result) {
            super.onPostExecuteFailUI(result);
            // A failed request still logs the user out locally, the same as a successful one.
            User.kickout(mContext);
        }

        @Override
        public void onPostExecuteSuccessUI(String result) {
            super.onPostExecuteSuccessUI(result);
            User.kickout(mContext);
        }
    }
}
