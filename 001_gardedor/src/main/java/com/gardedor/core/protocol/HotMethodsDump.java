/*
 * Holds one set of hot-method results: the last harvest time, a count of cycles left and a mutable
 * list of HotMethod entries. AgentProtocol fills this object when it decodes and reads it when it
 * encodes. Each HotMethod keeps names, two call counters and ids split from a symbol id. Its
 * setValue and getValue pack the two counters into the single long that goes on the wire.
 */
package com.gardedor.core.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HotMethodsDump {
    private long hotMethodsLastHarvestTime;
    private int cyclesLeft;
    private final List<HotMethod> hots = new ArrayList<HotMethod>();

    public HotMethodsDump() {
        
    }

    /**
     * Sorts in place by calls in descending order. Equal counts compare as 0, and because
     * Collections.sort is stable, tied entries keep their order.
     */
    public static void sortHots(List<HotMethod> list) {
        Collections.sort(list, new Comparator<HotMethod>() {
            @Override
            public int compare(HotMethod o1, HotMethod o2) {
                long all1 = o1.getCalls();
                long all2 = o2.getCalls();

                if (all1 == all2) {
                    return 0;
                }

                return (all2 > all1) ? 1 : -1;
            }
        });
    }

    public long getHotMethodsLastHarvestTime() {
        return hotMethodsLastHarvestTime;
    }

    public void setHotMethodsLastHarvestTime(long hotMethodsLastHarvestTime) {
        this.hotMethodsLastHarvestTime = hotMethodsLastHarvestTime;
    }

    public int getCyclesLeft() {
        return cyclesLeft;
    }

    public void setCyclesLeft(int cyclesLeft) {
        this.cyclesLeft = cyclesLeft;
    }

    /**
     * Returns the live list rather than a copy; the decoder adds to it directly.
     */
    public List<HotMethod> getHots() {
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

        /**
         * Used when decoding, where no symbol id is known, so cid, mid and symbolId all stay 0.
         */
        public HotMethod() {
            mid = 0;
            cid = 0;
            symbolId = 0;
        }

        /**
         * Splits the symbol id: the high 32 bits become cid and the low 32 bits become mid. For
         * example, 0x0000000500000009 gives cid 5 and mid 9.
         */
        public HotMethod(long symbolId) {
            this.symbolId = symbolId;
            cid = (int) (symbolId >>> 32);
            mid = (int) symbolId;
        }

        public void incrementPassedCallsCount() {
            this.passedCalls++;
        }

        public void incrementCallsCount() {
            this.calls++;
        }

        /**
         * Low 32 bits go to calls and high 32 bits to passedCalls. For example, (2 << 32) | 7
         * gives passedCalls 2 and calls 7.
         */
        public void setValue(long v) {
            calls = (v & 0xffffffffL);
            passedCalls = (v >>> 32);
        }

        /**
         * Reverses setValue by putting passedCalls in the high half and calls in the low half. The
         * round trip holds for counts below 2^32.
         */
        public long getValue() {
            long v = passedCalls;
            return ((v << 32) | calls);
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
