// Stand-in for Minecraft 1.21's TextureManager (intermediary class_1060): keeps the registered textures by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
    }

    public void method_4615(class_2960 id) {
        textures.remove(id);
    }

    public class_1043 getTexture(class_2960 id) {
        return textures.get(id);
    }
}
