/*
 * Fabric client entry point that hands client startup over to the shared QuanoDorCapes
 * initializer.
 */
package ru.quanodor.capes.fabric;

import net.fabricmc.api.ClientModInitializer;

import ru.quanodor.capes.QuanoDorCapes;

public final class QuanoDorCapesFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        QuanoDorCapes.initializeClient();
    }
}
