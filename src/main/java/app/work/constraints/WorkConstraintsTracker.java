/*
 * Combines seven constraint controllers so a piece of work counts as ready only when none of them
 * constrains it. The controllers report met and unmet lists of work ids back through the callback
 * methods here. Met ids are rechecked against every controller before they reach the
 * WorkConstraintsCallback, while unmet lists pass through unchanged. Controllers report to this
 * tracker only after replaceAll has attached it as their callback. One lock serialises the
 * callbacks, eligibility checks, replacement and reset.
 */
package app.work.constraints;

import android.content.Context;

import androidx.work.Logger;

import java.util.ArrayList;
import java.util.List;

import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;
import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public class WorkConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    /**
     * May be null; both callback methods check for it, so a tracker built without one still
     * filters ids but reports nothing.
     */
    private final WorkConstraintsCallback callback;
    private final ConstraintController[] controllers;
    /**
     * Single monitor held by every public method, so a met list is filtered against controllers
     * that are not being replaced or reset at the same moment.
     */
    private final Object lock;

    public WorkConstraintsTracker(Context context, TaskExecutor taskExecutor, WorkConstraintsCallback workCallback) {
        // Each controller receives the application context rather than the caller's context.
        context = context.getApplicationContext();
        callback = workCallback;
        // isEligible checks controllers in this array order and logs only the first one whose
        // isWorkSpecConstrained returns true.
        controllers = new ConstraintController[]{new BatteryChargingController(context, taskExecutor), new BatteryNotLowController(context, taskExecutor), new StorageNotLowController(context, taskExecutor), new NetworkConnectedController(context, taskExecutor), new NetworkUnmeteredController(context, taskExecutor), new NetworkNotRoamingController(context, taskExecutor), new NetworkMeteredController(context, taskExecutor)};
        lock = new Object();
    }

    @Override
    public void onConstraintNotMet(List list) {
        // Forwarded unfiltered: one unmet constraint is enough to block work, so there is nothing
        // to recheck.
        synchronized (lock) {
            if (callback != null)
                callback.onAllConstraintsNotMet(list);
        }
    }

    @Override
    public void onConstraintMet(List list) {
        synchronized (lock) {
            // A controller that reports met speaks only for its own constraint, so each id is
            // rechecked against all seven. For example, an id met for charging but still
            // constrained by the network controller is dropped. An empty result is still passed
            // on.
            ArrayList metWorkIds = new ArrayList();
            for (String workId : (List<String>) list) {
                if (isEligible(workId)) {
                    Logger.get().debug(TAG, String.format("Constraints met for %s", workId));
                    metWorkIds.add(workId);
                }
            }

            if (callback != null)
                callback.onAllConstraintsMet(metWorkIds);
        }
    }

    /**
     * Returns false at the first controller that constrains the id and true only if none do.
     */
    public boolean isEligible(String workId) {
        synchronized (lock) {
            for (ConstraintController controller : controllers) {
                if (controller.isWorkSpecConstrained(workId)) {
                    Logger.get().debug(TAG, String.format("Work %s constrained by %s", workId, controller.getClass().getSimpleName()));
                    return false;
                }
            }

            return true;
        }
    }

    public void replaceAll(Iterable iterable) {
        synchronized (lock) {
            // detach listeners while the tracked work is replaced, then attach again
            for (ConstraintController controller : controllers) {
                controller.setCallback(null);
            }

            // With the callbacks cleared, a controller that reports during replace cannot reach
            // onConstraintMet while other controllers still hold the old work.
            for (ConstraintController controller : controllers) {
                controller.replace(iterable);
            }
            for (ConstraintController controller : controllers) {
                // Re-attaching last means later changes report here against the fully replaced set
                // of work.
                controller.setCallback(this);
            }
        }
    }

    /**
     * reset is called on every controller under the lock; the callback stays set.
     */
    public void reset() {
        synchronized (lock) {
            for (ConstraintController controller : controllers) {
                controller.reset();
            }
        }
    }


}
