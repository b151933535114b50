package com.vellenix.android;

/**
 * Second half of the interleaved, encoded endpoint bytes as hex.
 */
public final class EndpointPartB {
    public static final EndpointPartB INSTANCE = new EndpointPartB();
    /**
     * Must decode to as many bytes as EndpointPartA, or getEndpoint throws.
     */
    private static final String[] parts = {"8f79c9c5a0", "aad221c807", "0e64"};

    private EndpointPartB() {
    }

    public final String[] getEndpointPartB() {
        return parts;
    }
}
