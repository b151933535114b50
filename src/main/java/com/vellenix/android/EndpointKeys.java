package com.vellenix.android;

/**
 * Key material for the endpoint decoder: the XOR seed and the expected
 * SHA-256 hex of the decoded endpoint plus salt.
 */
public final class EndpointKeys {
    public static final EndpointKeys INSTANCE = new EndpointKeys();
    /**
     * Must decode to at least one byte. Each byte is XORed with 0x57 to form the key.
     */
    private static final String[] seedParts = {"f2de7bee", "1b4a3e91", "88"};
    /**
     * Must be updated whenever the endpoint or the salt changes.
     */
    private static final String[] keyParts = {"2c3109a1", "7684aa5e", "5376bf98", "d7ba0211", "9335428f", "01be4717", "bfc69abf", "a36e2749"};

    private EndpointKeys() {
    }

    public final String[] getSeedParts() {
        return seedParts;
    }

    public final String[] getKeyParts() {
        return keyParts;
    }
}
