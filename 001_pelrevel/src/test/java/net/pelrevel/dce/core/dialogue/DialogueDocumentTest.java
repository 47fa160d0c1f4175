/*
 * Checks DialogueDocument.fromJson, which repairs stored dialogue JSON by filling missing parts
 * and dropping bad ones. Also checks DialogueDocument.fromLegacy, which builds nodes from parallel
 * label and reply arrays.
 */
package net.pelrevel.dce.core.dialogue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** How a stored dialogue set is read back into shape (clamp) and how the old fixed-form dialogue converts. */
class DialogueDocumentTest {
    @Test
    void loadBringsSetIntoShape() {
        // Unparsable text still gives a document. Its enabled flag is the one passed in, and its
        // nodes are start and general, in that order.
        DialogueDocument broken = DialogueDocument.fromJson(false, "{nodes:");
        assertFalse(broken.enabled);
        assertEquals(List.of("start", "general"), List.copyOf(broken.nodes().keySet()));

        // The array starts with the bare number 1 and then holds 70 objects, 71 entries in all.
        StringBuilder choices = new StringBuilder("[1");
        for (int i = 0; i < 70; i++) choices.append(",{\"label\":\"c").append(i).append("\"}");
        // current names the missing node gone, bad is a number and not an object, and globals
        // holds only ftb.
        String json = "{\"current\":\"gone\",\"globals\":{\"ftb\":true},\"nodes\":{\"bad\":3,\"a\":{\"text\":\""
                + "x".repeat(20) + "\",\"choice\":" + choices + "]}}}";
        DialogueDocument document = DialogueDocument.fromJson(true, json);
        JsonObject root = document.root();
        // Because gone does not exist, current moves to a, the only node left.
        assertEquals("a", root.get("current").getAsString());
        assertFalse(document.nodes().has("bad"));
        assertTrue(root.getAsJsonObject("globals").get("ftb").getAsBoolean());
        // The missing geckolib global is filled as false, and a dialogueDefaultGui block with its
        // default path is added.
        assertFalse(root.getAsJsonObject("globals").get("geckolib").getAsBoolean());
        assertEquals("default_dialogue_gui.json", root.getAsJsonObject("dialogueDefaultGui").get("guiJsonPath").getAsString());
        JsonObject node = document.nodes().getAsJsonObject("a");
        assertEquals("and", node.get("conditionMode").getAsString());
        assertEquals("default_set", node.getAsJsonObject("meta").get("setName").getAsString());
        // The non-object entry goes.
        JsonArray kept = node.getAsJsonArray("choice");
        // 70 of the 71 entries remain, in their original order from c0 to c69.
        assertEquals(70, kept.size());
        assertEquals("c0", kept.get(0).getAsJsonObject().get("label").getAsString());
        assertEquals("c69", kept.get(69).getAsJsonObject().get("label").getAsString());
    }

    /** Each non-blank reply becomes its own node the choice goes to; a choice without reply closes; empty pairs vanish. */
    @Test
    void legacyDialogueConverts() {
        // Pair 1 has an empty label and a blank reply, so it vanishes. Pair 2 keeps Bye with a
        // null reply and closes. Pair 3 has no label, so it gets an empty one, and its reply Later
        // becomes reply_3.
        DialogueDocument document = DialogueDocument.fromLegacy(true, "Bob", "Hello",
                new String[] {"Hi", "", "Bye"}, new String[] {"Nice to meet you", " ", null, "Later"});
        JsonObject general = document.nodes().getAsJsonObject("general");
        assertEquals("Hello", general.get("text").getAsString());
        JsonArray choices = general.getAsJsonArray("choice");
        // Three choices remain: Hi, Bye and the unlabelled Later.
        assertEquals(3, choices.size());
        assertEquals("[{\"type\":\"goto\",\"value\":\"reply_0\"}]", choices.get(0).getAsJsonObject().getAsJsonArray("actions").toString());
        assertEquals("Nice to meet you", document.nodes().getAsJsonObject("reply_0").get("text").getAsString());
        // Each reply node takes the NPC name as its title.
        assertEquals("Bob", document.nodes().getAsJsonObject("reply_0").get("title").getAsString());
        assertEquals("close", choices.get(1).getAsJsonObject().getAsJsonArray("actions").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("", choices.get(2).getAsJsonObject().get("label").getAsString());
        // Reply nodes keep the original array index, so Later becomes reply_3, not reply_2.
        assertTrue(document.nodes().has("reply_3"));
        assertFalse(document.nodes().has("reply_1") || document.nodes().has("reply_2"));
        assertTrue(general.getAsJsonObject("meta").get("migratedLegacy").getAsBoolean());
    }
}
