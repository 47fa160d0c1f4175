// Stand-in for CustomNPCs' IData: a key/value store (stored data or temp data) of an entity, player or world.
package noppes.npcs.api.entity.data;

public interface IData {
    void put(String key, Object value);

    Object get(String key);

    boolean has(String key);

    void remove(String key);

    void clear();

    String[] getKeys();
}
