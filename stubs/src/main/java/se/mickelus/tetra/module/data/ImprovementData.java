// Stand-in for Tetra 6's ImprovementData: one level of an improvement (files hold arrays of these).
package se.mickelus.tetra.module.data;

import java.util.Map;

import com.google.gson.JsonElement;

import se.mickelus.tetra.effect.ItemEffect;

public class ImprovementData {
    public String key;
    public int level;
    public Map<ItemEffect, JsonElement> effects;
}
