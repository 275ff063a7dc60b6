/*
 * Pages one FragmentAd per AdBean, building each fragment from its bean only when the pager asks
 * for it. The page count follows the list size, so the list must not be null.
 */
package com.evrerix.android.qibutingche.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evrerix.android.qibutingche.FragmentAd;
import com.evrerix.android.qibutingche.bean.AdBean;

import java.util.List;

public class FragmentADAdapte extends FragmentPagerAdapter {

	private List<AdBean> adList;

	public FragmentADAdapte(FragmentManager fm, List<AdBean> adList) {
		super(fm);
		this.adList = adList;
	}

	@Override
	public Fragment getItem(int position) {
		// The fragment gets the bean at the same index, so page order is list order.
		return FragmentAd.newInstance(adList.get(position));
	}

	@Override
	public int getCount() {
		return adList.size();
	}

}
