/*
 * Builds a modal success-message dialog whose OK button, or a release of the back key, starts the
 * QuickReservation activity. The dialog cannot be cancelled by touching outside it or by pressing
 * back. Its context comes from newInstance or, after re-creation, from the attached activity.
 */
package com.eldelio.limopedia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.eldelio.limopedia.QuickReservation;
import com.eldelio.limopedia.R;

public class SuccessDialog extends DialogFragment
{
    Context mContext;

    /**
     * Stores the context only in a field and not in the arguments, so a re-created fragment falls
     * back to the activity in onCreateDialog.
     */
    public static SuccessDialog newInstance(Context context)
    {
        SuccessDialog frag = new SuccessDialog();
        frag.mContext = context;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (mContext == null)
            mContext = getActivity();
        View successMessageView = getActivity().getLayoutInflater().inflate(
                R.layout.success_message_view, null);

        AlertDialog.Builder builder;
        // Above GINGERBREAD_MR1 means Honeycomb or later, where the themed builder constructor and
        // the Holo dark theme are available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
        }
        else
        {
            builder = new AlertDialog.Builder(mContext);
        }

        AlertDialog d = builder
                .setView(successMessageView)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                // Starts QuickReservation; the positive button closes the dialog
                                // by itself.
                                Intent intent = new Intent(mContext,
                                        QuickReservation.class);
                                mContext.startActivity(intent);

                            }
                        }).create();

        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        d.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event)
            {
                // Only the release of back starts the activity, so a single press starts it once
                // rather than on both down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    Intent intent = new Intent(mContext, QuickReservation.class);
                    mContext.startActivity(intent);
                }
                // Returning true for every key consumes all key events, so back never dismisses
                // the dialog.
                return true;
            }
        });
        return d;
    }
}
