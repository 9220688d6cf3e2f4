package app.work.constraints;

import android.content.Context;

import androidx.work.l_2;

import java.util.ArrayList;
import java.util.List;

import app.work.constraints.c_2;
import p0.e_2;
import p0.f_2;
import p0.g_2;
import p0.h_2;

/**
 * Filters work ids through every constraint controller; state access and callback delivery all
 * happen under one lock.
 */
public class WorkConstraintsTracker implements p0.c_2.a_2 {

    private static final String TAG = l_2.f("WorkConstraintsTracker");

    private final c_2 callback;
    private final p0.c_2[] controllers;
    private final Object lock;

    public WorkConstraintsTracker(Context context, u0.a_2 taskExecutor, c_2 workCallback) {
        // Only the application context reaches the controllers, so no shorter-lived context is
        // held.
        context = context.getApplicationContext();
        callback = workCallback;
        // isEligible checks controllers in this array order and logs only the first one whose d
        // returns true.
        controllers = new p0.c_2[]{new p0.a_2(context, taskExecutor), new p0.b_2(context, taskExecutor), new h_2(context, taskExecutor), new p0.d_2(context, taskExecutor), new g_2(context, taskExecutor), new f_2(context, taskExecutor), new e_2(context, taskExecutor)};
        lock = new Object();
    }

    @Override
    public void b(List list) {
        synchronized (lock) {
            c_2 workCallback = callback;
            if (workCallback != null)
                workCallback.b(list);
        }
    }

    @Override
    public void a(List list) {
        // isEligible takes the same lock again; Java monitors are reentrant, so this nested call
        // does not block.
        synchronized (lock) {
            ArrayList arrayList = new ArrayList();
            for (String str : (java.util.List<java.lang.String>) list) {
                if (isEligible(str)) {
                    l_2 logger = l_2.c();
                    String tag = TAG;
                    Object formatArgs[] = new Object[1];
                    formatArgs[0] = str;
                    logger.a(tag, String.format("Constraints met for %s", formatArgs));
                    arrayList.add(str);
                }
            }

            // The callback gets the filtered list even when it is empty.
            c_2 workCallback = callback;
            if (workCallback != null)
                workCallback.f(arrayList);
        }
    }

    /**
     * Returns false as soon as any controller reports the id, and true only when none does.
     */
    public boolean isEligible(String workId) {
        synchronized (lock) {
            p0.c_2 controllerArray[] = controllers;
            int i = controllerArray.length;
            for (int j = 0; j < i; j++) {
                p0.c_2 controller = controllerArray[j];
                if (controller.d(workId)) {
                    l_2 logger = l_2.c();
                    String tag = TAG;
                    Object formatArgs[] = new Object[2];
                    formatArgs[0] = workId;
                    formatArgs[1] = controller.getClass().getSimpleName();
                    logger.a(tag, String.format("Work %s constrained by %s", formatArgs));
                    return false;
                }
            }

            return true;
        }
    }

    public void replaceAll(Iterable iterable) {
        synchronized (lock) {
            p0.c_2 controllerArray[];
            int i;
            p0.c_2 controller;
            int j;
            // detach listeners while the tracked work is replaced, then attach again
            controllerArray = controllers;
            j = controllerArray.length;
            for (i = 0; i < j; i++) {
                controller = controllerArray[i];
                controller.g(null);
            }

            // Every controller receives the new set before any is attached again, so no controller
            // is attached to this tracker while another has not yet received the new set.
            controllerArray = controllers;
            j = controllerArray.length;
            for (i = 0; i < j; i++) {
                controller = controllerArray[i];
                controller.e(iterable);
            }
            controllerArray = controllers;
            j = controllerArray.length;
            for (i = 0; i < j; i++) {
                controller = controllerArray[i];
                controller.g(this);
            }
        }
    }

    /**
     * f is called on every controller under the lock; the callback stays set.
     */
    public void reset() {
        synchronized (lock) {
            p0.c_2 controllerArray[] = controllers;
            int i = controllerArray.length;
            for (int j = 0; j < i; j++) {
                p0.c_2 controller = controllerArray[j];
                controller.f();
            }
        }
    }


}
