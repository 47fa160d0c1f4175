/*
 * Returns an attribute's description id by calling whichever of two no-argument method names
 * exists on its runtime class, trying them in order. A null attribute, a null result or failure of
 * both names all yield an empty string.
 */
package net.pelrevel.dce.core;

import java.lang.reflect.Method;

import net.minecraft.world.entity.ai.attributes.Attribute;

public final class MinecraftAttributeCompat {
    private MinecraftAttributeCompat() {}

    public static String descriptionId(Attribute attribute) {
        if (attribute == null) {
            return "";
        }
        for (String methodName : new String[] {"m_22087_", "getDescriptionId"}) {
            try {
                Method method = attribute.getClass().getMethod(methodName);
                Object value = method.invoke(attribute);
                return value == null ? "" : value.toString();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // 次のmapping名を試す。
            }
        }
        return "";
    }

}
