/*
 * Matches async load and save replies to the latest request. In each ID field, -1 means idle and
 * -2 means started but no ID yet. A generation counter, bumped by invalidate, makes acceptLoad and
 * acceptSave reject replies to earlier requests. acceptSave hands back the JSON captured at
 * beginSave.
 */
package net.pelrevel.dce.core.client;

/** Client-side generation guard for interleaved async load/save requests. */
final class EditorDocumentRequests {
    private long generation;
    private long loadId = -1, saveId = -1;
    private long loadGeneration, saveGeneration;
    private String saveJson = "";

    void invalidate() { generation++; saveId = loadId = -1; saveJson = ""; }
    void beginLoad() { loadId = -2; loadGeneration = generation; }
    /**
     * The ID is recorded only while the load is still waiting for one.
     */
    void load(long id) { if (loadId == -2) loadId = id; }
    boolean acceptLoad(long id) {
        // Before the ID is recorded, any ID is accepted if the generation still matches. Accepting
        // a reply resets the state to idle.
        if ((id != loadId && loadId != -2) || loadGeneration != generation) return false;
        loadId = -1; return true;
    }
    void beginSave(String json) { saveId = -2; saveGeneration = generation; saveJson = json; }
    void save(long id, String json) { if (saveId == -2) saveId = id; }
    String acceptSave(long id) {
        if ((id != saveId && saveId != -2) || saveGeneration != generation) return null;
        saveId = -1; return saveJson;
    }
    /**
     * True from beginSave until a save reply is accepted or invalidate runs.
     */
    boolean saving() { return saveId != -1; }
}
