/*
 * The possible results of a dialogue action, named by what happens to the dialogue.
 */
package net.pelrevel.dce.core.api;

public enum DialogueActionOutcome {
    CONTINUE,
    CLOSE_DIALOGUE,
    KEEP_DIALOGUE
}
