/*
 * Exposes one string through the INSTANCE singleton; getValue returns whatever
 * EndpointResolver.INSTANCE.getEndpoint returns, with no caching or change made here.
 */
package com.vellenix.android;

public final class ConfigValueProvider {
    private static final int[] keyTableA = {53, 8, 239, 202, 170, 194, 56, 25, 49};
    private static final int[] keyTableB = {21, 231, 211, 169, 222, 110, 93, 41, 9};
    private static final int[] keyTableC = {249, 132, 186, 129, 115, 67, 106, 18, 226};
    private static final int[] keyTableD = {206, 168, 132, 158, 106, 88, 114, 11, 242};
    private static final int[] keyTableE = {201};
    public static final ConfigValueProvider INSTANCE = new ConfigValueProvider();

    private ConfigValueProvider() {
    }

    public final String getValue() {
        return EndpointResolver.INSTANCE.getEndpoint();
    }
}
