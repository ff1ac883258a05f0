package com.daldarix;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
