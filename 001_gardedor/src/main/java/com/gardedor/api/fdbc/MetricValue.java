/*
 * One timestamped long reading, as delivered by the key-value searches.
 */
package com.gardedor.api.fdbc;

public interface MetricValue {

	long getTimeStamp();

	long getValue();

}
