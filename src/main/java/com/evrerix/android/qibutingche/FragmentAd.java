/*
 * Shows one ad image on a single page and, when the ad has a real click target, opens that target
 * in ActivityAbout on tap. newInstance stores the AdBean directly in a field, so mAdBean must
 * already be set when onCreateView reads its image and click URL.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrerix.android.qibutingche.bean.AdBean;
import com.evrerix.android.qibutingche.fragment.BaseFragment;

/**
 * 广告图片展示Fragment
 */
public class FragmentAd extends BaseFragment {

    private ImageView ad;

    public AdBean mAdBean;

    public static FragmentAd newInstance(AdBean adBean) {
        FragmentAd fragment = new FragmentAd();
        fragment.mAdBean = adBean;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_ad, container, false);
        ad = (ImageView) rl.findViewById(R.id.ad);
        ad.setTag(mAdBean.getImg());
        // The image is requested from the shared MyApplication.IMAGE_CACHE with the same URL the
        // view carries as its tag.
        MyApplication.IMAGE_CACHE.get(mAdBean.getImg(), ad);
        // The plain | evaluates both comparisons, so getClickUrl must not return null; a click URL
        // of "" or "#" leaves the image with no listener.
        if(!(mAdBean.getClickUrl().equals("") | mAdBean.getClickUrl().equals("#"))){
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toActivityAbout = new Intent(getActivity(), ActivityAbout.class);
                    toActivityAbout.putExtra("title", "活动");
                    toActivityAbout.putExtra("url", mAdBean.getClickUrl());
                    getActivity().startActivity(toActivityAbout);
                }
            });
        }
        return rl;
    }
}
