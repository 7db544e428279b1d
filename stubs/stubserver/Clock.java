// Part of the stand-in for the Paper server (stubs/): the server's clock.
package stubserver;

/**
 * The time the plug-in reads. On a real server 20 ticks take a second; here ticks can be run at
 * once, so the clock moves 50 ms with each tick instead of with the wall, and timers in
 * milliseconds agree with the ticks.
 */
public final class Clock {
    private static long millis = System.currentTimeMillis();

    private Clock() { }

    public static long currentTimeMillis() { return millis; }

    public static long nanoTime() { return millis * 1_000_000L; }

    /** One server tick. */
    public static void tick() { millis += 50; }
}
