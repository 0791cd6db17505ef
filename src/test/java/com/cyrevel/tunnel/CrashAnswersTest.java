/*
 * A Robolectric shadow replaces Mobile's static calls with ones that throw, and the test checks
 * how each channel job answers the crash. instrumentedPackages makes Robolectric instrument the
 * mobile package, because shadows only take effect on instrumented classes. Plain-text jobs answer
 * "native crash: " followed by the message. List and object queries fall back to [] or {}, and
 * JSON jobs carry the message escaped.
 */
package com.cyrevel.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mobile.Mobile;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the UI gets when the core crashes: answers in the shape it parses, with the message quoted. */
@Config(instrumentedPackages = "mobile", shadows = CrashAnswersTest.CrashingCore.class)
public class CrashAnswersTest extends AppTestBase {
    @Implements(Mobile.class)
    public static class CrashingCore {
        /**
         * The message contains double quotes so the test can check how the answers escape it.
         */
        private static RuntimeException crash() {
            return new RuntimeException("bad \"x\"");
        }

        @Implementation
        protected static String setKillSwitch(boolean enabled) {
            throw crash();
        }

        @Implementation
        protected static String getStrategyStates() {
            throw crash();
        }

        @Implementation
        protected static String getActiveStrategy() {
            throw crash();
        }

        @Implementation
        protected static String refreshSubscription() {
            throw crash();
        }

        @Implementation
        protected static String testConnection(String server, String transport, String sni, String fingerprint, String psk) {
            throw crash();
        }

        @Implementation
        protected static String getPolicyCategoryRules(String code) {
            throw crash();
        }

        @Implementation
        protected static String getPolicyStatus() {
            throw crash();
        }

        @Implementation
        protected static String getStats() {
            throw crash();
        }

        @Implementation
        protected static boolean isRunning() {
            throw crash();
        }

        @Implementation
        protected static String bootstrapPolicy(String config) {
            throw crash();
        }

        @Implementation
        protected static String logDirectory() {
            throw crash();
        }
    }

    @Test
    public void crashesAnswerInTheShapeTheCallerParses() throws Exception {
        assertEquals("native crash: bad \"x\"", call("setKillSwitch", "{\"enabled\":true}"));
        assertEquals("[]", call("getStrategyStates"));
        assertEquals("{}", call("getActiveStrategy"));
        // Inside JSON the message is escaped, and the count falls back to updated 0.
        assertEquals("{\"updated\":0,\"error\":\"native crash: bad \\\"x\\\"\"}", call("refreshSubscription"));
        assertEquals("{\"error\":\"native crash: bad \\\"x\\\"\",\"latency_ms\":-1}", call("testConnection", "{\"server\":\"h:1\"}"));
        // The requested code is echoed back escaped, with empty rules. The reason here is just
        // "native crash", without the message.
        assertEquals("{\"code\":\"a\\\"b\",\"total\":0,\"offset\":0,\"rules\":[],\"reason\":\"native crash\"}",
                call("getPolicyCategoryRules", "{\"code\":\"a\\\"b\"}"));
        assertEquals("{\"active\":false,\"reason\":\"native crash\",\"categories\":[]}", call("getPolicyStatus"));
        assertEquals("{}", call("getStats"));
        // A crash in isRunning reads as not running.
        assertEquals("false", call("isRunning"));
        assertEquals("native crash: bad \"x\"", call("publishPolicyConfig", configArgument("{}", "")));
        // Unlike the others, this job answers the channel's error form instead of a fallback
        // value.
        assertTrue(call("getLogDirectory").startsWith("error CYREVEL_ERROR: bad \"x\""));
    }
}
