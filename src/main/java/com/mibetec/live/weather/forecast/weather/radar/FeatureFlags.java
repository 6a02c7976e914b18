/*
 * Fixed build switches parsed from string literals: adsEnabled and enabled are true, proVersion
 * and flagThree are false.
 */
package com.mibetec.live.weather.forecast.weather.radar;

public final class FeatureFlags {
  public static final boolean adsEnabled = Boolean.parseBoolean("true");
  public static final boolean proVersion = Boolean.parseBoolean("false");
  public static final boolean enabled = Boolean.parseBoolean("true");
  public static final boolean flagThree = Boolean.parseBoolean("false");
}
