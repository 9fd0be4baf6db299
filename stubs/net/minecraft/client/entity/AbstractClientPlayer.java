// Stand-in for Minecraft 1.7.10's AbstractClientPlayer: a player as the client draws it.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;

public class AbstractClientPlayer extends EntityPlayer {
    public AbstractClientPlayer(String name) {
        super(name);
    }
}
