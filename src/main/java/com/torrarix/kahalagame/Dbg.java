package com.torrarix.kahalagame;

/**
 * Debug switches. Tracing code guarded by ON is stripped away by the compiler when ON is false.
 */
public class Dbg {
  /**
   * This must stay a static final constant for guarded tracing to be dropped.
   */
  public static final boolean ON = false;
  static final int LEVEL = 4;  // trace level
}
