package dac.awt;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A table cell holding a raw total and a unit cost, showing total x unit cost as money with two
 * decimals. The product is scaled by 1e-8, as ViewPlant's line cost cells (AggregateCell with
 * dollars) scale the same cost x usage sums, so a material's cost matches its line's cost.
 * For example a total of 10,000,000 at a unit cost of 2.5 shows as 0.25.
 */
public class DACDollarCell {

   private static final double FACTOR = 0.0001;

   private final long total;
   private double unitCost;
   private final NumberFormat nf;

   public DACDollarCell(long total, double unitCost) {
      this.total = total;
      this.unitCost = unitCost;
      nf = NumberFormat.getInstance(Locale.ENGLISH);
      nf.setMinimumFractionDigits(2);
      nf.setMaximumFractionDigits(2);
   }

   public double getUnitCost() {
      return unitCost;
   }

   public void setUnitCost(double unitCost) {
      this.unitCost = unitCost;
   }

   @Override
   public String toString() {
      return nf.format(total * unitCost * FACTOR * FACTOR);
   }
}
