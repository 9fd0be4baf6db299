// Stand-in for Minecraft 1.21's MinecraftClient (intermediary class_310), with only the members the mod calls.
// execute() queues tasks for the render thread; the host (a test or example) runs them with runTasks().
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textureManager = new class_1060();
    private volatile Thread renderThread;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean method_18854() {
        return Thread.currentThread() == renderThread;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    /** Makes the calling thread the render thread and runs the queued tasks, as the game does each frame. */
    public void runTasks() {
        renderThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
