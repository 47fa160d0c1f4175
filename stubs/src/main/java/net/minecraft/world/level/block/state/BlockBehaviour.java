// Stand-in for Minecraft's BlockBehaviour: block settings (Properties) and the overridable block hooks.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        boolean replaceable;
        boolean air;
        float destroyTime;

        public static Properties of() {
            return new Properties();
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            return this;
        }

        public Properties strength(float value) {
            this.destroyTime = value;
            return this;
        }

        public Properties noOcclusion() {
            return this;
        }

        public Properties noCollission() {
            return this;
        }
    }
}
