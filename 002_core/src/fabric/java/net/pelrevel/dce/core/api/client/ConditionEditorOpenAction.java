/*
 * Client callback that opens a condition editor for the request it is given.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@FunctionalInterface @Environment(EnvType.CLIENT)
public interface ConditionEditorOpenAction { void open(ConditionEditorOpenRequest request); }
