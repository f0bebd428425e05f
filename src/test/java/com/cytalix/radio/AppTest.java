/*
 * Smoke test of startup. With the service up, launching registers plugins under the names
 * ImpPlayer and ImpUpdate. The screen then answers getStatus, and PlaybackService.instance is the
 * very service started.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void startsWithBothPluginsAndTheService() {
        PlaybackService svc = service();
        MainActivity a = launch().get();
        assertFalse(a.isFinishing());
        assertNotNull(a.getBridge().getPlugin("ImpPlayer"));
        assertNotNull(a.getBridge().getPlugin("ImpUpdate"));
        assertTrue(Support.data(call(a, "getStatus", "{}")).has("playing"));
        assertSame(svc, PlaybackService.instance);
    }
}
