package com.waps;

/**
 * Stand-in for the Waps offer-wall view class (the offer-wall service is not rebuilt here).
 */
public class OffersWebView {
	public OffersWebView() {
	}
}
