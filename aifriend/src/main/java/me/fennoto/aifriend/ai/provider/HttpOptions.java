package me.fennoto.aifriend.ai.provider;

import java.time.Duration;

/**
 * Transport options shared by every provider implementation: the two
 * timeouts and the User-Agent.
 */
public record HttpOptions(
        Duration connectTimeout,
        Duration readTimeout,
        String userAgent) {}
