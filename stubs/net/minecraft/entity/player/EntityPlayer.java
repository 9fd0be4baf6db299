// Stand-in for Minecraft 1.7.10's EntityPlayer (SRG names): the positions, cape positions, yaw and walk
// fields and the methods the cape renderer reads; the flags are plain fields a host sets.
package net.minecraft.entity.player;

public class EntityPlayer {
    public double field_70169_q, field_70165_t, field_70167_r, field_70163_u, field_70166_s, field_70161_v;
    public double field_71091_bM, field_71094_bP, field_71096_bN, field_71095_bQ, field_71097_bO, field_71085_bR;
    public float field_70760_ar, field_70761_aq, field_70141_P, field_70140_Q, field_71107_bF, field_71109_bG;
    public boolean invisible, hideCape, sneaking;
    private final String name;

    public EntityPlayer(String name) {
        this.name = name;
    }

    public boolean func_82150_aj() {
        return invisible;
    }

    public boolean func_82238_cc() {
        return hideCape;
    }

    public String func_70005_c_() {
        return name;
    }

    public boolean func_70093_af() {
        return sneaking;
    }
}
