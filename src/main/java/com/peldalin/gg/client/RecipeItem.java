package com.peldalin.gg.client;

import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;

/**
 * Represents a WSB Recipe
 */
public class RecipeItem {

    public final WSBRecipeKey key;
    public final WSBRecipeData data;

    /**
     * Creates a new RecipeItem object
     * @param k WSBRecipeKey for this item
     * @param d WSBRecipeData for this item
     */
    public RecipeItem(WSBRecipeKey k, WSBRecipeData d) {
        key = k;
        data = d;
    }

    /**
     * Creates a copy of this RecipeItem
     * @return a copy of this RecipeItem
     */
    public RecipeItem copy() {
        return new RecipeItem(key.copy(), data.copy());
    }

    /**
     * Equality compares keys only; data is ignored, so an updated item still equals its older
     * copy, which is how RecipeList finds it with indexOf.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof RecipeItem) {
            RecipeItem rhs = (RecipeItem) other;
            return key.matches(rhs.key);
        }
        return false;
    }

    @Override
    public String toString() {
        // Name and trimmed description are joined with no separator.
        return key.getName() + data.getDesc().trim();
    }
}
