/*
 * Produces the entity NBT that a scheduled battle uses for its NPC, taken from the source named in
 * data.source: the add-on's own clone storage, a native NPC template, or a CustomNPCs clone
 * fetched by reflection. catalog lists the references from these sources as prefixed strings
 * ("library/", "npc/", or a tab number) in sorted order. Failures surface as exceptions, many of
 * them carrying short reason codes as messages.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelrevel.cobblenpc.clone.CobbleCloneSanitizer;
import net.pelrevel.cobblenpc.clone.CobbleCloneStorage;
import net.pelrevel.dce.core.api.npc.NpcTemplateRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

final class BattleSchedulerActorSource {
    static CompoundTag load(BattleSchedulerData data, MinecraftServer server) throws Exception {
        if ("addon_clone".equals(data.source))
            return CobbleCloneStorage.load(data.cloneReference).entityNbt();
        if ("actor_template".equals(data.source))
            return nativeTemplate(data, server);
        // Clones stored by CustomNPCs are read through reflection.
        var controller = controller();
        // The first public getCloneData with three parameters is used; if there is none,
        // orElseThrow throws NoSuchElementException.
        var getter = Arrays.stream(controller.getClass().getMethods())
                .filter(m -> m.getName().equals("getCloneData") && m.getParameterCount() == 3)
                .findFirst().orElseThrow();
        var raw = (CompoundTag) getter.invoke(controller, (Object) null, data.cloneName, data.cloneTab);
        // A missing or empty clone is reported as clone_not_found; found data goes through
        // CobbleCloneSanitizer before it is returned.
        if (raw == null || raw.isEmpty()) throw new IllegalArgumentException("clone_not_found");
        return CobbleCloneSanitizer.sanitize(raw);
    }

    static List<String> catalog(MinecraftServer server) throws Exception {
        var extra = new ArrayList<String>();
        for (var clone : CobbleCloneStorage.list()) extra.add("library/" + clone.cloneId());
        try {
            // Only exact templates are listed; a LinkageError from the template API is ignored so
            // the rest of the catalog is still returned.
            for (var template : NpcTemplateRegistry.list(server))
                if (template.exact()) extra.add("npc/" + template.id());
        } catch (LinkageError ignored) {
        }
        // Without CustomNPCs, the catalog holds only add-on clones and native templates.
        if (!CustomNpcIntegration.isLoaded()) return extra.stream().sorted().toList();
        var controller = controller();
        var getter = controller.getClass().getMethod("getClones", int.class);
        var values = new ArrayList<>(extra);
        // Tabs 0 to 9 are scanned until the list, counting the entries already gathered, reaches
        // 512; names longer than 128 characters are skipped.
        for (int tab = 0; tab <= 9 && values.size() < 512; tab++) {
            // A tab whose result is not Iterable is skipped.
            if (!(getter.invoke(controller, tab) instanceof Iterable<?> entries)) continue;
            for (var entry : entries) {
                if (values.size() >= 512) break;
                var name = String.valueOf(entry);
                if (name.length() <= 128) values.add(tab + "/" + name);
            }
        }
        return values.stream().sorted().toList();
    }

    private static CompoundTag nativeTemplate(BattleSchedulerData data, MinecraftServer server) throws Exception {
        if (server == null) throw new IllegalArgumentException("server_unavailable");
        var prepared = NpcTemplateRegistry.prepare(server, data.cloneReference);
        var actor = prepared.create(server.overworld());
        try {
            // The actor is created in the overworld only so its NBT can be captured, and the
            // finally block discards it even if the capture throws.
            return CobbleNpcClones.capture(actor, new CompoundTag());
        } finally {
            actor.discard();
        }
    }

    private static Object controller() throws Exception {
        // get(null) reads the public static Instance field, so no object is needed.
        var value = Class.forName("noppes.npcs.controllers.ServerCloneController").getField("Instance").get(null);
        if (value == null) throw new IllegalArgumentException("clone_controller_unavailable");
        return value;
    }

    private BattleSchedulerActorSource() {
    }
}
