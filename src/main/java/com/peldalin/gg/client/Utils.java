package com.peldalin.gg.client;

import java.awt.Color;

/**
 * Utility methods
 */
public final class Utils {
  
  /**
   * Returns a new, slightly contrasting color from the input color
   * @param c the base color
   * @return a new color that contrasts the given color
   */
  public static Color adjustColor(Color c) {
    
    final int r = c.getRed();
    final int g = c.getGreen();
    final int b = c.getBlue();
    
    final int _r, _g, _b;
    
    // Pure black gets a fixed grey of 80,80,80 instead of the 20,20,20 the general rule would
    // give.
    if (r == 0 && g == 0 && b == 0) {
      _r = 80;
      _g = 80;
      _b = 80;
    } else {
      // Each channel moves 20 toward the middle: above 127 it darkens, otherwise it lightens. For
      // example, 200 becomes 180 and 50 becomes 70.
      if (r > 127) {
        _r = r - 20 > 0 ? r - 20 : 0;
      } else {
        _r = Math.min(r + 20, 255);
      }
      if (g > 127) {
        _g = g - 20 > 0 ? g - 20 : 0;
      } else {
        _g = Math.min(g + 20, 255);
      }
      if (b > 127) {
        _b = b - 20 > 0 ? b - 20 : 0;
      } else {
        _b = Math.min(b + 20, 255);
      }
    }
    return new Color(_r, _g, _b);
  }
  
  private Utils() {}
}
