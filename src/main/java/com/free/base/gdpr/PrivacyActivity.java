/*
 * Shows a privacy notice and, for users whose location is in the EEA or unknown, loads the consent
 * form each time the activity resumes. While the form loads, the accept button is hidden behind a
 * progress bar, and it comes back on load or on error. The intent action picked by the caller
 * decides the flow. With either SHOW_CONSENT action, the form appears as soon as it loads and
 * accept leads to settings or the main screen. Any other launch shows the form on the first accept
 * tap and then moves on to the guide. Choosing ad-free in the form opens the purchase screen.
 */
package com.free.base.gdpr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.logging.util.Logger;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.free.base.BaseActivity;
import com.free.base.R;
import com.free.base.guide.GuideActivity;
import com.free.base.utils.IntentActions;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent action that shows the form once it loads and opens the main screen on accept.
     */
    public static final String SHOW_CONSENT_WHEN_LOAD = "show_consent_when_load";
    /**
     * Like the action above, but accept only finishes, which returns the user to the screen that
     * launched this one.
     */
    public static final String SHOW_CONSENT_WHEN_LOAD_FROM_SETTINGS = "show_consent_when_load_from_settings";

    private TextView btnAccept;
    private ConsentForm consentForm;
    /**
     * Set true when the form reports it has loaded; nothing in this class resets it.
     */
    private boolean consentFormLoaded;

    /**
     * Reset on each resume in the EEA and set when the form opens; onAccept reads it so a tap does
     * not reopen a form already seen since the last resume.
     */
    private boolean hasShowConsent;
    private ProgressBar btnProgressBar;
    /**
     * Copied from the launching intent in initViews and compared with the two action constants.
     */
    public String action;

    public PrivacyActivity() {
        super(R.layout.activity_privacy);
    }

    /**
     * Each call builds a new form and replaces the previous one; the accept button stays hidden
     * until the load or error callback arrives.
     */
    private void buildAndShowConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy.example/privacy-policy");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        showLoadingProgress();
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        //loaded
                        Logger.log("onConsentFormLoaded");
                        consentFormLoaded = true;
                        showAcceptBtn();
                        if (TextUtils.equals(action, SHOW_CONSENT_WHEN_LOAD)
                                || TextUtils.equals(action, SHOW_CONSENT_WHEN_LOAD_FROM_SETTINGS)) {
                            // The form is shown only while resumed, because the load callback can
                            // arrive after the user has left the screen.
                            if (consentForm != null && isResumed) {
                                consentForm.show();
                            }
                        }
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        //closed
                        Logger.log("onConsentFormClosed userPrefersAdFree = " + userPrefersAdFree);
                        // The ad-free option is added only when hasIabActivity found a handler, so
                        // this opens that purchase screen.
                        if (userPrefersAdFree) {
                            goIabPage();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Logger.log("onConsentFormError errorDescription = " + errorDescription);
                        // On error the accept button comes back, so the user can continue without
                        // the form.
                        showAcceptBtn();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        //opened
                        Logger.log("onConsentFormOpened");
                        hasShowConsent = true;
                    }
                }).withPersonalizedAdsOption().withNonPersonalizedAdsOption();
        if (hasIabActivity()) {
            // Offer the ad-free option only when a purchase screen exists
            builder.withAdFreeOption();
        }
        consentForm = builder.build();
        consentForm.load();

    }

    private void goIabPage() {
        try {
            Intent intent = new Intent();
            // The action comes from IntentActions using the ".IabAction" suffix; if the launch
            // fails, the exception turns into a failure toast.
            intent.setAction(IntentActions.getAction(".IabAction"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(R.string.operation_failed);
        }
    }

    private boolean hasIabActivity() {
        try {
            Intent intent = new Intent();
            intent.setAction(IntentActions.getAction(".IabAction"));
            // resolveActivity returns null when no installed activity handles the action.
            if (intent.resolveActivity(getPackageManager()) != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openPrivacyPage() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://privacy.example/privacy-policy"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong(R.string.operation_failed);
        }
    }

    private void showAcceptBtn() {
        btnAccept.setVisibility(View.VISIBLE);
        btnProgressBar.setVisibility(View.GONE);
    }

    private void showLoadingProgress() {
        btnAccept.setVisibility(View.GONE);
        btnProgressBar.setVisibility(View.VISIBLE);
    }

    public static void startActivity(Context context) {
        // Starts with no action, which sends onAccept down the default guide path.
        context.startActivity(new Intent(context, PrivacyActivity.class));
    }

    public static void startActivity(Context context, String action) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.setAction(action);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        // Read during onCreate, so the action is set before onResume starts the first form load.
        action = getIntent().getAction();
        Logger.log("getIntent().getAction() = " + getIntent().getAction());
        ((ImageView) findViewById(R.id.ivAppIcon)).setImageDrawable(AppUtils.getAppIcon());

        ((TextView) findViewById(R.id.tvPrivacyContent)).setText(getString(R.string.privacy_content, AppUtils.getAppName()));
        TextView tvPrivacyLink = findViewById(R.id.tvPrivacyLink);
        tvPrivacyLink.setText(Html.fromHtml(getString(R.string.privacy_detail_link)));
        tvPrivacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPage();
            }
        });
        btnAccept = findViewById(R.id.btnAccept);
        // The activity handles this click itself and routes it to onAccept.
        btnAccept.setOnClickListener(this);
        btnProgressBar = findViewById(R.id.btnProgressBar);
    }

    public void onAccept(View view) {
        // Taps are ignored while the progress bar replaces the button, that is, while the form is
        // loading.
        if (btnAccept.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean isVip = SPUtils.getInstance().getBoolean("is_vip");
        if (TextUtils.equals(action, SHOW_CONSENT_WHEN_LOAD_FROM_SETTINGS)) {
            //点击设置页面进来的，直接返回
            finish();
            return;
        } else if (TextUtils.equals(action, SHOW_CONSENT_WHEN_LOAD)) {
            //跳转到主页
            Intent intent = new Intent();
            intent.setAction(IntentActions.getAction(".MAIN"));
            startActivity(intent);
        } else {
            // Example: a first tap when the form is loaded and not yet opened, the user is not VIP
            // and the activity is resumed shows the form and keeps this screen. A later tap, once
            // hasShowConsent is true, opens the guide and finishes.
            if (consentForm != null && consentFormLoaded && !hasShowConsent && !isVip && isResumed) {
                consentForm.show();
                return;
            } else {
                GuideActivity.startGuideActivity(this);
            }

        }

        // Reached by the main-screen and guide branches; the settings branch has already finished,
        // and the form branch stays open.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAccept) {
            onAccept(v);

        }
    }

    public void onExit(View v) {
        // Closes the screen without recording any consent choice.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the form or another screen rebuilds and
        // reloads it; users outside the EEA never get a form, and the button keeps its layout
        // visibility.
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            hasShowConsent = false;
            buildAndShowConsentForm();
        }

    }
}
