package net.pelrevel.dce.core.client;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reads the quest file FTB Quests keeps on the client. The mod is optional, so it is reached only
 * through reflection and this class loads without it; the editors walk the returned object
 * reflectively as well.
 */
@Environment(EnvType.CLIENT)
public final class ClientFtbQuestAccess {
    private static final String CLIENT_FILE_CLASS = "dev.ftb.mods.ftbquests.client.ClientQuestFile";

    private ClientFtbQuestAccess() {
    }

    /**
     * The static ClientQuestFile.INSTANCE, or null when the mod is absent or the server has not
     * sent its quests yet (the field is null until then).
     */
    public static Object questFile() {
        try {
            Class<?> fileClass = Class.forName(CLIENT_FILE_CLASS);
            Field instance = fileClass.getField("INSTANCE");
            return instance.get(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
