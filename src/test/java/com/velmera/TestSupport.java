package com.velmera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.velmera.adapter.StubAdapterBase;
import com.velmera.core.VelmeraConfig;
import com.velmera.core.net.NetManager;
import com.velmera.core.wrapper.AdLoadWrapper;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.model.config.ConfigBean;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.GsonUtils;
import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraSdkCore;
import com.velmera.stub.StubAdServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A fresh app process against the stand-in server: the SDK's static state is cleared, the server
 * is started on a free port and NetManager points at it.
 */
public class TestSupport {
    public static final String APP_ID = "velmera-demo";
    public final StubAdServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> initCalls = new CopyOnWriteArrayList<>();

    public TestSupport() throws Exception {
        VelmeraConfig.initParams.clear();
        VelmeraConfig.adPositions = new HashMap<>();
        VelmeraConfig.adapters.clear();
        StubAdapterBase.EVENTS.clear();
        StubAdapterBase.mainThreadOnly = false;
        Field init = VelmeraSdkConfiguration.class.getDeclaredField("init");
        init.setAccessible(true);
        init.set(VelmeraSdkConfiguration.Instance, false);
        server = new StubAdServer(0, "stubs/config.json");
        NetManager.baseUrl = "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Starts the SDK; each listener call is kept as "true" or the error's message. */
    public VelmeraSdkCore start(String appId) {
        VelmeraSdkCore core = new VelmeraSdkCore(app);
        core.initialize(new VelmeraInitConfig(appId), (success, error) -> initCalls.add(success ? "true" : error.getMessage()));
        return core;
    }

    /** Starts the SDK and waits until its platforms have been initialised. */
    public VelmeraSdkCore startAndWait() {
        VelmeraSdkCore core = start(APP_ID);
        await(() -> reported("all_init"));
        return core;
    }

    public boolean reported(String text) {
        return server.received.stream().anyMatch(line -> line.contains(text));
    }

    /** Applies the served config with one key of its extra changed. */
    @SuppressWarnings("unchecked")
    public static void applyServedExtra(String key, Object value) throws Exception {
        Map<String, Object> config = (Map<String, Object>) GsonUtils.fromJson(Files.readString(Paths.get("stubs/config.json")), Map.class).get(APP_ID);
        ((Map<String, Object>) config.get("extra")).put(key, value);
        ConfigBean bean = GsonUtils.fromJson(GsonUtils.toJson(config), ConfigBean.class);
        VelmeraConfig.applyConfig(bean);
        AdLoadWrapper.updateConfig(bean.getExtra());
    }

    /** Keeps each listener call as a line: its name, then the unit, price and title, or the error's code. */
    public static class Calls extends CopyOnWriteArrayList<String> implements AdLoadListener {
        public VelmeraAdInfo loaded;

        @Override
        public void onAdLoad(VelmeraAdInfo adInfo) {
            loaded = adInfo;
            add("load " + adInfo.getUnitId() + " " + adInfo.getPrice() + " " + adInfo.getTitle());
        }

        @Override
        public void onAdLoadFail(String placementId, VelmeraAdapterError error) {
            add("loadFail " + error.getCode());
        }

        @Override
        public void onAdDisplayed(VelmeraAdInfo adInfo) {
            add("displayed");
        }

        @Override
        public void onAdDisplayedFailed(VelmeraAdInfo adInfo, VelmeraAdapterError error) {
            add("displayFailed " + error.getCode());
        }

        @Override
        public void onAdClicked(VelmeraAdInfo adInfo) {
            add("clicked");
        }

        @Override
        public void onAdHidden(VelmeraAdInfo adInfo) {
            add("hidden");
        }
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
