/*
 * Exercises NativeAdLoader against the mock server and stub platform adapters. TestSupport.Calls
 * records listener callbacks as text, and StubAdapterBase.EVENTS records what each stub was asked,
 * so tests check both. Cases cover delivering the winner with the app's extras, win and loss
 * notices, reloading after destroy, main-thread-only platforms and each bad-request error.
 */
package com.velmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.velmera.adapter.StubAdapterBase;
import com.velmera.impl.ad.NativeAdLoader;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.sdk.VelmeraSdkCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    private final TestSupport support = new TestSupport();
    private final TestSupport.Calls calls = new TestSupport.Calls();

    public NativeAdLoaderTest() throws Exception {
    }

    @After
    public void stop() {
        support.server.stop();
    }

    /**
     * Counts from the size before loading, so earlier entries are not taken as this load's result.
     */
    private NativeAdLoader load(String placementId, VelmeraSdkCore core) {
        NativeAdLoader loader = new NativeAdLoader(placementId, core);
        loader.setAdListener(calls);
        int before = calls.size();
        loader.loadAd();
        TestSupport.await(() -> calls.size() > before);
        return loader;
    }

    @Test
    public void loadsTheWinnerWithTheAppsExtrasThenDestroys() {
        VelmeraSdkCore core = support.startAndWait();
        NativeAdLoader loader = new NativeAdLoader("native_feed", core);
        loader.setAdListener(calls);
        loader.setLocalExtra(Map.of("user", "u1"));
        Bundle custom = new Bundle();
        custom.putString("scene", "feed");
        loader.setCustomExtra(custom);
        loader.loadAd();
        TestSupport.await(() -> !calls.isEmpty());

        // KS 4 x 1.2 beats CSJ 3; the title is KS's productName read through its native mapping.
        assertEquals(List.of("load ks_native_1 5.0 KS title ks_native_1"), calls);
        // calls.loaded is the ad object the load callback delivered.
        assertEquals("Demo Video", calls.loaded.getAppName());
        assertTrue(loader.isReady());
        // The stub records the local extra map and custom Bundle it got, proving both reach the
        // winning platform's load.
        assertTrue(StubAdapterBase.EVENTS.contains("KS ks_native_1 load {user=u1} Bundle[{scene=feed}]"));
        // The bidding body starts with placement_id then extra, following BiddingParams' field
        // order in Gson output.
        assertTrue(support.reported("bidding {\"placement_id\":\"native_feed\",\"extra\":{\"user\":\"u1\"}"));
        // The losing CSJ unit is destroyed asynchronously, so this waits before its loss notice is
        // checked.
        TestSupport.await(() -> StubAdapterBase.EVENTS.contains("CSJ csj_native_1 destroy"));
        assertTrue(StubAdapterBase.EVENTS.contains("CSJ csj_native_1 loss 4.0"));

        // Both notices pass to the winning KS adapter with their prices, as the EVENTS strings
        // show.
        loader.winNotice(7);
        loader.lossNotice(new VelmeRaLossInfo(9));
        assertTrue(StubAdapterBase.EVENTS.containsAll(List.of("KS ks_native_1 win 7.0", "KS ks_native_1 loss 9.0")));

        // After destroy, readiness clears and a fresh load fails with code 1000 and a reported ad
        // is destroy.
        loader.destroy();
        TestSupport.await(() -> !loader.isReady());
        calls.clear();
        loader.setAdListener(calls);
        loader.loadAd();
        TestSupport.await(() -> !calls.isEmpty());
        assertEquals(List.of("loadFail 1000"), calls);
        TestSupport.await(() -> support.reported("ad is destroy"));
    }

    @Test
    public void aPlatformThatNeedsTheMainThreadIsInitialisedAndLoadedOnIt() {
        VelmeraSdkCore core = support.startAndWait();
        // Stubs now require the main thread; the same result as the normal load shows init and
        // load still succeed.
        StubAdapterBase.mainThreadOnly = true;
        load("native_feed", core);
        assertEquals(List.of("load ks_native_1 5.0 KS title ks_native_1"), calls);
    }

    @Test
    public void badRequestsFailWithTheirErrors() {
        String badRequest = "loadFail " + VelmeraAdapterError.BAD_REQUEST.getCode();
        // Built without initialize: an empty placement fails as BAD_REQUEST and a valid one as
        // NOT_INITIALIZED, in that order.
        VelmeraSdkCore core = new VelmeraSdkCore(support.app);
        load("", core);
        load("native_feed", core);
        assertEquals(List.of(badRequest, "loadFail " + VelmeraAdapterError.NOT_INITIALIZED.getCode()), calls);

        support.startAndWait();
        // Each fails as BAD_REQUEST once the SDK is up; splash_main is an app-open placement in
        // JumpReportTest.
        for (String placementId : new String[]{"unknown", "native_empty", "splash_main", "native_no_adapter"}) {
            calls.clear();
            load(placementId, core);
            // The placement id is the assert message, so a failure names which one broke.
            assertEquals(placementId, List.of(badRequest), calls);
        }
        calls.clear();
        // A no-fill answer leaves the loader not ready and fails with NO_FILL, not BAD_REQUEST.
        assertFalse(load("native_no_fill", core).isReady());
        assertEquals(List.of("loadFail " + VelmeraAdapterError.NO_FILL.getCode()), calls);
    }
}
