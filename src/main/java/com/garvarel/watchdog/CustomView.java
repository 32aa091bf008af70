/*
 * Empty subclass of OffersWebView, whose class name DogService.onCreate passes to
 * AppConnect.setAdViewClassName.
 */
package com.garvarel.watchdog;

import com.waps.OffersWebView;

public class CustomView extends OffersWebView
{
}
