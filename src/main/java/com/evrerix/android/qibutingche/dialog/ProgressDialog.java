/*
 * Shows a modal animated spinner with a message and, while it is open, turns download events into
 * status text. The three-argument constructor stores the message, falling back to a fixed prompt
 * when it is null or empty. onCreate inflates the layout, subscribes to the default EventBus and
 * starts the frame animation, and cancel() undoes the subscription and stops the animation.
 */
package com.evrerix.android.qibutingche.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerix.android.qibutingche.R;
import com.evrerix.android.qibutingche.event.DownloadApkEvent;

import de.greenrobot.event.EventBus;

public class ProgressDialog extends Dialog {
	
	private String msg;
	private Context context;
	private TextView text;
	private ImageView dialog_progress;
	private AnimationDrawable anim;
	
	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, String msg, int theme) {
		super(context, theme);
		this.context = context;
		this.msg = msg;
		if (this.msg == null || this.msg.equals("")) {
			this.msg = "请稍候!";
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_app_progress);

		EventBus.getDefault().register(this);

		text = (TextView) findViewById(R.id.text_dialog_progress);
		text.setText(msg);
		dialog_progress = (ImageView) findViewById(R.id.dialog_progress);
		dialog_progress.setImageResource(R.drawable.animation_progress_2);
		anim = (AnimationDrawable) dialog_progress.getDrawable();
		anim.start();

		setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
	}

	// dialog显示时会调用
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void cancel() {
		super.cancel();
		EventBus.getDefault().unregister(this);
		anim.stop();
	}

	/**
	 * EventBus calls this on the main thread for each posted DownloadApkEvent while the dialog is
	 * subscribed. Percent -1 and -2 are shown as fixed status texts; any other value is shown as
	 * its bare number, so 42 becomes "42".
	 */
	public void onEventMainThread(final DownloadApkEvent dae) {
		if(dae.getPercent()==-1){
			text.setText("更新取消");
		}else if(dae.getPercent()==-2){
			text.setText("更新失败");
		}else{
			text.setText(""+dae.getPercent());
		}
	}

}
