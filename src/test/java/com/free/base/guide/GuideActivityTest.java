/*
 * Checks both ways out of GuideActivity's three-page pager: the enter button on the last page, and
 * skip on the first. Each run clears preferences so that isShowGuide starts true. Leaving must
 * open the main screen, finish the guide and turn isShowGuide false.
 */
package com.free.base.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.blankj.utilcode.util.SPUtils;
import com.free.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    private static void leaveBy(int buttonId, boolean toLastPage) {
        // Clearing is what makes isShowGuide true again at the start of each test.
        SPUtils.getInstance().clear();
        assertTrue(GuideActivity.isShowGuide());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View enter = guide.findViewById(R.id.btnGo);
        View skip = guide.findViewById(R.id.tvSkip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.INVISIBLE, enter.getVisibility());
        if (toLastPage) {
            ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
            assertEquals(3, pager.getAdapter().getCount());
            // Index 2 is the last of three pages; moving there swaps skip to GONE and enter to
            // VISIBLE.
            pager.setCurrentItem(2);
            assertEquals(View.VISIBLE, enter.getVisibility());
            assertEquals(View.GONE, skip.getVisibility());
        }

        guide.findViewById(buttonId).performClick();

        assertEquals("com.free.allconnect.MAIN", shadowOf(guide).getNextStartedActivity().getAction());
        assertTrue(guide.isFinishing());
        // This now reads false, so leaving is what records that the guide was seen.
        assertFalse(GuideActivity.isShowGuide());
    }

    @Test
    public void lastPageShowsEnterWhichOpensMainScreen() {
        leaveBy(R.id.btnGo, true);
    }

    @Test
    public void skipOpensMainScreen() {
        leaveBy(R.id.tvSkip, false);
    }
}
