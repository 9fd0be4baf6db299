// Stand-in for Minecraft 1.7.10's ModelBiped: renderCloak draws nothing here and only counts the cloaks drawn.
package net.minecraft.client.model;

public class ModelBiped {
    public int cloaksRendered;

    public void func_78111_c(float scale) {
        cloaksRendered++;
    }
}
