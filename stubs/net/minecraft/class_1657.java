// Stand-in for Minecraft 1.21's PlayerEntity (intermediary class_1657), for the mixin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 {
    public abstract GameProfile method_7334();
}
