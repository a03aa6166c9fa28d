/*
 * Helpers for Robolectric tests. waitFor lets background work finish by draining the paused main
 * looper until a condition holds. resetFileProvider empties FileProvider's static cache between
 * tests.
 */
package com.prirolor.greekcallerid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Waits for AsyncTasks: runs the main looper until the condition holds (15 s at most). */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs everything posted to the main thread, such as an AsyncTask's onPostExecute,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives background threads time to post their results before the next pass.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** FileProvider keeps its folders for the process; each test has new ones, so they are read again. */
    public static void resetFileProvider() throws Exception {
        // sCache is private and static, hence setAccessible and get(null) with no instance.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
