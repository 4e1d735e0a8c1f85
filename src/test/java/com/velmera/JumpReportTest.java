/*
 * Drives an app-open ad under Robolectric and checks which activity starts produce ad_click_data
 * reports. A test activity is bound to a custom action, an ad is loaded into a container and
 * shown, then starts are made outside and inside the click window, after the ad closes, and under
 * a cached config with jump reporting off. The mock server's received lines are the evidence,
 * searched for JSON fragments.
 */
package com.velmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;

import com.velmera.core.VelmeraConfig;
import com.velmera.core.manager.AdManager;
import com.velmera.core.risk.StartActivityMonitor;
import com.velmera.core.wrapper.AppOpenWrapper;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.utils.sp.VelmeRaSpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JumpReportTest {
    /**
     * Custom action that the intent filter registered in the test resolves to Target.
     */
    private static final String ACTION = "com.demo.reader.OPEN";
    private final TestSupport support = new TestSupport();

    public JumpReportTest() throws Exception {
    }

    public static class Target extends Activity {
    }

    @After
    public void stop() {
        support.server.stop();
    }

    /**
     * Counts received lines naming ad_click_data, so a count taken earlier can prove no new report
     * arrived.
     */
    private long jumpReports() {
        return support.server.received.stream().filter(line -> line.contains("ad_click_data")).count();
    }

    private void startTarget() {
        // Only create is driven, so Target is never resumed and ActivityUtils keeps the host
        // activity as top.
        Robolectric.buildActivity(Target.class, new Intent(ACTION)).create();
    }

    @Test
    public void activitiesStartedWhileAnAdShowsAreReported() throws Exception {
        support.startAndWait();
        ComponentName target = new ComponentName(support.app, Target.class);
        // Target and a DEFAULT-category filter for ACTION go into the shadow package manager, so
        // the implicit intent resolves to Target's component and package.
        shadowOf(support.app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(support.app.getPackageManager()).addIntentFilterForActivity(target, filter);

        // setup() takes the host through resume, so ActivityUtils records it as the top activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        TestSupport.Calls calls = new TestSupport.Calls();
        AdRequest request = new AdRequest("splash_main", calls, VelmeraAdFormat.APPOPEN, "r");
        // The ad renders into this container; child 0 is clicked later as the ad, and clicking
        // child 1 hides it.
        request.container = new WeakReference<>(container);
        AppOpenWrapper wrapper = new AppOpenWrapper(VelmeraAdFormat.APPOPEN);
        // Uses the platforms served for splash_main, so the config must already be applied by
        // startAndWait.
        wrapper.loadAds(request, VelmeraConfig.adPositions.get("splash_main").getPlatforms());
        TestSupport.await(() -> !calls.isEmpty());
        wrapper.showAd(request);
        TestSupport.await(() -> calls.contains("displayed"));

        // Earlier tests' clicks are out of a 1 ms window; the click below is in a 60 s one.
        AdManager.updateConfig(Map.of("click_jump_window", 1));
        // The pause puts every earlier click far outside the 1 ms window, so this start must come
        // out as NO_CLICK_JUMP.
        Thread.sleep(50);
        startTarget();
        TestSupport.await(() -> support.reported("\"source\":\"NO_CLICK_JUMP\""));
        AdManager.updateConfig(Map.of("click_jump_window", 60000));

        // The click must reach the listener before the start it is paired with.
        container.getChildAt(0).performClick();
        TestSupport.await(() -> calls.contains("clicked"));
        startTarget();
        // Besides the source, the report must name the resolved activity, its package and the
        // intent's action, as the asserts below check.
        TestSupport.await(() -> support.reported("\"source\":\"CLICK_JUMP\""));
        assertTrue(support.reported("\"target_activity\":\"" + Target.class.getName() + "\""));
        assertTrue(support.reported("\"target_package\":\"" + support.app.getPackageName() + "\""));
        assertTrue(support.reported("\"action\":\"" + ACTION + "\""));

        container.getChildAt(1).performClick();
        TestSupport.await(() -> calls.contains("hidden"));
        // Taken after the ad closes; neither the start just below nor the one under the edited
        // cache may add to this count.
        long reports = jumpReports();
        startTarget();

        // A start from a cached config with is_jump_report 0, while an ad shows, is not reported.
        String cache = VelmeRaSpUtil.getString("velmera_config");
        assertTrue(cache.contains("\"is_jump_report\":1"));
        VelmeRaSpUtil.put("velmera_config", cache.replace("\"is_jump_report\":1", "\"is_jump_report\":0"));
        // Clearing initParams makes the next start behave like a fresh process reading the edited
        // cache.
        VelmeraConfig.initParams.clear();
        support.start("unknown-app");
        // Marks an ad as showing directly, without a wrapper, around the start below.
        StartActivityMonitor.onAdShow(calls.loaded);
        startTarget();
        StartActivityMonitor.onAdClose();
        // A report would arrive asynchronously, so a fixed wait comes before counts are compared.
        Thread.sleep(1000);
        assertEquals(reports, jumpReports());
    }
}
