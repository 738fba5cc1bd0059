package com.bravivia.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;

import stubs.NtpResponder;
import stubs.StreamSite;

/** The app against the stand-ins in stubs/: each test starts from the data file, logged out. */
public abstract class StubbedTest {
    protected StreamSite site;
    protected NtpResponder ntp;

    @Before
    public void startStubs() throws Exception {
        site = StreamSite.get();
        site.reset();
        ntp = NtpResponder.get();
        ntp.offsetMs = 0;
        HttpUtils.getClient().setCookieStore(new BasicCookieStore());
        BgTvOnUtils.setUid(-1);
        BgTvOnUtils.setEmail(null);
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive there. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
