package me.fennoto.aifriend.ai;

import java.io.IOException;

/**
 * Plain string-in / string-out chat transport.
 */
@FunctionalInterface
public interface Transport {

    /**
     * Send {@code prompt} and return the raw text response.
     *
     * @throws IOException          on transport failures
     * @throws InterruptedException if the calling thread was interrupted
     */
    String send(String prompt) throws IOException, InterruptedException;
}
