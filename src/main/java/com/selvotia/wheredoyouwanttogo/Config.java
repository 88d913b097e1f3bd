package com.selvotia.wheredoyouwanttogo;

public class Config {
  /**
   * Base URL of the booking web service, read by UrlUtils and SCRClient. Users get the shipped
   * URL; the system property wheredoyouwanttogo.baseUrl points it elsewhere, as the tests and the
   * start do at the stand-in in stubs/.
   */
  public static final String BASE_URL = System.getProperty("wheredoyouwanttogo.baseUrl", "https://online3-next.citybreak.com/84120399/sv/sv-se/mobile/");

}
