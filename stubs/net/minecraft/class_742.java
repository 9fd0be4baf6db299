// Stand-in for Minecraft 1.21's AbstractClientPlayerEntity (intermediary class_742), the mixin's target.
package net.minecraft;

public abstract class class_742 extends class_1657 {
    public abstract class_8685 method_52814();
}
