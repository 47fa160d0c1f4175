package net.pelrevel.dce.core.api;

import net.minecraft.class_1297;

@FunctionalInterface
public interface NpcClassificationProvider {
    /**
     * Return null to fall through to lower-priority providers, and a thrown RuntimeException is
     * skipped the same way.
     */
    NpcClassification classify(class_1297 entity);
}
