/*
 * Describes an NPC tool button whose id and editor id are normalized, and whose label falls back
 * to the id.
 */
package net.pelrevel.dce.core.api.client;

/** Public NPC tool entry with normalized id and editor id. */
public record NpcToolDescriptor(String id,String buttonLabel,String editorId,int sortOrder) {
    public NpcToolDescriptor {
        id=normalizeRequired(id,"NPC tool id");
        buttonLabel=buttonLabel==null||buttonLabel.isBlank()?id:buttonLabel.trim();
        editorId=normalizeRequired(editorId,"NPC tool editor id");
    }
    /**
     * The value is trimmed and lowercased, and each character outside a-z, 0-9, _, ., : and -
     * becomes "_", so "My Tool!" becomes "my_tool_". A result that is blank throws.
     */
    private static String normalizeRequired(String value,String label){
        String clean=value==null?"":value.trim().toLowerCase(java.util.Locale.ROOT)
            .replaceAll("[^a-z0-9_.:-]","_");
        if(clean.isBlank()) throw new IllegalArgumentException(label+" is blank");
        return clean;
    }
}
