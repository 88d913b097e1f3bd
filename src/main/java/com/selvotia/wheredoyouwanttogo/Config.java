package com.selvotia.wheredoyouwanttogo;

public class Config {
  /**
   * Compile-time constant, inlined into callers; changing it requires rebuilding them.
   */
  public static final String BASE_URL = "https://online3-next.citybreak.com/84120399/sv/sv-se/mobile/";

}
