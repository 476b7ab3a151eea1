package com.netease.nemu_android_launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkCheckerTest extends ServiceTestBase {

    @Test
    public void failedHttpAndHttpsProbesAreReportedToThePlayerAfter15Seconds() {
        long start = System.currentTimeMillis();
        create();
        awaitMessage("/channel", "\"type\":\"network_check\"", "\"result\":\"failure\"", "\"protocol\":\"http\"");
        // The clock starts before create(), so service start-up counts toward the 15 s.
        // awaitMessage would fail if no report arrived within 30 s.
        assertTrue(System.currentTimeMillis() - start >= 15000);
        awaitMessage("/channel", "\"type\":\"network_check\"", "\"result\":\"failure\"", "\"protocol\":\"https\"");
    }
}
