package com.mibetec.live.weather.forecast.weather.radar;

public final class FeatureFlags {
  /**
   * parseBoolean gives true only for "true", ignoring case; anything else gives false.
   */
  public static final boolean enabledFlag = Boolean.parseBoolean("true");
  public static final boolean disabledFlag = Boolean.parseBoolean("false");
  public static final boolean otherEnabledFlag = Boolean.parseBoolean("true");
  public static final boolean otherDisabledFlag = Boolean.parseBoolean("false");
}
