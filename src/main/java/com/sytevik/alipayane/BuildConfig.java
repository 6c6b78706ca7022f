package com.sytevik.alipayane;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
