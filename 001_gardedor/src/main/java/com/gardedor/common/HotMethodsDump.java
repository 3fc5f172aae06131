/*
 * Holds a list of per-method call counts and the time of their last harvest. Callers fill the list
 * returned by getHots and can order it with sortHots. Each HotMethod packs its class and method
 * ids into one 64-bit symbol id, and its two counters into one 64-bit value.
 */
package com.gardedor.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HotMethodsDump {

    private long hotMethodsLastHarvestTime;
    private final List<HotMethodsDump.HotMethod> hots = new ArrayList<HotMethodsDump.HotMethod>();

    /**
     * Sorts in place by calls, highest first, and ignores passedCalls. Collections.sort is stable,
     * so entries with equal counts keep their order.
     */
    public static void sortHots(List<HotMethod> list) {
        Collections.sort(list, new Comparator<HotMethod>() {
            @Override
            public int compare(HotMethod o1, HotMethod o2) {
                final long all1 = o1.getCalls();
                final long all2 = o2.getCalls();
                return all1 == all2
                        ? 0
                        : all2 > all1
                        ? 1
                        : -1;
            }
        });
    }

    public long getHotMethodsLastHarvestTime() {
        return hotMethodsLastHarvestTime;
    }

    public void setHotMethodsLastHarvestTime(long hotMethodsLastHarvestTime) {
        this.hotMethodsLastHarvestTime = hotMethodsLastHarvestTime;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<HotMethodsDump.HotMethod> getHots() {
        return hots;
    }

    public static class HotMethod {

        private String className;
        private String method;
        private long passedCalls;
        private long calls;
        private final int cid;
        private final int mid;
        private final long symbolId;

        public HotMethod() {
            this.mid = this.cid = 0;
            this.symbolId = 0;
        }

        /**
         * The class id is the high 32 bits and the method id the low 32, so 0x0000000500000007
         * gives cid 5 and mid 7.
         */
        public HotMethod(long symbolId) {
            this.symbolId = symbolId;
            this.cid = (int) (symbolId >>> 32);
            this.mid = (int) (symbolId);
        }

        public void incrementPassedCallsCount() {
            this.passedCalls++;
        }

        public void incrementCallsCount() {
            this.calls++;
        }

        /**
         * The low 32 bits, read as unsigned, become calls; the high 32 bits become passedCalls.
         */
        public void setValue(long v) {
            this.calls = v & 0xffffffffL;
            this.passedCalls = v >>> 32;
        }

        public long getValue() {
            // The high half is passedCalls and the low half is the larger of the two counters.
            // Passed 3 and calls 5 give 0x0000000300000005, while passed 5 and calls 3 give
            // 0x0000000500000005.
            return (this.passedCalls << 32) | (calls < passedCalls ? passedCalls : calls);
        }

        public String getClassName() {
            return className;
        }

        public String getMethod() {
            return method;
        }

        public long getPassedCalls() {
            return passedCalls;
        }

        public long getCalls() {
            return calls;
        }

        public int getCid() {
            return cid;
        }

        public int getMid() {
            return mid;
        }

        public void setClassName(String c) {
            this.className = c;
        }

        public void setMethod(String m) {
            this.method = m;
        }

        public long getSymbolId() {
            return symbolId;
        }
    }
}
