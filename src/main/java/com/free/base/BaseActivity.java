/*
 * Base activity that inflates the layout given to its constructor, hands view setup to the
 * subclass through initViews, and keeps lifecycle flags that other methods check before they touch
 * fragments. A loading dialog is created on request and dismissed when the activity stops. A
 * rate-tips fragment is placed into a container chosen by the caller, but it is removed only while
 * the activity is resumed. A hide request made at another time stays in a flag, and onResume
 * carries it out. Two consent helpers query the consent SDK: one refreshes and logs consent info,
 * and the other decides whether consent still has to be collected.
 */
package com.free.base;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.logging.util.Logger;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.free.base.dialog.LoadingDialog;
import com.free.base.rate.dialog.RateTipsDialog;
import com.free.base.rate.fragment.RateTipsFragment;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * When true, checkConsentEveryLaunch registers test devices and forces the EEA debug
     * geography; nothing in this class sets it.
     */
    protected boolean debug;
    /**
     * Set false in onCreate and true in onDestroy, each time after the superclass call.
     */
    protected boolean isDestroyed;
    /**
     * True between onResume and onPause; hideRateTipsFragment runs its transaction only while this
     * is true.
     */
    protected boolean isResumed;
    protected boolean isVisible;
    /**
     * Whether the rate tips fragment should be on screen; showRateTipsFragment sets it,
     * hideRateTipsFragment clears it, and onResume reads it.
     */
    private boolean isShowingRateTips;
    /**
     * Created on the first show and reused by later shows, so the layout id passed to the first
     * call is the one that stays.
     */
    private RateTipsFragment rateTipsFragment;
    private LoadingDialog progressDialog;

    /**
     * Inflated in onCreate; each subclass supplies it through the constructor.
     */
    private int layoutResId;

    public BaseActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Refreshes consent info asynchronously; the listener only logs the outcome and changes no
     * field or form.
     */
    protected void checkConsentEveryLaunch() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(BaseActivity.this);
        if (debug) {
            // Register the test devices and force the EEA geography so the consent form can be tested
            String ids = "TEST_DEVICE_ID_1,TEST_DEVICE_ID_2,TEST_DEVICE_ID_3";
            if (!TextUtils.isEmpty(ids)) {
                for (String id : ids.split(",")) {
                    consentInformation.addTestDevice(id);
                }
            }
            consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The callback may run after this activity is gone, so the EEA flag is read
                // through the application context.
                boolean inEea = ConsentInformation.getInstance(Utils.getApp()).isRequestLocationInEeaOrUnknown();
                Logger.log("consentStatus = " + consentStatus
                        + " isRequestLocationInEeaOrUnknown = " + inEea);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Logger.debug("errorDescription = " + errorDescription);
            }
        });
    }


    /**
     * The reference is cleared only when the dialog was showing; a dialog that exists but is not
     * showing keeps its reference.
     */
    protected void dismissProgressDialog() {
        if (isProgressDialogShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void hideRateTipsFragment() {
        // The flag is cleared even when no transaction runs, so the request to hide is recorded
        // while paused or before any fragment exists, and carried out by onResume.
        isShowingRateTips = false;
        if (rateTipsFragment != null && isResumed) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(rateTipsFragment);
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void initViews();

    protected boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Check whether GDPR user authorization is needed for the current user
     */
    protected boolean needCollectConsent() {
        // Users stored as VIP never need consent, wherever they are.
        boolean isVip = SPUtils.getInstance().getBoolean("is_vip");
        if (isVip) {
            return false;
        }
        // Example: a non-VIP user in the EEA whose status is UNKNOWN gets true; the same user
        // after choosing PERSONALIZED gets false, and a user outside the EEA gets false.
        boolean isEeaOrUnknown = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
        ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        //The user needs GDPR's notification in eea, while the user did not determine whether to agree or reject the GDPR consent form
        return isEeaOrUnknown && consentStatus == ConsentStatus.UNKNOWN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        // The layout must be set before initViews so that subclasses can find their views.
        setContentView(layoutResId);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        isResumed = true;
        // When no show is pending, the hide runs again, so a removal that was skipped while paused
        // is committed now.
        if (!isShowingRateTips) {
            hideRateTipsFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop means a dialog never lasts past the visible period; callers must show
        // it again after a restart.
        dismissProgressDialog();
        isVisible = false;
    }

    protected void showError(int errorRes) {
        ToastUtils.showShort(errorRes);
    }

    protected void showProgressDialog() {
        // The default message is the loading string resource.
        showProgressDialog(R.string.loading);
    }

    protected void showProgressDialog(int messageRes) {
        showProgressDialog(getString(messageRes));
    }

    protected void showProgressDialog(String message) {
        // Each call builds a new dialog and overwrites the field; because it is not cancelable,
        // only dismissProgressDialog closes it.
        progressDialog = new LoadingDialog(this, R.style.DarkDialog);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void showRateTipsDialog() {
        // Uses the framework fragment manager, not the support manager used for the rate tips
        // fragment.
        RateTipsDialog.getInstance().show(getFragmentManager(), RateTipsDialog.TAG);
    }

    protected void showRateTipsFragment(int containerId) {
        // Passes layout id 0 through to RateTipsFragment.newInstance.
        showRateTipsFragment(containerId, 0);
    }

    protected void showRateTipsFragment(int containerId, int layoutResId) {
        // The flag is set before the transaction, so onResume will not remove the fragment even
        // when the commit throws.
        isShowingRateTips = true;
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (rateTipsFragment == null) {
                rateTipsFragment = RateTipsFragment.newInstance(layoutResId);
            }
            // replace swaps out whatever the container holds; exceptions, such as a commit after
            // state is saved, are printed and swallowed.
            transaction.replace(containerId, rateTipsFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
