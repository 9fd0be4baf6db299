/*
 * Boots the Fabric client entrypoint the way the loader does, by reading its class name from
 * fabric.mod.json and calling onInitializeClient, and then checks what that start left behind. The
 * static setup touches TestCapeApi first, which starts the local API and sets the
 * quanodor.capes.apiBase property, so that property is in place before the mod reads its config.
 * It also serves frames.gif as Alex's cape. Both tests share the one client singleton and whatever
 * ClientCapeManager state that single start created.
 */
package ru.quanodor.capes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.quanodor.capes.client.ClientCapeManager;

class FabricModTest {
    @BeforeAll
    static void startLikeFabricLoader() throws Exception {
        TestCapeApi.serve("Alex", "frames.gif");
        // "client" is the key of the entrypoints array, and value returns its first string, which
        // is the initializer's class name.
        String entrypoint = value(resource("fabric.mod.json"), "client");
        ((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
    }

    @Test
    void startWritesTheConfigPointedAtTheApi() throws Exception {
        Properties written = new Properties();
        // The path is relative, so the mod is expected to have written its config under the
        // working directory's config folder.
        try (InputStream input = Files.newInputStream(Path.of("config", "quanodor-capes.properties"))) {
            written.load(input);
        }
        // The base written to the file must equal the one from the system property, so the
        // override ends up in the saved config.
        assertEquals(TestCapeApi.BASE, written.getProperty("apiBaseUrl"));
        assertEquals("120", written.getProperty("refreshSeconds"));
        assertEquals("16", written.getProperty("maximumDownloadMegabytes"));

        // The mixins key names a resource file, and its text is parsed again with value.
        String mixins = resource(value(resource("fabric.mod.json"), "mixins"));
        // Class.forName throws if the mixin class named by package plus '.' plus the first client
        // entry cannot be found, and that fails the test.
        Class.forName(value(mixins, "package") + '.' + value(mixins, "client"));
    }

    @Test
    void animatedCapeShowsTheFrameDueNow() throws Exception {
        class_310 client = class_310.method_1551();
        Set<Integer> shown = new HashSet<>();
        // Polls for up to five seconds, 5 ms apart, and stops as soon as two different pixel
        // values have been seen, which shows that the frames change.
        for (long end = System.currentTimeMillis() + 5_000; shown.size() < 2 && System.currentTimeMillis() < end; ) {
            // Gives null until the cape has been fetched and decoded, so the first passes can add
            // nothing.
            class_2960 id = ClientCapeManager.capeTexture("Alex");
            // Runs the queued tasks on this thread as the render thread, which is where the
            // texture is registered and uploaded; without this call the texture would not be
            // uploaded.
            client.runTasks();
            if (id != null) shown.add(client.method_1531().getTexture(id).uploadedPixel(0, 0));
            Thread.sleep(5);
        }
        // Pixels are ABGR, so 0xFF0000FF is opaque red. The corner must show exactly these two
        // values over the cycle and no other.
        assertEquals(Set.of(0xFF0000FF, 0xFFFFFFFF), shown);
        // No file is served for this name, so the API answers 404 and no texture is given.
        assertNull(ClientCapeManager.capeTexture("Nobody"));
    }

    private static String resource(String name) throws IOException {
        try (InputStream input = FabricModTest.class.getResourceAsStream("/" + name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first string of a JSON key's value, as Fabric Loader and Mixin read it. */
    private static String value(String json, String key) {
        // Matches the quoted key, a colon, an optional '[' and then the first quoted string. For
        // "client": ["a.B"] it captures a.B, and for "package": "p" it captures p.
        Matcher match = Pattern.compile('"' + key + "\"\\s*:\\s*\\[?\\s*\"([^\"]+)").matcher(json);
        // The key is the assertion message, so a missing key fails with its name.
        assertTrue(match.find(), key);
        return match.group(1);
    }
}
