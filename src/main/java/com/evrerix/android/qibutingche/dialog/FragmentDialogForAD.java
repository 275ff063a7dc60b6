/*
 * Shows two ad images in a ViewFlipper inside an untitled dialog and flips between them by
 * horizontal drags. onCreateView builds one ImageView per image URL through getImageView, adds
 * them to the flipper and registers this fragment as its touch listener. onTouch compares each
 * move against the x recorded at touch-down and flips with vertical slide animations.
 */
package com.evrerix.android.qibutingche.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.evrerix.android.qibutingche.MyApplication;
import com.evrerix.android.qibutingche.R;
import com.evrerix.android.qibutingche.bean.AdBean;

import java.util.ArrayList;

public class FragmentDialogForAD extends DialogFragment implements View.OnTouchListener {
    ViewFlipper vp;
    private ArrayList<AdBean> adList = new ArrayList<AdBean>();
    /**
     * The x of the last touch-down or the last flip, in the flipper's coordinates; onTouch
     * measures drag distance from it.
     */
    float startX=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* 隐藏标题栏 */
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_dialog_for_ad, container, false);
        vp = (ViewFlipper) rl.findViewById(R.id.vf);
        vp.setOnTouchListener(this);



        AdBean ad1=new AdBean();
        ad1.setImg("http://cdn.sample-host.example/images/road.jpg");
        adList.add(ad1);

        AdBean ad2=new AdBean();
        ad2.setImg("http://cdn.sample-host.example/images/banner.android.jpg");
        adList.add(ad2);

        vp.addView(getImageView("http://cdn.sample-host.example/images/road.jpg"));
        vp.addView(getImageView("http://cdn.sample-host.example/images/banner.android.jpg"));



        // The flipper starts on child 0; showNext moves it to the second image, and because the
        // flipper wraps around, further showNext calls cycle back to the first.
        vp.showNext();
        return rl;
    }
    private ImageView getImageView(String url) {
        ImageView image = new ImageView(getActivity());
        // Each image fills the flipper, and CENTER_CROP scales it to cover the whole area,
        // cropping whatever overflows.
        ViewGroup.LayoutParams layoutparms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        image.setLayoutParams(layoutparms);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setTag(url);
        MyApplication.IMAGE_CACHE.get(url, image);
        return image;
    }

    public static FragmentDialogForAD newInstance() {
        FragmentDialogForAD dialog = new FragmentDialogForAD();
        return dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX=event.getX();
                break;
            // ACTION_UP needs no work because any flips already happened during the move events.
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // startX moves to the point of each flip, so a drag flips once per 100 px.
                if(event.getX()-startX>100){
                    vp.setInAnimation(getActivity(), R.anim.slide_in_from_bottom);
                    vp.setOutAnimation(getActivity(), R.anim.slide_out_to_top);
                    vp.showPrevious();
                    startX=event.getX();
                }else if(startX-event.getX()>100){
                    vp.setInAnimation(getActivity(), R.anim.slide_out_to_top);
                    vp.setOutAnimation(getActivity(), R.anim.slide_in_from_bottom);
                    vp.showNext();
                    startX=event.getX();

                }
                break;
        }
        return true;   //注意此处必须返回true 否则获取不到完整动作序列
    }
}
