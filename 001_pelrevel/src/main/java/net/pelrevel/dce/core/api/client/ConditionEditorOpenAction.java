/*
 * Callback that opens a condition editor for the given request.
 */
package net.pelrevel.dce.core.api.client;

@FunctionalInterface
public interface ConditionEditorOpenAction {
    void open(ConditionEditorOpenRequest request);
}
