/*
 * Running totals for one weighted tree walk; distanceRatio divides distanceSum by maxSum.
 */
package com.zenvetia.changeimpact.changeitem;

public class DistanceContext {

	public double maxSum = 0;
	public double distanceSum = 0;
}
