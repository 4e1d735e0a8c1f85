/*
 * Checks SDK start against the mock server: a fresh start, a restart over a cached config,
 * preloading from the cache, bad or unknown application ids, and retries while the server is down.
 * support.initCalls records each init callback as text, true for success and the error message
 * otherwise, and VelmeraConfig's static state shows which config was applied.
 */
package com.velmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmera.core.VelmeraConfig;
import com.velmera.core.net.NetManager;
import com.velmera.impl.ad.VelmeraSdkInitializer;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.sdk.VelmeraSdkCore;
import com.velmera.utils.sp.VelmeRaSpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    /**
     * A small cached config in single-quoted JSON: version 2, one native placement with no
     * platforms, CSJ init params and a splash_timeout of 1000 that getTimeout returns while the
     * cache is in force.
     */
    private static final String CACHED = "{'config_version':2,'ad_positions':[{'position_id':'cached_pos','format':'native','platforms':[]}],"
            + "'ad_init':{'CSJ':{'app_id':'5001'}},'extra':{'splash_timeout':1000}}";
    private final TestSupport support = new TestSupport();

    public SdkInitTest() throws Exception {
    }

    @After
    public void stop() {
        support.server.stop();
    }

    @Test
    public void firstStartFromServerThenSecondFromCacheAndServer() {
        VelmeraSdkCore core = support.startAndWait();
        assertEquals(List.of("true"), support.initCalls);
        assertTrue(core.getVelmeraSdkConfiguration().isInit());
        assertTrue(VelmeraConfig.adPositions.containsKey("splash_main"));
        // 4000 comes from the served config; the cached config later yields 1000.
        assertEquals(4000, VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "any"));
        assertTrue(VelmeraConfig.adapters.keySet().containsAll(List.of("CSJ", "KS")));
        assertTrue(support.reported("\"CSJ\":\"success\"") && support.reported("\"KS\":\"success\""));
        // The config is saved to preferences asynchronously, so the test waits for the
        // ad_positions key.
        TestSupport.await(() -> VelmeRaSpUtil.getString("velmera_config").contains("\"ad_positions\""));

        // A new process on the same storage: success comes from the cache at once, and the request
        // then refreshes the config without a second call.
        VelmeRaSpUtil.put("velmera_config", CACHED);
        VelmeraConfig.initParams.clear();
        support.initCalls.clear();
        support.start(TestSupport.APP_ID);
        // Success comes from the cache before the server answers, so one entry is already present.
        assertEquals(List.of("true"), support.initCalls);
        assertEquals(1000, VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "any"));
        TestSupport.await(() -> VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "any") == 4000);
        assertEquals(List.of("true"), support.initCalls);
    }

    @Test
    public void preloadCacheAppliesTheCachedConfig() {
        // Constructing the core sets the Application the preferences below need; initialize is
        // never called.
        new VelmeraSdkCore(support.app);
        VelmeRaSpUtil.put("velmera_config", CACHED);
        VelmeraSdkInitializer.preloadCache();
        // Preloading applies the cache asynchronously, hence the wait for cached_pos.
        TestSupport.await(() -> VelmeraConfig.adPositions.containsKey("cached_pos"));
    }

    @Test
    public void missingOrUnknownApplicationIdFails() throws Exception {
        // A null id is rejected with BAD_REQUEST's message.
        support.start(null);
        assertEquals(List.of(VelmeraAdapterError.BAD_REQUEST.getMessage()), support.initCalls);

        support.initCalls.clear();
        support.start("unknown-app");
        // An unknown id gets no callback at all, so a fixed wait precedes checking that nothing
        // arrived and no placements were applied.
        Thread.sleep(1000);
        assertTrue(support.initCalls.isEmpty());
        assertTrue(VelmeraConfig.adPositions.isEmpty());
    }

    @Test
    public void aServerThatIsDownIsTriedThreeTimesTenSecondsApart() throws Exception {
        // Stopping the server first makes every request fail with a refused connection.
        support.server.stop();
        long begin = System.currentTimeMillis();
        support.start(TestSupport.APP_ID);
        TestSupport.await(() -> support.initCalls.size() == 3);
        // 20000 ms covers the two ten-second gaps between three attempts.
        assertTrue(System.currentTimeMillis() - begin >= 20000);
        assertTrue(support.initCalls.get(0).contains("Connection refused"));
    }
}
