/*
 * Layout resource that chart card subclasses inflate as the card's content.
 */
package com.service.mpandroidchart;

public final class LayoutIds {
  public static final int chartCardLayout = R.layout.svc_card_chart;
}
