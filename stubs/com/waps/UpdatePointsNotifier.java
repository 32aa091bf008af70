package com.waps;

/**
 * Stand-in for the Waps points callback (the offer-wall service is not rebuilt here).
 */
public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
