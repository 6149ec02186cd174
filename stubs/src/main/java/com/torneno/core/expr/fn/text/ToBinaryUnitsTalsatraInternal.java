// Stand-in for the platform: a byte count in binary units (1024) for a locale, e.g. "1.5 MB".
package com.torneno.core.expr.fn.text;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class ToBinaryUnitsTalsatraInternal {
  private ToBinaryUnitsTalsatraInternal() {
  }

  public static String toBinaryUnits(double bytes, Locale locale, ResourceBundle bundle) {
    int unit = 0;
    double amount = bytes;
    while (Math.abs(amount) >= 1024 && bundle.containsKey("unit." + (unit + 1))) {
      amount /= 1024;
      unit++;
    }
    NumberFormat format = NumberFormat.getNumberInstance(locale);
    format.setMaximumFractionDigits(unit == 0 ? 0 : 2);
    return format.format(amount) + " " + bundle.getString("unit." + unit);
  }
}
