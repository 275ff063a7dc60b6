/*
 * Feeds a pager with one FragmentGuide page per drawable in ICONS, and marks the last page that is
 * currently counted with a true flag. setCount can shorten the pager; the flag then moves to the
 * new last page.
 */
package com.evrerix.android.qibutingche.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evrerix.android.qibutingche.FragmentGuide;
import com.evrerix.android.qibutingche.R;

public class FragmentGuideAdapte extends FragmentPagerAdapter {
	protected static final int[] ICONS = new int[] { R.drawable.guide_1,
			R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4 };

	private int mCount = ICONS.length;

	public FragmentGuideAdapte(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// With the default count of 4, only position 3 gets true.
		return position == (mCount-1) ? FragmentGuide.newInstance(true, ICONS[position])
				: FragmentGuide.newInstance(false, ICONS[position]);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		// Counts from 1 to ICONS.length are accepted; any other value is ignored. For example,
		// setCount(2) leaves pages 0 and 1, and page 1 becomes the flagged page.
		if (count > 0 && count <= ICONS.length) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

}
