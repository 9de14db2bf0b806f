package com.ixravio.ion.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A utility class for header utilities.
 */
public final class HeaderUtil {

  /**
   * Private default constructor
   */
  private HeaderUtil() {
    super();
  }

  /**
   * Lowercase all of the headers
   *
   * @param originalHeaders headers
   * @return map with lowercase headers
   */
  public static Map<String, String> lowerCaseHeaders(Map<String, String> originalHeaders) {
    // Keys that differ only in case collapse into one entry, and the value seen last in iteration
    // order wins.
    Map<String, String> retMap = new HashMap<>();
    for (String key : originalHeaders.keySet()) {
      retMap.put(key.toLowerCase(Locale.US), originalHeaders.get(key));
    }
    return retMap;
  }

}
