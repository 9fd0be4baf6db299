// Part of the examples, the host's side: runs five seconds of frames and prints, for each player named,
// a line whenever what that player shows changes.
package examples;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

final class Frames {
    private Frames() {
    }

    static void show(String[] names, Function<String, String> frame) throws InterruptedException {
        Map<String, String> shown = new HashMap<>();
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 5_000) {
            for (String name : names) {
                String now = frame.apply(name);
                if (!now.equals(shown.put(name, now))) {
                    System.out.printf("%5d ms  %s: %s%n", System.currentTimeMillis() - start, name, now);
                }
            }
            Thread.sleep(16);
        }
    }
}
