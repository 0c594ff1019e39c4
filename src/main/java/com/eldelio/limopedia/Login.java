/*
 * Entry screen for signing in. When a token is already stored it skips straight to
 * QuickReservation and finishes; otherwise it shows the form. On the first focus change, the logo
 * slides up and then the form fades in. Sign-in and password reset each run in their own
 * LimopediaBaseAsyncTask subclass, which reads the shared email and password fields. Those tasks
 * are kept in fields so onDestroy can cancel them. Touch dispatch hides the keyboard when the user
 * taps outside the focused text field.
 */
package com.eldelio.limopedia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.fragments.ErrorDialog;
import com.eldelio.limopedia.objects.User;
import com.eldelio.limopedia.utils.Token;
import com.eldelio.limopedia.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends ActionBarActivity {

	Context mContext;
	EditText loginET;
	EditText passwordET;
	View loginPartWrapper;

	LoginAsyncTask loginAsyncTask;
	ForgotPasswordAsyncTask forgotPasswordAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		mContext = this;

		// A stored token means the user is already signed in, so the layout is never inflated and
		// the activity finishes at once.
		if (Token.getToken(mContext) != null) {
			Intent i = new Intent(mContext, QuickReservation.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.activity_login);
			initView();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		final View logo = findViewById(R.id.login_logo);
		final View loginPartWrapper = findViewById(R.id.login_form_wraper);
		final View forgotPassword = findViewById(R.id.forgot_your_password);
		final View quickReservation = findViewById(R.id.quick_reservation);
		final View signUpWrapper = findViewById(R.id.sign_up_wraper);

		// onAnimationEnd makes the form wrapper visible, so once the intro has finished, later
		// focus changes do not replay it.
		if (loginPartWrapper.getVisibility() == View.VISIBLE) {
			super.onWindowFocusChanged(hasFocus);
		} else {
			// The logo starts half a screen minus half its own height below its laid-out position
			// and slides back to it. With a 1920 px screen and a 200 px logo it starts 860 px
			// down.
			TranslateAnimation anim = new TranslateAnimation(0, 0,
					UIUtils.getScreenHeight(Login.this) / 2 - (logo.getHeight() / 2), 0);

			anim.setDuration(1000);
			// Fill-before applies the starting offset before the first frame, so the logo does not
			// flash at its final spot.
			anim.setFillBefore(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The logo is made visible only as the slide begins, so it first appears at
					// the offset start position.
					logo.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					loginPartWrapper.setVisibility(View.VISIBLE);
					forgotPassword.setVisibility(View.VISIBLE);
					quickReservation.setVisibility(View.VISIBLE);
					signUpWrapper.setVisibility(View.VISIBLE);

					// Fade in the items
					loginPartWrapper.setAnimation(AnimationUtils.loadAnimation(mContext,
							android.R.anim.fade_in));
					forgotPassword.setAnimation(AnimationUtils.loadAnimation(mContext,
							android.R.anim.fade_in));
					quickReservation.setAnimation(AnimationUtils.loadAnimation(mContext,
							android.R.anim.fade_in));
					signUpWrapper.setAnimation(AnimationUtils
							.loadAnimation(mContext, android.R.anim.fade_in));
				}
			});

			logo.startAnimation(anim);
			super.onWindowFocusChanged(hasFocus);
		}

	}

	private void initView() {
		loginET = (EditText) findViewById(R.id.login_email_username);
		passwordET = (EditText) findViewById(R.id.login_password);

		// The Go key on the password field submits like the sign-in button. signIn ignores its
		// view argument, so null is passed. Returning true consumes the action.
		passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					signIn(null);

					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				return handled;
			}
		});
	}

	public void quickReservation(View v) {
		Intent i = new Intent(mContext, QuickReservation.class);
		startActivity(i);
	}

	/**
	 * Both fields must be non-empty; whitespace counts as filled. Each call replaces the stored
	 * task, so onDestroy only reaches the latest one.
	 */
	public void signIn(View v) {
		if (loginET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Email can't be blank!", Toast.LENGTH_LONG).show();
		} else if (passwordET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "password can't be blank!", Toast.LENGTH_LONG).show();
		} else {
			loginAsyncTask = new LoginAsyncTask(mContext);
			loginAsyncTask.execute();
		}
	}

	/**
	 * Cancels any pending requests so their callbacks do not touch a destroyed activity, and closes
	 * the sign-in progress dialog, which the cancelled task no longer dismisses.
	 */
	@Override
	protected void onDestroy() {
		if (loginAsyncTask != null) {
			loginAsyncTask.cancel(true);
			loginAsyncTask.dialog.dismiss();
		}

		// The reset task shows no progress dialog, so cancelling is all that is needed.
		if (forgotPasswordAsyncTask != null)
			forgotPasswordAsyncTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * A password reset needs only the email field.
	 */
	public void forgotPassword(View v) {
		if (loginET.getText().toString().length() == 0) {
			Toast.makeText(mContext, "Email can't be blank!", Toast.LENGTH_LONG).show();
		} else {
			forgotPasswordAsyncTask = new ForgotPasswordAsyncTask(mContext);
			forgotPasswordAsyncTask.execute();
		}

	}

	public void signUp(View v) {
		Intent i = new Intent(mContext, Registration.class);
		startActivity(i);
	}

	/**
	 * On ACTION_UP, the focused view is noted before dispatch and compared after it. The keyboard
	 * is hidden only when the same attached EditText kept focus and the touch landed outside it.
	 * Tapping another EditText moves focus, so the keyboard stays open. All other actions pass
	 * straight through.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean result = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:

			View currentFocusView = getCurrentFocus();
			result = super.dispatchTouchEvent(ev);

			// Get current focused view which after dispatch event.
			View viewAfterDispatchEvent = getCurrentFocus();

			if ((viewAfterDispatchEvent != null)
					&& (viewAfterDispatchEvent.getWindowToken() != null)
					&& (viewAfterDispatchEvent instanceof EditText)) {

				if (viewAfterDispatchEvent == currentFocusView) {
					if (!isTouchInsideView(ev, viewAfterDispatchEvent)) {
						InputMethodManager imm = (InputMethodManager) getApplicationContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
			break;
		default:
			result = super.dispatchTouchEvent(ev);
			break;
		}
		return result;
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen rectangle using strict bounds. For
	 * a 400x80 view at (100,300), a touch at (250,350) is inside, while one at (100,350) is
	 * outside because x must exceed 100.
	 */
	private boolean isTouchInsideView(final MotionEvent ev,
			final View currentFocus) {
		int[] location = new int[2];
		currentFocus.getLocationOnScreen(location);
		float x = ev.getRawX();
		float y = ev.getRawY();

		if ((x > location[0]) && (y > location[1])
				&& (x < (location[0] + currentFocus.getWidth()))
				&& (y < (location[1] + currentFocus.getHeight()))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Posts the credentials to /sessions and, on success, stores the returned user before opening
	 * QuickReservation.
	 */
	private class LoginAsyncTask extends LimopediaBaseAsyncTask {

		ProgressDialog dialog;

		public LoginAsyncTask(Context con) {
			super(con, null, false, RequestType.POST);
			requestURL = "/sessions";
		}

		/**
		 * Builds the body {"user":{"email":..,"password":..}} into extras before calling super. If
		 * building fails, extras is not assigned here.
		 */
		@Override
		protected void doInBackgroundPreExecute() {

			try {
				JSONObject object = new JSONObject();
				JSONObject userObject = new JSONObject();
				userObject.put("email", loginET.getText().toString());
				userObject.put("password", passwordET.getText().toString());
				object.put("user", userObject);
				extras = object;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			super.doInBackgroundPreExecute();
		}

		/**
		 * Returns the "message" field of a JSON error body. If the body is not JSON or has no such
		 * field, the raw body is returned instead.
		 */
		@Override
		public String onStatusUnAuthorized() {
			String msg = "";
			try {
				JSONObject object = new JSONObject(responseString);
				msg = object.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
				msg = responseString;
			}
			return msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a modal, indeterminate spinner with an empty title for the length of the
			// request.
			dialog = ProgressDialog.show(mContext, "", "Signing In", true);
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
			// The dialog is created in onPreExecute and dismissed here after every outcome, or in
			// onDestroy when the sign-in is cancelled.
			dialog.dismiss();
		}

		/**
		 * Reads the "user" object from the response and adds the email typed by the user to it. It
		 * then saves both the token and the full user JSON. Parse errors are only logged, and the
		 * result still comes from super.
		 */
		@Override
		public String onStatusOK() {

			try {
				JSONObject object = new JSONObject(responseString);
				JSONObject userObject = object.getJSONObject("user");

				userObject.put("email", loginET.getText().toString());
				User user = User.fromJSON(userObject);
				User.saveUserToken(mContext, user);
				User.saveCurrentUser(mContext, userObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return super.onStatusOK();
		}

		/**
		 * finish removes the sign-in screen from the back stack, so Back from QuickReservation
		 * does not return here.
		 */
		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			Intent i = new Intent(mContext, QuickReservation.class);
			startActivity(i);
			finish();
		}

		/**
		 * Shows the failure text in an ErrorDialog tagged "dialog".
		 */
		@Override
		public void onPostExecuteFailUI(String result) {
			DialogFragment newFragment = ErrorDialog.newInstance(
					"Please fix the following errors!", result);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}

	}

	/**
	 * Sends a PATCH to /registrations/forgot_password with the body {"user":{"email":..}}.
	 */
	private class ForgotPasswordAsyncTask extends LimopediaBaseAsyncTask {

		public ForgotPasswordAsyncTask(Context con) {
			super(con, null, false, RequestType.PATCH);
			requestURL = "/registrations/forgot_password";
		}

		@Override
		protected void doInBackgroundPreExecute() {

			try {
				JSONObject object = new JSONObject();
				JSONObject emailObject = new JSONObject();
				emailObject.put("email", loginET.getText().toString());
				object.put("user", emailObject);
				extras = object;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Expects a JSON array of messages and joins them with newlines, dropping the trailing
		 * one. ["a","b"] gives "a\nb" and an empty array gives "". A body that is not an array is
		 * returned as-is.
		 */
		@Override
		public String onStatusUnprocessableEntity() {
			String msg = "";
			try {
				JSONArray array = new JSONArray(responseString);
				for (int i = 0; i < array.length(); i++) {
					msg += array.getString(i) + "\n";
				}
				if (msg.length() != 0)
					msg = msg.substring(0, msg.length() - 1);

			} catch (JSONException e) {
				e.printStackTrace();
				msg = responseString;
			}

			return msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onPostExecuteGeneral(String result) {
			super.onPostExecuteGeneral(result);
		}

		@Override
		public void onPostExecuteSuccessUI(String result) {
			super.onPostExecuteSuccessUI(result);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// Not cancelable, so the user must press OK to acknowledge that the email was sent.
			builder.setMessage("Password reset instructions have been sent to your email!")
					.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		}

		@Override
		public void onPostExecuteFailUI(String result) {
			DialogFragment newFragment = ErrorDialog.newInstance(
					"Please fix the following errors!", result);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}

	}
}
