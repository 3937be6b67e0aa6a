package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for work that other threads finish, running the main looper (and its clock) meanwhile. */
public final class Await {
    private Await() {
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 1000 rounds of 20 ms, about 20 s. The main looper is idled each round
        // because posted and delayed main-thread messages do not run on their own here.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A condition still false after the last round fails the test instead of returning.
        assertTrue(condition.getAsBoolean());
    }
}
