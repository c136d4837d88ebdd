/*
 * Holds one script-defined change to a Tetra data file: its directory, key, optional JSON body, a
 * flag to layer over the existing file, and an optional key to copy from. Setters pass keys
 * through TetraDataUtil normalisation. Incoming JSON is deep-copied, so later edits to the
 * caller's element do not reach the entry. createInjectedData builds the final JSON in three
 * layers: the copy source first, then the existing file, then this entry's own data, each later
 * layer merged over the earlier one.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ScriptedTetraEntry {
    private final String directory;
    private String key;
    private JsonElement data;
    private boolean mergeExisting;
    private String copyFromKey;

    public ScriptedTetraEntry(String directory, String key) {
        this.directory = directory;
        this.key = key;
    }

    public ScriptedTetraEntry(ScriptedTetraEntry other) {
        this.directory = other.directory;
        this.key = other.key;
        // A deep copy, so the two entries never share one mutable JSON tree.
        this.data = other.data == null ? null : other.data.deepCopy();
        this.mergeExisting = other.mergeExisting;
        this.copyFromKey = other.copyFromKey;
    }

    public String getDirectory() {
        return directory;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key == null ? null : TetraDataUtil.normalizeKey(key);
    }

    public void setFolderKey(String key) {
        this.key = key == null ? null : TetraDataUtil.normalizeFolderKey(key);
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data == null ? null : data.deepCopy();
    }

    /**
     * A null or JSON-null argument changes nothing; the first real merge stores a deep copy, and
     * later merges delegate to JsonMergeUtil.merge.
     */
    public void merge(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return;
        }
        this.data = this.data == null ? data.deepCopy() : JsonMergeUtil.merge(this.data, data);
    }

    public boolean shouldReplace() {
        return isReplaceData(this.data);
    }

    public boolean shouldMergeExisting() {
        return mergeExisting;
    }

    public void setMergeExisting(boolean mergeExisting) {
        this.mergeExisting = mergeExisting;
    }

    public String getCopyFromKey() {
        return copyFromKey;
    }

    public void setCopyFromKey(String copyFromKey) {
        this.copyFromKey = copyFromKey == null ? null : TetraDataUtil.normalizeKey(copyFromKey);
    }

    public boolean hasData() {
        return data != null && !data.isJsonNull();
    }

    public ResourceLocation getResourceId() {
        return TetraDataUtil.dataId(directory, key);
    }

    /**
     * Returns null when there is no data, no merge flag and no copy key, or when every layer is
     * absent. Example: copy key "a", merge flag set, data {x:1}: start from a copy of base file a,
     * merge the entry's own base file over it, then merge {x:1} last so the script wins.
     */
    public JsonElement createInjectedData(ResourceManager resourceManager) {
        if (!hasData() && !mergeExisting && copyFromKey == null) {
            return null;
        }

        JsonElement injected = null;

        // A copy source that cannot be read or is JSON null is skipped silently.
        if (copyFromKey != null) {
            JsonElement copySource = TetraDataUtil.readBaseJson(resourceManager, TetraDataUtil.dataId(directory, copyFromKey));
            if (copySource != null && !copySource.isJsonNull()) {
                injected = copySource.deepCopy();
            }
        }

        if (mergeExisting) {
            JsonElement existing = TetraDataUtil.readBaseJson(resourceManager, getResourceId());
            if (existing != null && !existing.isJsonNull()) {
                // If nothing was copied, the existing file becomes the base by itself.
                injected = injected == null ? existing.deepCopy() : JsonMergeUtil.merge(injected, existing);
            }
        }

        if (hasData()) {
            injected = injected == null ? data.deepCopy() : JsonMergeUtil.merge(injected, data);
        }

        return injected;
    }

    /**
     * True only for an object whose "replace" member is a primitive read as true; Gson reads
     * non-boolean primitives as text, so the string "true" also counts.
     */
    private static boolean isReplaceData(JsonElement data) {
        return data != null
            && data.isJsonObject()
            && data.getAsJsonObject().has("replace")
            && data.getAsJsonObject().get("replace").isJsonPrimitive()
            && data.getAsJsonObject().get("replace").getAsBoolean();
    }
}
