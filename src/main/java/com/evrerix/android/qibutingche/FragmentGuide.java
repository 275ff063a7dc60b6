/*
 * Shows one guide page: a background image chosen by resource id and an enter button whose tap
 * posts a GuideBtnEvent on the default EventBus for subscribers elsewhere. newInstance sets the
 * image id and button visibility on the instance, and onCreateView applies them.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerix.android.qibutingche.event.GuideBtnEvent;
import com.evrerix.android.qibutingche.fragment.BaseFragment;

import de.greenrobot.event.EventBus;

public class FragmentGuide extends BaseFragment {
	private ImageView iv_guide;
	private TextView btn_enter;
	public boolean btnVisable = true;
	public int resId= 0;
	/**
	 * The values stored here take effect only when onCreateView runs.
	 */
	public static FragmentGuide newInstance(boolean visable, int id){
		FragmentGuide fragment = new FragmentGuide();
		fragment.resId = id;
		fragment.btnVisable =visable;
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_guide, container,false);
        iv_guide = (ImageView)rl.findViewById(R.id.iv_guide);
        btn_enter = (TextView)rl.findViewById(R.id.btn_enter);
        btn_enter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	//发布事件
            	EventBus.getDefault().post(new GuideBtnEvent());
            }
        });
        //图片id
        setDrowable(resId);
      setBtnVisable(btnVisable);
		return rl;
	}
	/**
	 * Needs onCreateView to have bound the views first; INVISIBLE keeps the button's space in the
	 * layout.
	 */
	public void setBtnVisable(boolean visable){
		if(visable){
			btn_enter.setVisibility(View.VISIBLE);
		}else{
			btn_enter.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * An id of 0, the default, clears the background.
	 */
	public void setDrowable(int resid){
		//设置背景资源
		iv_guide.setBackgroundResource(resid);
	}
}
