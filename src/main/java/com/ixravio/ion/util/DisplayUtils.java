package com.ixravio.ion.util;

import android.content.Context;

/**
 * Utility methods concerning display and views
 */
public class DisplayUtils {

  /**
   * Disallow instantiation.
   */
  private DisplayUtils() {
    super();
  }

  /**
   * Returns device pixels from display pixels.
   *
   * @param displayPixels
   *          Display pixels used to create the Drawable.
   * @return Equivalent device pixels from display pixels. The value is rounded
   *         up to the next pixel.
   */
  public static int pixelsFromDip(int displayPixels, Context context) {
    // Rounds up, so any nonzero input at a positive density gives at least one pixel; for example,
    // 10 dip at density 1.5 gives 15, and 3 dip at 1.33 gives 4.
    return (int)Math.ceil(displayPixels * context.getResources().getDisplayMetrics().density);
  }

}
