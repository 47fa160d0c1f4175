// Stand-in for CustomNPCs' temp data: any objects, kept in memory only while the owner is loaded.
package noppes.npcs.api.wrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import noppes.npcs.api.entity.data.IData;

/**
 * Keeps values in an insertion-ordered map, so getKeys lists keys in the order first put; missing
 * keys give null.
 */
public class TempData implements IData {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public boolean has(String key) {
        return values.containsKey(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public String[] getKeys() {
        return values.keySet().toArray(String[]::new);
    }
}
