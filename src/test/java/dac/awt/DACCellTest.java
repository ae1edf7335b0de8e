package dac.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DACCellTest {

    @Test
    void weightShowsInTheChosenUnitAndFollowsAUnitChange() {
        // raw weights are 1/10000 Kg, units as ViewPlant.getMultiplier: 1 Kg, 2 Oz, 3 Gr, else Lb
        DACCell cell = new DACCell(25_000L, 1);
        assertEquals("2.5", cell.toString());
        cell.setWeightUnits(2);
        assertEquals("88.2", cell.toString());
        cell.setWeightUnits(3);
        assertEquals("2,500.0", cell.toString());
        cell.setWeightUnits(0);
        assertEquals("5.5", cell.toString());
        assertEquals(25_000L, cell.getValue());
    }

    @Test
    void moneyIsTotalTimesUnitCostOnTheLineCostScale() {
        // ViewPlant's line cost cell shows sum(cost * usage) * 1e-8; a material cell must agree
        DACDollarCell cell = new DACDollarCell(123_450_000L, 1.0);
        assertEquals("1.23", cell.toString());
        cell.setUnitCost(2.5);
        assertEquals("3.09", cell.toString());
        assertEquals("0.00", new DACDollarCell(0, 0).toString());
    }
}
