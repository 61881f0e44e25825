package com.raldavik.bookreader.pdb2;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
