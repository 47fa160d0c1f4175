/*
 * Text source kinds with string ids. fromId maps npc_name to NPC_NAME and anything else, null
 * included, to LITERAL.
 */
package net.pelrevel.dce.core.layout;

public enum GuiTextSource {
    LITERAL("literal"),
    NPC_NAME("npc_name");

    private final String id;

    GuiTextSource(String id) {
        this.id = id;
    }

    public String id() { return id; }

    public static GuiTextSource fromId(String id) {
        return NPC_NAME.id.equals(id) ? NPC_NAME : LITERAL;
    }
}
