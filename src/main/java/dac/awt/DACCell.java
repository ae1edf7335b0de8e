package dac.awt;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A table cell holding a raw weight (1/10000 Kg) and showing it in the chosen weight unit with
 * one decimal: 1 Kg, 2 Oz, 3 Gr, any other unit Lb (the units of ViewPlant.getMultiplier).
 * For example 25,000 shows as 2.5 in Kg, 5.5 in Lb, 88.2 in Oz and 2,500.0 in Gr.
 */
public class DACCell {

   private final long value;
   private double multiplier;
   private final NumberFormat nf;

   public DACCell(long value, int weightUnit) {
      this.value = value;
      nf = NumberFormat.getInstance(Locale.ENGLISH);
      nf.setMinimumFractionDigits(1);
      nf.setMaximumFractionDigits(1);
      setWeightUnits(weightUnit);
   }

   public long getValue() {
      return value;
   }

   public void setWeightUnits(int weightUnit) {
      switch (weightUnit) {
      case 1: // Kg
         multiplier = 0.0001;
         break;
      case 3: // Gr
         multiplier = 0.1;
         break;
      case 2: // Oz
         multiplier = 0.0035273961;
         break;
      default: // Lb
         multiplier = 0.00022046226;
      }
   }

   @Override
   public String toString() {
      return nf.format(value * multiplier);
   }
}
