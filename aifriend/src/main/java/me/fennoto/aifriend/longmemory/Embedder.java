package me.fennoto.aifriend.longmemory;

import java.io.IOException;

/** The embedding seam. */
public interface Embedder {

    /** The model being used — stored beside every vector. */
    String model();

    /**
     * Embed {@code text} into a vector. Blocking.
     *
     * @throws IOException any transport or HTTP failure — the caller degrades to keywords
     */
    float[] embed(String text) throws IOException, InterruptedException;
}
