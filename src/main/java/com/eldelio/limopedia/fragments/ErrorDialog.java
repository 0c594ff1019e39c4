/*
 * Builds a one-button alert from a title and a message. The text travels in the fragment's
 * arguments bundle, which the framework keeps when it recreates the fragment, so the dialog can
 * rebuild its text after a rotation.
 */
package com.eldelio.limopedia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a title and a message with an OK button that closes the dialog.
 */
public class ErrorDialog extends DialogFragment {

	/**
	 * Callers should create the dialog here rather than with the constructor, because
	 * onCreateDialog reads its "title" and "message" from the arguments this method stores.
	 */
	public static ErrorDialog newInstance(String title, String message) {
		ErrorDialog frag = new ErrorDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton("OK", null).create();
	}
}
