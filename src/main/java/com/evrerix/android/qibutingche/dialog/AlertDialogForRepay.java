/*
 * Builds a modal dialog with a title, a message, up to two buttons, an optional extra view and a
 * tappable hint line. Callers set values on the nested Builder through chained setters, then call
 * create. create inflates dialog_alert_for_text, fills or hides each part from those values, and
 * reads the hint label and its target page from the stored textRepayHint preference. The dialog
 * class itself only blocks dismissal by outside taps.
 */
package com.evrerix.android.qibutingche.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerix.android.qibutingche.ActivityAbout;
import com.evrerix.android.qibutingche.R;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

public class AlertDialogForRepay extends Dialog {
    public AlertDialogForRepay(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close the dialog; the back key still cancels it unless
        // the caller turns off cancelable.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Every setter only records a value and returns this for chaining; no view is touched until
     * create, so setter order does not matter, except that a later call to the same setter
     * replaces the earlier value.
     */
    public static class Builder {
        Context context;
        DialogInterface.OnClickListener positiveButtonClickListener;
        DialogInterface.OnClickListener negativeButtonClickListener;
        private String message;
        private String htmlMessage;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        private EditText mEditText;

        /**
         * Holds the hint TextView found by the most recent create call.
         */
        private TextView text_decript;

        public Builder(Context context) {
            this.context = context;
        }

        public String getInputString() {
            return mEditText.getText().toString().trim();
        }

        public void setInputString(String text) {
            mEditText.setText(text);
        }

        /**
         * Set the Dialog message from String
         *
         * @param message
         * @return
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         *
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            // A styled resource comes back as plain text.
            this.message = context.getString(message);
            return this;
        }

        /**
         * Set the Dialog message from Html
         *
         * @param message
         * @return
         */
        public Builder setMessageHtml(String message) {
            this.htmlMessage = message;
            return this;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            // The resource id is resolved at once with the Builder's context, so an id that is not
            // a string resource throws here rather than in create.
            this.title = context.getString(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Set the Dialog one Button resource Id and it's listener
         *
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            // The text is resolved from the resource now; the listener may be null, in which case
            // create shows the button but attaches no click handler.
            this.positiveButtonText = context
                    .getString(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the Dialog one Button String and it's listener
         *
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the Dialog other Button resource Id and it's listener
         *
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context
                    .getString(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set the Dialog other Button String and it's listener
         *
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public AlertDialogForRepay create() {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each create call builds a new dialog and layout, so one Builder can produce several
            // dialogs that share the same listeners.
            final AlertDialogForRepay dialog = new AlertDialogForRepay(context,
                    R.style.Dialog);

            View layout = inflater.inflate(R.layout.dialog_alert_for_text, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the confirm button
            if (positiveButtonText != null) {
                ((TextView) layout.findViewById(R.id.btn_cancel))
                        .setText(positiveButtonText);
                // The positive text and listener go on the view with id btn_cancel; the listener
                // receives the dialog and BUTTON_POSITIVE, and the dialog stays open unless the
                // listener dismisses it.
                if (positiveButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.btn_cancel))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(
                                            dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.btn_confirm))
                        .setText(negativeButtonText);
                // Mirrors the positive branch on the btn_confirm view with BUTTON_NEGATIVE; with
                // no negative text the view is set to GONE so it takes no space.
                if (negativeButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.btn_confirm))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.btn_confirm).setVisibility(View.GONE);
            }
            // message and htmlMessage share text_msg; the HTML one is applied afterwards, so when
            // both are set the HTML text wins.
            if (message != null) {
                ((TextView) layout.findViewById(R.id.text_msg)).setText(message);
            }
            // set the title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.text_title)).setText(title);
            }
            // set the message
            if (htmlMessage != null) {
                ((TextView) layout.findViewById(R.id.text_msg))
                        .setText(Html.fromHtml(htmlMessage));
            }
            // A custom content view goes below the message.
            if (contentView != null) {
                ((ViewGroup) layout).addView(contentView, 2);
            }

            text_decript = (TextView)layout.findViewById(R.id.text_decript);
            final String text_descript;
            // textRepayHint is read as label#target: the part before the first '#' becomes the
            // hint label and the part after it the page opened on tap. For "a#b" the label is a
            // and the target b; for "a" the label is a and the target null; for "#" split returns
            // no elements, so the label is null.
            if(SharedPreferencesUtil.getString(context, "textRepayHint").split("#")!=null&&SharedPreferencesUtil.getString(context, "textRepayHint").split("#").length>=1){
                text_descript = SharedPreferencesUtil.getString(context, "textRepayHint").split("#")[0] ;
            }else{
                text_descript = null;
            }
            final String text_descript_url;
            // Any third or later '#'-separated part is ignored; only index 1 is taken as the
            // target.
            if(SharedPreferencesUtil.getString(context, "textRepayHint").split("#")!=null&&SharedPreferencesUtil.getString(context, "textRepayHint").split("#").length>1){
                text_descript_url = SharedPreferencesUtil.getString(context, "textRepayHint").split("#")[1] ;
            }else{
                text_descript_url = null;
            }

            if(text_descript==null){
                // INVISIBLE rather than GONE keeps the hint's space in the layout, so the spacing
                // stays the same whether or not a hint exists.
                text_decript.setVisibility(View.INVISIBLE);
            }else{
                text_decript.setVisibility(View.VISIBLE);
                text_decript.setText(text_descript);
                text_decript.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The hint opens ActivityAbout with a fixed title and the target part as
                        // url, which is null when the preference had no '#'. Because it starts
                        // from the Builder's context, that context must allow startActivity
                        // without FLAG_ACTIVITY_NEW_TASK, as an Activity does.
                        Intent toPayDescript=new Intent(context, ActivityAbout.class);
                        toPayDescript.putExtra("title", "说明");
                        toPayDescript.putExtra("url", text_descript_url);
                        context.startActivity(toPayDescript);
                    }
                });
            }

            // The filled layout becomes the dialog's content before returning; the caller still
            // has to call show.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
