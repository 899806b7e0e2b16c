/*
 * Full-screen onboarding pager with a dot indicator. Either the skip link or the enter button on
 * the last page opens the main screen, stores that the guide was seen, and closes the guide.
 * isShowGuide reads the same preference and returns true until enterApp has stored false.
 */
package com.free.base.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.SPUtils;
import com.free.base.R;
import me.relex.circleindicator.CircleIndicator;
import com.free.base.utils.IntentActions;

public class GuideActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private CircleIndicator circleIndicator;
    private View tvEnter;
    private View tvSkip;

    private void enterApp() {
        Intent mainActivityIntent = new Intent();
        mainActivityIntent.setAction(IntentActions.getAction(".MAIN"));
        startActivity(mainActivityIntent);
        // Once this is stored, isShowGuide returns false on later launches.
        SPUtils.getInstance().put("key_guide_first_open", false);
        finish();
    }

    private void init() {
        viewPager = findViewById(R.id.viewPager);
        circleIndicator = findViewById(R.id.indicator);
        tvEnter = findViewById(R.id.btnGo);
        tvEnter.setOnClickListener(this);
        tvSkip = findViewById(R.id.tvSkip);
        tvSkip.setOnClickListener(this);

        GuidePagerAdapter adapter = new GuidePagerAdapter();
        viewPager.setAdapter(adapter);
        circleIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The last page shows the enter button instead of skip
                if (position == 2) {
                    tvEnter.setVisibility(View.VISIBLE);
                    tvSkip.setVisibility(View.GONE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    tvEnter.setVisibility(View.INVISIBLE);
                    tvSkip.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    public static boolean isShowGuide() {
        // Defaults to true, so an install with no stored value shows the guide.
        return SPUtils.getInstance().getBoolean("key_guide_first_open", true);
    }

    public static void startGuideActivity(Activity activity) {
        activity.startActivity(new Intent(activity, GuideActivity.class));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnGo || id == R.id.tvSkip) {
            enterApp();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide);
        // Exits before init when there is no intent, so no views get wired.
        if (getIntent() == null) {
            finish();
            return;
        }
        init();
    }
}
