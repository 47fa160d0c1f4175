// Stand-in for NeoForge's IKeyConflictContext: when a key mapping is active and which other mappings it conflicts with.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
