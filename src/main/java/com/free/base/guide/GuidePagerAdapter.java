/*
 * Supplies a ViewPager with one centered white TextView per guide string, creating each page on
 * demand and removing it when the pager drops it.
 */
package com.free.base.guide;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.base.R;

/**
 * The guide's three pages, each a line of text.
 */
public class GuidePagerAdapter extends PagerAdapter {
    private static final int[] PAGES = {R.string.guide_page_1, R.string.guide_page_2, R.string.guide_page_3};

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so matching is by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(container.getContext());
        page.setText(PAGES[position]);
        page.setGravity(Gravity.CENTER);
        // 22 is in sp, the unit setTextSize uses by default; 0xFFFFFFFF is opaque white.
        page.setTextSize(22);
        page.setTextColor(0xFFFFFFFF);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
