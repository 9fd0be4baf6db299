/*
 * Holds the mod's identifier, display name, version string and a platform logger named after it.
 */
package ru.quanodor.capes;

public final class Constants {
    public static final String MOD_ID = "quanodor_capes";
    public static final String MOD_NAME = "QuanoDor Animated Capes";
    public static final String VERSION = "1.0.3";
    public static final System.Logger LOGGER = System.getLogger(MOD_NAME);

    private Constants() {
    }
}
