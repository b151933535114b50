package com.vellenix.android;

/**
 * First half of the interleaved, encoded endpoint bytes as hex.
 */
public final class EndpointPartA {
    public static final EndpointPartA INSTANCE = new EndpointPartA();
    /**
     * Must decode to as many bytes as EndpointPartB, or getEndpoint throws.
     */
    private static final String[] parts = {"9ec9f04be6", "6d107bea40", "e0c5"};

    private EndpointPartA() {
    }

    public final String[] getEndpointPartA() {
        return parts;
    }
}
