/*
 * Exercises BaseActivity's consent check, loading dialog and rate tip through a PrivacyActivity
 * brought to resumed after preferences are cleared. Each test changes SPUtils or
 * ConsentInformation, or calls a show or hide method. It reads the result back through the
 * activity, the dialog shadow or the fragment manager, idling the main looper so posted fragment
 * transactions run before the check.
 */
package com.free.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.free.base.dialog.LoadingDialog;
import com.free.base.gdpr.PrivacyActivity;
import com.free.base.rate.fragment.RateTipsFragment;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** BaseActivity's services, through PrivacyActivity (a BaseActivity). */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private ActivityController<PrivacyActivity> controller;
    private PrivacyActivity activity;

    @Before
    public void setUp() {
        // Preferences are cleared before the activity is built, so an is_vip left by an earlier
        // test cannot change needCollectConsent.
        SPUtils.getInstance().clear();
        // setup runs create, start and resume, so the activity can show dialogs and host
        // fragments.
        controller = Robolectric.buildActivity(PrivacyActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void needCollectConsentOnlyForUndecidedEeaUsersWithoutVip() {
        ConsentInformation consent = ConsentInformation.getInstance(activity);
        // unknown location counts as EEA, nothing decided yet
        assertTrue(activity.needCollectConsent());
        // Each check changes one input away from the undecided EEA baseline: VIP on, a decided
        // status, then a non-EEA debug geography. Each of these makes the answer false.
        SPUtils.getInstance().put("is_vip", true);
        assertFalse(activity.needCollectConsent());
        SPUtils.getInstance().put("is_vip", false);
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        assertFalse(activity.needCollectConsent());
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        assertFalse(activity.needCollectConsent());
    }

    @Test
    public void loadingDialogShowsMessageAndHides() {
        activity.showProgressDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is taken as the latest one shown, so nothing else may show a dialog between
        // these calls.
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.loading),
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        activity.dismissProgressDialog();
        assertFalse(dialog.isShowing());

        // leaving the screen closes it too
        activity.showProgressDialog();
        // Only lifecycle calls run here and dismissProgressDialog is not called, so the lifecycle
        // alone must hide the dialog.
        controller.pause().stop();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateTipsFragmentShowsOpensStoreAndHides() {
        activity.showRateTipsFragment(android.R.id.content);
        // Idling runs the posted fragment transaction, so findFragmentById can see the tip.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tips = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(tips instanceof RateTipsFragment && tips.isAdded());

        // its button opens the store page and closes the tip
        tips.getView().findViewById(R.id.btnRate).performClick();
        // The click starts a view of the store page for this package, then the idle lets the tip's
        // removal commit.
        assertEquals("market://details?id=com.free.allconnect",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));

        activity.showRateTipsFragment(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        // The reference taken before removal is added again, which shows that showing the tip
        // reuses the same fragment instance.
        assertTrue(tips.isAdded());
        activity.hideRateTipsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tips.isAdded());
    }
}
