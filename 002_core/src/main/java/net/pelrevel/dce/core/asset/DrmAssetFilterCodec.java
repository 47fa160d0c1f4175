package net.pelrevel.dce.core.asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The texture catalog's namespace and parent-folder filters travel as one comma-separated string
 * each ("cobblemon,minecraft"). This is their one spelling: catalog cache keys, page requests and
 * replies all pass a filter through {@link #canonicalize} so the same selection always gives the
 * same string, whatever order or case it was typed in.
 *
 * <p>A value is a namespace or a single folder name, so only [a-z0-9_.-] can occur and no
 * escaping is needed.</p>
 */
public final class DrmAssetFilterCodec {
    private DrmAssetFilterCodec() {
    }

    /**
     * Trimmed and lower-cased; "" when the value is blank or holds a character a
     * namespace or folder name cannot have.
     */
    public static String normalizeValue(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty() || !clean.matches("[a-z0-9_.-]+")) return "";
        return clean;
    }

    /** The distinct valid values of a filter string, in the order given; blank gives an empty set. */
    public static Set<String> decode(String csv) {
        Set<String> values = new LinkedHashSet<>();
        if (csv == null || csv.isBlank()) return values;
        for (String part : csv.split(",")) {
            String clean = normalizeValue(part);
            if (!clean.isEmpty()) values.add(clean);
        }
        return values;
    }

    /** Sorted, distinct, valid values joined with commas; "" for no filter. */
    public static String canonicalize(String csv) {
        List<String> values = new ArrayList<>(decode(csv));
        Collections.sort(values);
        return String.join(",", values);
    }
}
