/*
 * Starts the launcher activity as Android does and checks two cases: a first run that hands off to
 * the privacy screen, and a second run that shows the server delivered by the data service.
 * Network traffic goes to a MockWebServer proxy, which ServerTestSupport starts and stops, and
 * each test begins with ServerTestSupport.reset().
 */
package com.free.allconnect;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.free.allconnect.service.LoadDataService;
import com.free.base.dialog.LoadingDialog;
import com.free.base.gdpr.PrivacyActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the manifest's Application and launcher, as Android runs them. The first test is also
 * the README's start command: it prints the first screen's texts and writes target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The Application Robolectric created from the manifest, so its startup effects, such as
     * started services, can be inspected.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        // server is only assigned in the second test, so stopProxy may receive null here.
        ServerTestSupport.stopProxy(server);
    }

    /**
     * Taken from the package manager, so the test starts whichever activity the manifest marks as
     * the launcher.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstRunShowsPrivacyScreen() throws Exception {
        ServerTestSupport.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // On a first run MainActivity forwards to PrivacyActivity and finishes itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        // Runs posted layout work so the window has its size and texts before they are read.
        ShadowLooper.idleMainLooper();
        View root = privacy.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("First screen: " + privacy.getClass().getSimpleName() + "\n" + texts);
        // The accept text is taken from the base module's strings, so the check follows the
        // resources in use.
        assertTrue(texts.toString().contains(privacy.getString(com.free.base.R.string.accept)));

        // The bitmap is sized to the laid-out decor view, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view hides its whole subtree, so only what a user would see is listed. Empty
        // texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void secondRunShowsTheCurrentServerOnceTheConfigLoads() throws Exception {
        ServerTestSupport.reset();
        // what a first run leaves: the guide seen and a consent choice made
        SPUtils.getInstance().put("key_guide_first_open", false);
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        server = ServerTestSupport.startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The API host gets an encoded list whose only server is the mock server itself,
                // so the later ping reaches a live port. Every other host gets 404.
                if (request.getHeader("Host").startsWith("api.example")) {
                    return new MockResponse().setBody(ServerTestSupport.encode("{'servers':[{'host':'"
                            + server.getHostName() + "','port':" + server.getPort() + ",'countryName':'Japan'}]}"));
                }
                return new MockResponse().setResponseCode(404);
            }
        });

        // the refresh the Application asked for when it started
        Intent request = shadowOf(app).getNextStartedService();
        // The Application may start other services first, so those intents are skipped until
        // LoadDataService's intent turns up.
        while (!request.getComponent().getClassName().equals(LoadDataService.class.getName())) {
            request = shadowOf(app).getNextStartedService();
        }
        ServiceController<LoadDataService> service = Robolectric.buildService(LoadDataService.class, request).create();
        // Binding to LoadDataService returns this instance's binder, so the activity talks to the
        // same service the test starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LoadDataService.class), service.get().onBind(request));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        // The command starts only after the activity has bound and idled, so the activity sees the
        // load from its beginning.
        service.startCommand(0, 1);

        final TextView current = (TextView) main.findViewById(R.id.tvCurrentServer);
        ServerTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the current-server label names Japan, the country in the mocked
                // answer.
                return current.getText().toString().contains("Japan");
            }
        }, 100);
        // the loading dialog was up from the load's start to the ping's end
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // The latest dialog is the loading dialog and it is no longer showing, so it was opened
        // and then dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
