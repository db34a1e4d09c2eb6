/*
 * Shows the privacy notice as a modal dialog built from an HTML string resource, with its links
 * made tappable and restyled through CustomURLSpan. onCreateDialog builds the AlertDialog and
 * keeps it in a field. onStart runs after that and recolors the dialog's negative button. Touches
 * outside the dialog and the back key are both ignored, so only the two buttons close it. OK
 * records that the first run is over; Cancel closes the dialog and finishes the host activity.
 */
package com.dalvatro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.CustomURLSpan;

public class PrivacyDialogFragment extends DialogFragment {

    public PrivacyDialogFragment()
    {
        // Required empty public constructor
    }

    public void setColors() {
    }

    public static PrivacyDialogFragment newInstance() {
        return new PrivacyDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Shown only as a dialog, whose content the AlertDialog of onCreateDialog supplies.
        return null;
    }

    /**
     * Swaps each URLSpan in the view's text for a CustomURLSpan over the same range, keeping its
     * URL. If the text is not a Spannable it keeps its default link style, but its links still get
     * the movement method.
     */
    private void handleHtmlClickAndStyle(Context context, TextView textView) {
        // MakeLinks clickable
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Replace default link style
        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            Spannable currentText = (Spannable) text;
            // Offsets come from the original text and are applied to a copy with the same
            // characters, so each replacement span covers the same range as the one it replaces.
            URLSpan[] spans = currentText.getSpans(0, text.length(), URLSpan.class);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            for (URLSpan span: spans) {
                int start = currentText.getSpanStart(span);
                int end = currentText.getSpanEnd(span);
                builder.removeSpan(span);
                span = new CustomURLSpan(context, span.getURL());
                // With EXCLUSIVE_INCLUSIVE, text inserted later at a span's end joins the link,
                // while text inserted at its start does not.
                builder.setSpan(span, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            // The copy must be set back on the view, since the spans were changed only on the
            // builder.
            textView.setText(builder);
        }
    }

    private AlertDialog alertDialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog takes the view through setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.activity_privacy, null);
        TextView textViewPrivacyContent = view.findViewById(R.id.textViewContent);
        textViewPrivacyContent.setText(Html.fromHtml(getString(R.string.privacy_content)));
        handleHtmlClickAndStyle(getActivity(), textViewPrivacyContent);
        builder
                .setView(view)
                .setPositiveButton(R.string.privacy_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The button dismisses the dialog by itself, so only the flag is stored
                        // here.
                        AppPreference.setBoolean("first_run", false);
                    }
                })
                .setNegativeButton(R.string.privacy_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining cancels the dialog and then finishes the activity behind it,
                        // so nothing of the host screen stays open after Cancel.
                        PrivacyDialogFragment.this.getDialog().cancel();
                        getActivity().finish();
                    }
                });
        // Create the AlertDialog object and return it
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it on both press and release, so back
                // cannot cancel the dialog; every other key is passed on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read after super.onStart(), which shows the dialog; the AlertDialog creates its buttons
        // only once it is shown, so before that this would be null.
        Button btnNegativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btnNegativeButton != null) {
            btnNegativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGray));
        }
    }
}
