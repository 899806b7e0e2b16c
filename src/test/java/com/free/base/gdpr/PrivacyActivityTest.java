/*
 * Starts PrivacyActivity with each launch action and follows where accepting leads. For the two
 * consent-on-load actions, the consent form, an AlertDialog, is showing once the main looper is
 * idled, and accepting finishes the screen. From settings it simply returns, and otherwise it
 * opens the main screen. With no action, the first accept shows the form, and after a choice is
 * made the second accept opens GuideActivity.
 */
package com.free.base.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.free.base.R;
import com.free.base.guide.GuideActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Before
    public void setUp() {
        // Preferences are cleared so that values left by earlier tests cannot change which path
        // the activity takes.
        SPUtils.getInstance().clear();
    }

    private static PrivacyActivity start(String action) {
        // A null action is allowed and gives the first-run path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).setAction(action);
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    }

    private static void loadForm() {
        // Idling runs the main-looper work queued while the activity started, which is what shows
        // the form for the consent actions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void accept(PrivacyActivity activity) {
        activity.findViewById(R.id.btnAccept).performClick();
    }

    @Test
    public void fromSettingsAcceptGoesBack() {
        PrivacyActivity activity = start(PrivacyActivity.SHOW_CONSENT_WHEN_LOAD_FROM_SETTINGS);
        loadForm();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        accept(activity);
        assertTrue(activity.isFinishing());
        // No activity is started, so finishing returns to the screen that opened this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void consentOnLoadAcceptOpensMainScreen() {
        PrivacyActivity activity = start(PrivacyActivity.SHOW_CONSENT_WHEN_LOAD);
        loadForm();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        accept(activity);
        assertEquals("com.free.allconnect.MAIN", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunAcceptShowsConsentFormOnceThenGuide() {
        PrivacyActivity activity = start(null);
        loadForm();
        // not shown on load, only on accept
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        accept(activity);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertFalse(activity.isFinishing());
        // Choosing item 1 records NON_PERSONALIZED, as the next line checks.
        shadowOf(form).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());

        // Once a consent is chosen, the same button leaves for the guide instead of showing the
        // form again.
        accept(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
