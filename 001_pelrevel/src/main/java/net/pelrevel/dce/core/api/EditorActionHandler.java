package net.pelrevel.dce.core.api;

/**
 * Server-side handler of one editor action (e.g. applying an NPC binding), looked up by editor
 * and action id in {@link EditorActionRegistry}.
 */
@FunctionalInterface
public interface EditorActionHandler {
    void handle(EditorActionContext context) throws Exception;
}
