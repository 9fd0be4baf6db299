/*
 * One-time client entry point that resolves the config directory against the working directory,
 * hands it to ClientCapeManager, then logs and prints startup.
 */
package ru.quanodor.capes;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quanodor.capes.client.ClientCapeManager;

public final class QuanoDorCapes {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    private QuanoDorCapes() {
    }

    public static void initializeClient() {
        // compareAndSet makes repeat or concurrent calls return without initializing the manager a
        // second time.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        Path configDirectory = Path.of("config").toAbsolutePath().normalize();
        ClientCapeManager.initialize(configDirectory);
        Constants.LOGGER.log(System.Logger.Level.INFO,
                "QuanoDor animated cape client initialized.");
        System.out.println("[QuanoDor Capes] Client initialized.");
    }
}
