package com.talleria.androidlauncher;

public final class R {
  private R() {}
}
