/*
 * Checks WorkConstraintsTracker through its public calls: replaceAll, isEligible, reset and the
 * callback. setUp gives each test a fresh Trackers singleton, a discharging sticky battery state
 * and a tracker whose callback appends "met [ids]" or "not met [ids]" to calls, so tests can
 * compare the exact sequence. Every replaceAll and broadcast is followed by idling the main
 * looper, where Robolectric queues broadcast delivery; an assertion before idling would still see
 * the old state.
 */
package app.work.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WorkConstraintsTrackerTest {

    private Application app;
    private WorkConstraintsTracker tracker;
    /**
     * Filled only by the callback; entry order is callback order.
     */
    private final List<String> calls = new ArrayList<>();
    private WorkSpec charging;
    private WorkSpec free;

    @Before
    public void setUp() {
        Trackers.setInstance(null); // each test is a fresh process: its trackers watch this application
        app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        tracker = new WorkConstraintsTracker(app, new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
                new WorkConstraintsCallback() {
                    public void onAllConstraintsMet(List<String> ids) { calls.add("met " + ids); }
                    public void onAllConstraintsNotMet(List<String> ids) { calls.add("not met " + ids); }
                });
        charging = new WorkSpec("charge", "W");
        charging.constraints = new Constraints.Builder().setRequiresCharging(true).build();
        free = new WorkSpec("free", "W");
    }

    /**
     * Sends a plain broadcast with no extras and idles the main looper so its delivery finishes
     * before the next line.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callbackFollowsTheChargingBroadcast() {
        tracker.replaceAll(Arrays.asList(charging, free));
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(BatteryManager.ACTION_CHARGING);
        broadcast(BatteryManager.ACTION_DISCHARGING);
        // The first "not met" comes from replaceAll under the discharging sticky state, then one
        // entry per broadcast; "free" never appears, as it has no constraint to meet or miss.
        assertEquals(Arrays.asList("not met [charge]", "met [charge]", "not met [charge]"), calls);
    }

    @Test
    public void isEligibleOnlyWhenNoControllerConstrainsTheId() {
        tracker.replaceAll(Arrays.asList(charging, free));
        shadowOf(Looper.getMainLooper()).idle();
        // Only constrained ids can be blocked: "charge" is blocked while discharging and "free" is
        // eligible from the start.
        assertFalse(tracker.isEligible("charge"));
        assertTrue(tracker.isEligible("free"));
        broadcast(BatteryManager.ACTION_CHARGING);
        assertTrue(tracker.isEligible("charge"));
    }

    @Test
    public void replaceAllSwapsTheTrackedWorkAndResetDropsIt() {
        tracker.replaceAll(Collections.singletonList(charging));
        shadowOf(Looper.getMainLooper()).idle();
        tracker.replaceAll(Collections.singletonList(free));
        shadowOf(Looper.getMainLooper()).idle();
        // Once replaceAll drops "charge" it is no longer constrained, so it counts as eligible
        // while the battery still discharges.
        assertTrue(tracker.isEligible("charge"));

        tracker.replaceAll(Collections.singletonList(charging));
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing after re-adding discards the "not met" from replaceAll, leaving only what the
        // broadcast causes.
        calls.clear();
        broadcast(BatteryManager.ACTION_CHARGING);
        assertEquals(Collections.singletonList("met [charge]"), calls);

        tracker.reset();
        broadcast(BatteryManager.ACTION_DISCHARGING);
        assertTrue(tracker.isEligible("charge"));
        // After reset the discharging broadcast adds nothing to calls, and "charge" reads as
        // eligible because no tracked work constrains it.
        assertEquals(Collections.singletonList("met [charge]"), calls);
    }
}
