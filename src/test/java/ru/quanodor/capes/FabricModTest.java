package ru.quanodor.capes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.quanodor.capes.client.ClientCapeManager;
import ru.quanodor.capes.fabric.QuanoDorCapesFabric;

class FabricModTest {
    @BeforeAll
    static void startLikeFabricLoader() throws Exception {
        TestCapeApi.serve("Alex", "frames.gif");
        ClientModInitializer entrypoint = new QuanoDorCapesFabric();
        entrypoint.onInitializeClient();
    }

    @Test
    void startWritesTheConfigPointedAtTheApi() throws Exception {
        Properties written = new Properties();
        try (InputStream input = Files.newInputStream(Path.of("config", "quanodor-capes.properties"))) {
            written.load(input);
        }
        assertEquals(TestCapeApi.BASE, written.getProperty("apiBaseUrl"));
        assertEquals("120", written.getProperty("refreshSeconds"));
        assertEquals("16", written.getProperty("maximumDownloadMegabytes"));
    }

    @Test
    void animatedCapeShowsTheFrameDueNow() throws Exception {
        class_310 client = class_310.method_1551();
        Set<Integer> shown = new HashSet<>();
        for (long end = System.currentTimeMillis() + 5_000; shown.size() < 2 && System.currentTimeMillis() < end; ) {
            class_2960 id = ClientCapeManager.capeTexture("Alex");
            client.runTasks();
            if (id != null) shown.add(client.method_1531().getTexture(id).uploadedPixel(0, 0));
            Thread.sleep(5);
        }
        assertEquals(Set.of(0xFF0000FF, 0xFFFFFFFF), shown);
        assertNull(ClientCapeManager.capeTexture("Nobody"));
    }
}
