// Stand-in for CustomNPCs' ScriptContainer: the objects every NPC script can reach by name.
package noppes.npcs.controllers;

import java.util.HashMap;
import java.util.Map;

public class ScriptContainer {
    public static final Map<String, Object> Data = new HashMap<>();

    private ScriptContainer() {
    }
}
