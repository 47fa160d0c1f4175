// Stand-in for Cobblemon's TexturedModel: model geometry read from bedrock JSON, bakeable to parts.
package com.cobblemon.mod.common.client.render.models.blockbench;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

public class TexturedModel {
    public static final Companion Companion = new Companion();

    private final String json;

    private TexturedModel(String json) {
        this.json = json;
    }

    /** Geometry is not parsed: the result is an empty mesh of the default texture size. */
    public LayerDefinition create() {
        return LayerDefinition.create(new MeshDefinition(), 64, 64);
    }

    public static final class Companion {
        private Companion() {
        }

        public TexturedModel from(String json) {
            return new TexturedModel(json);
        }
    }
}
