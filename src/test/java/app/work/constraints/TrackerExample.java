/*
 * Runs a WorkConstraintsTracker under Robolectric with two work specs, one requiring charging and
 * one with no constraints, and prints the callback lists and each id's eligibility after every
 * step. The battery starts discharging through a sticky broadcast sent before the tracker is
 * built, then a charging and a discharging broadcast follow. The main looper is idled after each
 * step so queued broadcasts are delivered before printing. It prints instead of asserting;
 * WorkConstraintsTrackerTest checks the same sequence.
 */
package app.work.constraints;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The README's example of a caller of WorkConstraintsTracker (run with -Dtest=TrackerExample):
 * one work spec needs charging, one needs nothing; the callback's lists change as the charging
 * broadcast comes and goes.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void example() {
        Application app = RuntimeEnvironment.getApplication();
        // the battery's state as a device keeps it: not charging
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Constraint work runs on a single-thread executor; the callback prints each list of ids
        // it receives.
        WorkConstraintsTracker tracker = new WorkConstraintsTracker(app,
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
                new WorkConstraintsCallback() {
                    public void onAllConstraintsMet(List<String> ids) { System.out.println("met:     " + ids); }
                    public void onAllConstraintsNotMet(List<String> ids) { System.out.println("not met: " + ids); }
                });

        WorkSpec charging = new WorkSpec("needs-charging", "ExampleWorker");
        charging.constraints = new Constraints.Builder().setRequiresCharging(true).build();
        WorkSpec free = new WorkSpec("needs-nothing", "ExampleWorker");

        // replaceAll takes the whole set of tracked specs; the spec without constraints never
        // shows up in the callback lists.
        tracker.replaceAll(Arrays.asList(charging, free));
        shadowOf(Looper.getMainLooper()).idle();
        print(tracker);

        app.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        print(tracker);

        app.sendBroadcast(new Intent(BatteryManager.ACTION_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        print(tracker);
        // reset drops the tracked work, so later broadcasts produce no more callbacks.
        tracker.reset();
    }

    private static void print(WorkConstraintsTracker tracker) {
        System.out.println("eligible: needs-charging=" + tracker.isEligible("needs-charging")
                + " needs-nothing=" + tracker.isEligible("needs-nothing"));
    }
}
