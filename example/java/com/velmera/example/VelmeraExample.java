/*
 * Runs the app-side flow as one Robolectric test, step by step. Each step is started, then waitFor
 * pumps the main looper until a listener callback has left the entry that step needs in heard, so
 * the steps run strictly one after another. A callback that never comes ends the test with an
 * exception after about 30 s. Listeners come from printer, which prints each callback and also
 * records it as "<ad> <call>" for the waits to find.
 */
package com.velmera.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.velmera.AdLoadListener;
import com.velmera.AdRequest;
import com.velmera.core.VelmeraConfig;
import com.velmera.core.wrapper.AppOpenWrapper;
import com.velmera.impl.ad.NativeAdLoader;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraSdkCore;
import com.velmera.utils.FlagUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What an app does with the SDK, on Robolectric as its Android host: start it, load a native ad,
 * then load, show, click and close an app-open ad. NetManager's base URL comes from the system
 * property velmera.base_url (example/run.sh points it at the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class VelmeraExample {
    /**
     * Copy-on-write, so the waits can scan it while callbacks add to it from whatever thread they
     * run on.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private AdLoadListener printer(String ad) {
        return new AdLoadListener() {
            private void print(String call, VelmeraAdInfo info) {
                heard.add(ad + " " + call);
                // Failure callbacks pass null info, so only the call name and the error text are
                // printed for them.
                System.out.println(ad + " " + call + (info == null ? "" : ": platform " + info.getPlatform()
                        + ", price " + info.getPrice() + ", title " + info.getTitle()));
            }

            @Override
            public void onAdLoad(VelmeraAdInfo adInfo) {
                print("onAdLoad", adInfo);
            }

            @Override
            public void onAdLoadFail(String placementId, VelmeraAdapterError error) {
                print("onAdLoadFail " + error.getCode() + " " + error.getMessage(), null);
            }

            @Override
            public void onAdDisplayed(VelmeraAdInfo adInfo) {
                print("onAdDisplayed", adInfo);
            }

            @Override
            public void onAdDisplayedFailed(VelmeraAdInfo adInfo, VelmeraAdapterError error) {
                print("onAdDisplayedFailed " + error.getMessage(), adInfo);
            }

            @Override
            public void onAdClicked(VelmeraAdInfo adInfo) {
                print("onAdClicked", adInfo);
            }

            @Override
            public void onAdHidden(VelmeraAdInfo adInfo) {
                print("onAdHidden", adInfo);
            }
        };
    }

    /** Lets the main thread run what the SDK posts to it until the step is done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 1500 rounds with a 20 ms sleep each give the 30 s named in the message.
            if (i == 1500) throw new IllegalStateException("no answer in 30 s");
            // Runs the tasks posted to the main looper so far; without it, work the SDK hands to
            // the main thread would not run while this thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        VelmeraSdkCore core = new VelmeraSdkCore(RuntimeEnvironment.getApplication());
        core.initialize(new VelmeraInitConfig("velmera-demo"), (success, error) -> {
            heard.add("init");
            System.out.println("init: " + (success ? "success" : "failed, " + error.getMessage()));
        });
        // Waits on the configuration's init flag, not on the "init" entry that the callback adds.
        waitFor(() -> core.getVelmeraSdkConfiguration().isInit());

        NativeAdLoader nativeAd = new NativeAdLoader("native_feed", core);
        nativeAd.setAdListener(printer("native"));
        nativeAd.loadAd();
        // The prefix also matches "native onAdLoadFail ...", so this wait ends on a load failure
        // as well as on a load; the app-open waits below match whole entries only.
        waitFor(() -> heard.stream().anyMatch(call -> call.startsWith("native onAdLoad")));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AppOpenWrapper appOpen = new AppOpenWrapper(VelmeraAdFormat.APPOPEN);
        // Each request gets its own id from generateHybridUUID.
        AdRequest request = new AdRequest("splash_main", printer("app-open"), VelmeraAdFormat.APPOPEN, FlagUtils.generateHybridUUID());
        // Held weakly: the local variable and the activity keep the container alive while the ad
        // shows in it.
        request.container = new WeakReference<>(container);
        // Needs a configured "splash_main" position; get returns null for a missing one and
        // getPlatforms would then throw.
        appOpen.loadAds(request, VelmeraConfig.adPositions.get("splash_main").getPlatforms());
        waitFor(() -> heard.contains("app-open onAdLoad"));
        // The same request that loaded is shown, so it carries the container set above.
        appOpen.showAd(request);
        waitFor(() -> heard.contains("app-open onAdDisplayed"));
        // The test expects the shown ad to have added two views to the container: the first
        // reports a click, the second closes the ad.
        container.getChildAt(0).performClick();
        waitFor(() -> heard.contains("app-open onAdClicked"));
        container.getChildAt(1).performClick();
        waitFor(() -> heard.contains("app-open onAdHidden"));
        nativeAd.destroy();
        // the last reports leave with the next batch
        Thread.sleep(1500);
    }
}
