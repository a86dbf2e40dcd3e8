package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Mobile Ads AdRequest (shrunk name) and its builder a_2. */
public class c_2 {
    final List<String> testDevices;

    c_2(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class a_2 {
        private final List<String> testDevices = new ArrayList<String>();

        /** Adds a test device. */
        public a_2 b(String device) {
            testDevices.add(device);
            return this;
        }

        public c_2 a() {
            return new c_2(testDevices);
        }
    }
}
