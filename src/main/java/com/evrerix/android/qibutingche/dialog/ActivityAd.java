/*
 * Presents a pager of ads in a window sized as a fraction of the screen, with a page indicator and
 * a close button. onCreate sets the layout, scales the window by the adWidth and adHeight floats
 * stored through SharedPreferencesUtil, then calls init. init builds AdBeans from the stored
 * ';'-separated image and click lists and feeds them to FragmentADAdapte. Tapping btn_close
 * finishes the activity.
 */
package com.evrerix.android.qibutingche.dialog;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrerix.android.qibutingche.BaseFragmentActivity;
import com.evrerix.android.qibutingche.R;
import com.evrerix.android.qibutingche.adapter.FragmentADAdapte;
import com.evrerix.android.qibutingche.bean.AdBean;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class ActivityAd extends BaseFragmentActivity implements View.OnClickListener {
    FragmentADAdapte mFragmentADAdapte;
    ViewPager mPager;
    PageIndicator mIndicator;
    TextView btn_close;
    private ArrayList<AdBean> adList = new ArrayList<AdBean>();

    /**
     * 管理UI逻辑的Activity
     */
    /**
     * 1、展示广告界面的尺寸
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        Window window = getWindow();
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
        // Each stored float is a fraction of the screen: on a screen 1080 px wide with adWidth
        // 0.8, p.width = (int)(1080 × 0.8) = 864.
        p.width = (int) (d.getWidth() * SharedPreferencesUtil.getFloat(mMyApplication, "adWidth")); // 宽度按屏幕宽度的比例设置
        p.height = (int) (d.getHeight() * SharedPreferencesUtil.getFloat(mMyApplication, "adHeight"));
        // The new size takes effect only once the changed attributes are written back with
        // setAttributes.
        window.setAttributes(p);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * 2、获取广告图片
     */

    public void init() {
        String adPicStr = SharedPreferencesUtil.getString(mMyApplication, "adPic"); //广告图片地址集合
        String adUrlStr = SharedPreferencesUtil.getString(mMyApplication, "adUrl"); //广告图片点击地址集合 ;分隔
        // Both lists are ';'-separated and paired by index, so the i-th click URL belongs to the
        // i-th image. split drops trailing empty entries: "u1;;" gives one element. An image
        // without a click URL gets "", which leaves it not clickable.
        String[] adPic = adPicStr.split(";");             //拆分后的广告图片地址
        String[] adUrl = adUrlStr.split(";");             //拆分后的广告图片点击地址

        // One AdBean is made per image entry; an empty adPic string splits into a single empty
        // element, so it still yields one page.
        for (int i = 0; i < adPic.length; i++) {
            AdBean ad = new AdBean();
            ad.setImg(adPic[i]);
            ad.setClickUrl(i < adUrl.length ? adUrl[i] : "");
            adList.add(ad);
        }


        mFragmentADAdapte = new FragmentADAdapte(getSupportFragmentManager(), adList);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mFragmentADAdapte);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The pager gets its adapter first because setViewPager needs a pager that already has an
        // adapter to read the page count from.
        mIndicator.setViewPager(mPager);
        btn_close = (TextView) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);
    }

    /**
     * 3、关闭广告弹出框
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            default:
                break;
        }
    }
}
