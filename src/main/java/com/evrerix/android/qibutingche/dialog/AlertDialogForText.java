/*
 * Builds a themed text alert dialog from an inflated layout. The Builder collects a title, a plain
 * or HTML message, up to two button labels with their click listeners, and an optional extra view.
 * create() then applies whichever of these were set to the layout before returning the dialog.
 * Fields left null keep the layout's own text, and a button whose label was never set is removed
 * from the layout. The dialog itself only turns off closing on an outside touch; showing and
 * dismissing it are left to the caller and the button listeners.
 */
package com.evrerix.android.qibutingche.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerix.android.qibutingche.R;

/**
 * 只显示一个提示框
 */
public class AlertDialogForText extends Dialog {


	public AlertDialogForText(Context context, int theme) {
		super(context, theme);
	}

    //dialog显示时会调用
    @Override
    protected void onStart() {
        super.onStart();
    }

    //第一次创建时会调用
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the dialog's window no longer close it, so the user has to use a button;
        // the Back key is not affected by this call.
        setCanceledOnTouchOutside(false);
    }

    //用此类来建立对话框
    public static class Builder {
        /**
         * Each text field stays null until its setter runs, and create() treats null as not set.
         */
        private String message;//内容
        private String title;//标题
        private String positiveButtonText;//按钮1
        private String negativeButtonText;//按钮2
        /**
         * Extra view that create() inserts into the inflated layout; null adds nothing.
         */
        private View contentView;
        private Context context;

        private EditText mEditText;

        public Builder(Context context) {
            this.context = context;
        }

        public String getInputString() {
            return mEditText.getText().toString().trim();
        }

        public void setInputString(String t) {
            mEditText.setText(t);
        }

        /**
         * 设置显示内容
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 关于使用html格式
         */
        private String htmlMessage;
        /**
         * Kept apart from the plain message; when both are set, create() applies this one last, so
         * the HTML text replaces the plain one in text_msg.
         */
        public Builder setMessageHtml(String message) {
            this.htmlMessage = message;
            return this;
        }

        /**
         * 设置显示内容
         */
        public Builder setMessage(int message) {
            // The int overloads take a string resource id and resolve it at once through the
            // Builder's context, so the resource must exist when the setter is called, not only at
            // create().
            this.message = context.getString(message);
            return this;
        }

        /**
         * 设置标题
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        /**
         * 设置标题
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 自定义内容视图
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * 两个按钮各自的点击监听器
         */
        OnClickListener positiveButtonClickListener, negativeButtonClickListener;

        /**
         * 设置选择按钮1
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         OnClickListener listener) {
            // Label and listener are set together; a null listener keeps the button visible but
            // wires no click handler to it.
            this.positiveButtonText = context.getString(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * 设置选择按钮1
         */
        public Builder setPositiveButton(String positiveButtonText,
                                         OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * 设置选择按钮2
         */
        public Builder setNegativeButton(int negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = context.getString(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 设置选择按钮2
         */
        public Builder setNegativeButton(String negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 创建对话框
         */
        public AlertDialogForText create() {
            // 加载布局文件
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 实例化自定义风格Dialog
            final AlertDialogForText dialog = new AlertDialogForText(context,R.style.Dialog);
            // Inflated without a parent, so its size comes from the FILL_PARENT width and
            // WRAP_CONTENT height passed on the next line.
            final View layout = inflater.inflate(R.layout.dialog_alert_for_text, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The positive label and listener go to the view with id btn_cancel. Its click handler
            // only forwards to the listener with BUTTON_POSITIVE and does not dismiss the dialog,
            // so the listener must do that if needed.
            if (positiveButtonText != null) {
                ((TextView) layout.findViewById(R.id.btn_cancel)).setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // 如果没有确定按钮，则设置确定按钮的消失
                layout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            }

            // Mirrors the positive branch: the negative label and listener go to btn_confirm and
            // report BUTTON_NEGATIVE.
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.btn_confirm)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // 如果取消按钮为空的话，则设置取消按钮消失
                layout.findViewById(R.id.btn_confirm).setVisibility(View.GONE);
            }

            // A null message leaves whatever text the layout gives text_msg.
            if (message != null) {
                ((TextView) layout.findViewById(R.id.text_msg)).setText(message);
            }

            if (title != null) {
                ((TextView) layout.findViewById(R.id.text_title)).setText(title);
            }

            // Html.fromHtml turns tags such as <b> into styled spans before they reach the
            // TextView.
            if (htmlMessage != null) {
                ((TextView) layout.findViewById(R.id.text_msg)).setText(Html.fromHtml(htmlMessage));
            }

            // A custom content view goes below the message.
            if (contentView != null) {
                ((ViewGroup) layout).addView(contentView, 2);
            }

            // The dialog is returned unshown; the caller decides when to call show().
            dialog.setContentView(layout);
            return dialog;
        }
    }


}
