// Example host for the Fabric mod on the stand-ins: starts it as Fabric Loader does, then each frame does for
// every player named what the game does through the mixin (asks ClientCapeManager.capeTexture) and runs the
// client's render-thread tasks. Run from a directory of its own: the mod writes config/ there.
package examples;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import ru.quanodor.capes.client.ClientCapeManager;
import ru.quanodor.capes.fabric.QuanoDorCapesFabric;

public final class FabricClientExample {
    private FabricClientExample() {
    }

    public static void main(String[] names) throws InterruptedException {
        ClientModInitializer entrypoint = new QuanoDorCapesFabric();
        entrypoint.onInitializeClient();
        class_310 client = class_310.method_1551();
        Frames.show(names, name -> {
            class_2960 texture = ClientCapeManager.capeTexture(name);
            client.runTasks();
            return texture == null ? "no animated cape" : texture + ", first pixel (ABGR) "
                    + Integer.toHexString(client.method_1531().getTexture(texture).uploadedPixel(0, 0));
        });
    }
}
