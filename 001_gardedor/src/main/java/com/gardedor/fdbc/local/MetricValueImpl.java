/*
 * Mutable holder pairing a timestamp with a long value, filled through its setters and read
 * through the MetricValue getters.
 */
package com.gardedor.fdbc.local;

import com.gardedor.api.fdbc.MetricValue;

public class MetricValueImpl implements MetricValue {

    private long timeStamp;
    private long value;

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public long getValue() {
        return value;
    }

    public void setTimeStamp(long ts) {
        timeStamp = ts;
    }

    public void setValue(long v) {
        value = v;
    }
}
