package ru.quanodor.capes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import capeapi.CapeApiServer;

/** Starts the cape API stand-in once on 127.0.0.1 and points both mods at it through the system property. */
public final class TestCapeApi {
    /**
     * Set once per JVM by the static block and shared by every test class that uses this one.
     */
    public static final Path FOLDER;
    public static final String BASE;

    static {
        try {
            FOLDER = Files.createTempDirectory("cape-api");
            // Port 0 lets the system pick a free port, and BASE carries the port actually bound.
            BASE = "http://127.0.0.1:" + CapeApiServer.start(FOLDER, 0).getAddress().getPort();
            System.setProperty("quanodor.capes.apiBase", BASE);
        } catch (IOException exception) {
            // A static initializer may not throw a checked exception, so this makes loading the
            // class fail with ExceptionInInitializerError.
            throw new UncheckedIOException(exception);
        }
    }

    private TestCapeApi() {
    }

    public static byte[] fixture(String name) throws IOException {
        try (InputStream input = TestCapeApi.class.getResourceAsStream("/" + name)) {
            return input.readAllBytes();
        }
    }

    /** Serves the fixture as the cape of the player. */
    public static Path serve(String player, String fixture) throws IOException {
        // serve("Alex", "frames.gif") writes FOLDER/Alex.gif, replacing any earlier file. A
        // fixture name without a dot throws StringIndexOutOfBoundsException.
        return Files.write(FOLDER.resolve(player + fixture.substring(fixture.lastIndexOf('.'))), fixture(fixture));
    }
}
