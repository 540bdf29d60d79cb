package me.c356.wearemonsterpets.animation;

/**
 * A GLB/glTF file the loaders cannot accept. The message names the asset and the JSON path of the
 * offending field, e.g. "[keeper_head] accessors[3]: out of bounds of bufferViews[1]".
 */
public final class GltfFormatException extends RuntimeException {

    public GltfFormatException(String assetId, String field, String message) {
        super("[" + assetId + "] " + field + ": " + message);
    }
}
