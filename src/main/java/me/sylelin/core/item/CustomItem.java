/*
 * Holds one configured item as read by ConfigLoader: its id, base material, optional model,
 * texture, numeric value, model-data string and render type. All fields are final and set once in
 * the constructor.
 */
package me.sylelin.core.item;

import org.bukkit.Material;

public class CustomItem {
    private final String id;
    private final Material base;
    private final String model;
    private final String texture;
    private final String renderType;
    private final int value;
    private final String modelData;

    /**
     * renderType is the last parameter but the fifth field, so callers must follow this order and
     * not the field order.
     */
    public CustomItem(String id, Material base, String model, String texture,
                      int value, String modelData, String renderType) {
        this.id         = id;
        this.base       = base;
        this.model      = model;
        this.texture    = texture;
        this.value      = value;
        this.modelData  = modelData;
        this.renderType = renderType;
    }

    public String getId()       { return id; }
    public Material getBase()   { return base; }
    public String getModel()    { return model; }
    public String getTexture()  { return texture; }
    public int getValue()       { return value; }
    public String getModelData(){ return modelData; }
    public String getRenderType(){ return renderType; }
    /**
     * ConfigLoader defaults a missing model to "", so a config entry without a model reports false
     * here.
     */
    public boolean hasModel()   { return model != null && !model.isEmpty(); }
}
