/*
 * Stand-in for the ad service's banner sizes, which can't be had here. Only BANNER is used.
 */
package com.google.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
