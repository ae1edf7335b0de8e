package dac.screens.yield;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalin.gg.common.MaterialType;
import org.junit.jupiter.api.Test;

/**
 * The layer specific gravity the Yield Screen derives from a blender's recipe when a line
 * calculates SG automatically: component shares of the batch, then batch weight over the summed
 * component volumes.
 */
class LineDeviceLayerSGTest {
    @Test
    void layerSGFromRecipeSharesAndMaterialSGs() {
        LineDevice layer = new LineDevice((short) 40);
        layer.setBatchWeight(1000);
        layer.setMatName(0, "PE");
        layer.setMatType(0, MaterialType.NATURAL);
        layer.setMatSetting(0, (short) 100);
        layer.setMatSG(0, 900);
        layer.setMatName(1, "MB");
        layer.setMatType(1, MaterialType.ADDITIVE);
        layer.setMatSetting(1, (short) 50);
        layer.setMatSG(1, 1500);

        // Additive 5% of the natural: 1/1.05 natural, 0.05/1.05 additive.
        double[] shares = layer.getComponentPercents();
        assertArrayEquals(new double[] {1 / 1.05, 0.05 / 1.05}, new double[] {shares[0], shares[1]}, 1e-9);
        // 1000 / (952.38 / 0.9 + 47.62 / 1.5) = 0.917
        assertEquals(0.917, layer.calculateSG(), 1e-9);
    }
}
