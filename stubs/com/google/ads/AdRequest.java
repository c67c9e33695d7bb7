/*
 * Stand-in for the AdMob SDK's com.google.ads.AdRequest, which no registry here serves: an empty
 * request that the AdView stand-in accepts.
 */
package com.google.ads;

/**
 * Carries no settings.
 */
public class AdRequest {
}
