package com.rallator.filepicker;

public final class R {
  private R() {}
}
