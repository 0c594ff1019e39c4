/*
 * Shows a dialog with a password field and a confirmation field, and passes a non-blank matching
 * entry to a callback. newInstance stores the title in the arguments and sets the listener and
 * context. onCreateDialog inflates the layout and builds an AlertDialog with Done and Cancel. When
 * the dialog is shown, the Done button gets a handler that checks the input. Blank or different
 * entries only show a toast; a valid entry calls addPassword(true, value) and then dismisses the
 * fragment.
 */
package com.eldelio.limopedia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eldelio.limopedia.R;

public class AddPasswordDialog extends DialogFragment {

	/**
	 * Both calls in this class pass check as true, and pass the text of the first field as value.
	 */
	public static interface addPasswordCallBack {

		void addPassword(boolean check, String value);
	}

	addPasswordCallBack addPasswordCallBackListener;
	Context mContext;
	/**
	 * Set in onCreateDialog and read later by the click handlers, so they always refer to the
	 * views of the current dialog.
	 */
	EditText password, confirmPassword;

	/**
	 * The listener and context live only in fields, not in the arguments bundle; after a fragment
	 * re-creation onCreateDialog takes both from the activity.
	 */
	public static AddPasswordDialog newInstance(String title,
			addPasswordCallBack addPasswordCallBackListener, Context context) {
		AddPasswordDialog frag = new AddPasswordDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.addPasswordCallBackListener = addPasswordCallBackListener;
		frag.mContext = context;
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		// Re-created by the system through the empty constructor, the fragment takes both from its
		// activity.
		if (mContext == null) {
			mContext = getActivity();
			// Unchecked cast: the hosting activity must implement addPasswordCallBack, or
			// re-creation fails with a ClassCastException.
			addPasswordCallBackListener = (addPasswordCallBack) getActivity();
		}
		View alertView = getActivity().getLayoutInflater().inflate(
				R.layout.add_a_password, null);

		password = (EditText) alertView.findViewById(R.id.add_a_password_et);
		confirmPassword = (EditText) alertView
				.findViewById(R.id.add_a_password_confirm_et);

		AlertDialog.Builder builder;

		// The Builder constructor that takes a theme exists only from API 11, so older devices get
		// the default theme.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			builder = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_HOLO_DARK);
		} else {
			builder = new AlertDialog.Builder(mContext);
		}

		final AlertDialog d = builder
				.setTitle(title)
				.setView(alertView)
				.setPositiveButton("Done",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Same checks as the handler installed in onShow, which replaces
								// this listener on the button.
								if (password.getText().toString().isEmpty())
									Toast.makeText(mContext,
											"Password can't be blank!",
											Toast.LENGTH_LONG).show();
								else if (!password.getText().toString()
										.equals(confirmPassword.getText().toString()))
									Toast.makeText(mContext,
											"Password does not match!",
											Toast.LENGTH_LONG).show();
								else {
									addPasswordCallBackListener.addPassword(
											true, password.getText().toString());
									dismiss();
								}
							}
						})
				.setNegativeButton("Cancel",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								dismiss();
							}
						}).create();

		// Replace the positive button's handler so the dialog stays open on invalid input
		d.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// getButton returns a button only once the dialog has been shown, which is why the
				// handler is swapped here and not right after create().
				Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
				// A plain View listener skips AlertDialog's own handling, which dismisses after
				// every button press, so only the dismiss() call below closes the dialog.
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Blank is checked first, so two empty fields get the blank message. For
						// example, "abc" and "abd" get the mismatch message, and "abc" twice
						// reaches the callback.
						if (password.getText().toString().isEmpty())
							Toast.makeText(mContext,
									"Password can't be blank!",
									Toast.LENGTH_LONG).show();
						else if (!password.getText().toString()
								.equals(confirmPassword.getText().toString()))
							Toast.makeText(mContext,
									"Password does not match!",
									Toast.LENGTH_LONG).show();
						else {
							addPasswordCallBackListener.addPassword(true,
									password.getText().toString());
							// Dismissing through the fragment also removes it from its fragment
							// manager.
							dismiss();
						}
					}
				});
			}
		});

		return d;
	}
}
