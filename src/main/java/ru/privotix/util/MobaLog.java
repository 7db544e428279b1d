package ru.privotix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Единая обёртка над логгером плагина для всех системных сообщений: подавление повторов и
 * «отладочные» сообщения только при включённом {@code verbose-log}.
 *
 * <ul>
 *   <li>{@link #info(String)} — отладочное событие; доходит до консоли только при
 *       {@code verbose-log: true} в конфиге.</li>
 *   <li>{@link #important(String)} — значимое событие, выводится всегда.</li>
 *   <li>{@link #warn(String)} — внештатное условие; одинаковые сообщения не спамятся (троттлинг).</li>
 *   <li>{@link #taskFailure(String, Throwable)} — однократно сообщает о сбое конкретной задачи
 *       и дальше на неё молчит.</li>
 * </ul>
 */
public final class MobaLog {

    /** Повторяющиеся одинаковые {@code warn} не чаще одного раза в столько миллисекунд. */
    private static final long WARN_REPEAT_MILLIS = 30_000L;

    /**
     * Null until init; before that, every method silently drops its message.
     */
    private static Logger logger;
    private static boolean verbose;

    /**
     * Keyed by exact message text. Entries stay until resetSuppression, one per distinct warning
     * or task key.
     */
    private static final Map<String, Long> lastWarn = new HashMap<>();
    private static final Map<String, Boolean> reportedFailures = new HashMap<>();

    private MobaLog() {}

    /** Инициализация из плагина: логгер и флаг {@code verbose-log} из конфига. */
    public static void init(Plugin plugin) {
        logger = plugin.getLogger();
        verbose = plugin.getConfig().getBoolean("verbose-log", false);
    }

    public static boolean isVerbose() {
        return verbose;
    }

    /** Отладочное сообщение — только при включённом {@code verbose-log}. */
    public static void info(String message) {
        if (verbose && logger != null) logger.info(message);
    }

    /** Значимое событие — в консоль всегда. */
    public static void important(String message) {
        if (logger != null) logger.info(message);
    }

    /** Внештатная ситуация — в консоль, одинаковые сообщения не спамятся. */
    public static void warn(String message) {
        if (logger == null) return;
        long now = System.currentTimeMillis();
        Long last = lastWarn.get(message);
        // The window counts from the last printed copy. For example, a warning at 0 ms is logged,
        // the same text at 29 999 ms is dropped, and at 30 000 ms it is logged again and the
        // window restarts.
        if (last != null && now - last < WARN_REPEAT_MILLIS) return;
        lastWarn.put(message, now);
        logger.warning(message);
    }

    /**
     * Сигнал о сбое конкретной задачи: сбой задачи {@code taskKey} сообщается ровно один раз,
     * дальше {@code taskKey} подавляется. Остальные задачи этим не затрагиваются.
     */
    public static void taskFailure(String taskKey, Throwable error) {
        if (logger == null) return;
        // putIfAbsent returns null only for a key's first report, so later failures of that task
        // are dropped even when the error differs.
        if (reportedFailures.putIfAbsent(taskKey, Boolean.TRUE) != null) return;
        logger.warning("[MOBA] Сбой в задаче '" + taskKey + "': " + error
                + " (повторы этой ошибки дальше подавляются)");
    }

    /** Сбрасывает состояние подавления. */
    public static void resetSuppression() {
        // After a reset, the next warning and the next failure of any task are logged again.
        lastWarn.clear();
        reportedFailures.clear();
    }
}
