// Stand-in for Minecraft 1.7.10's MathHelper (SRG names): clamp and sine.
package net.minecraft.util;

public class MathHelper {
    public static float func_76131_a(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static float func_76126_a(float radians) {
        return (float) Math.sin(radians);
    }
}
