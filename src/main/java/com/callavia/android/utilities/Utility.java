package com.callavia.android.utilities;

/**
 * The site's base URL.
 */
public class Utility {
  private static String baseUrl = "https://www.example.com/";

  public static void setBaseUrl(String url) {
    baseUrl = url;
  }

  /** The base URL without its scheme, ending in "/". */
  public static String getBaseUrlWithoutPrefix() {
    String url = baseUrl.replaceFirst("^[a-zA-Z]+://", "");
    return url.endsWith("/") ? url : url + "/";
  }
}
