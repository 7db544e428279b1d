package ru.privotix.lang;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * Статический фасад локализации: {@code Lang.text(player, ru, en)}
 * возвращает строку на языке игрока.
 */
public final class Lang {

    /**
     * Null until init is called, and every lookup falls back to English until then.
     */
    private static LanguageManager manager;

    private Lang() {}

    public static void init(LanguageManager languageManager) {
        manager = languageManager;
    }

    /** Возвращает ru или en в зависимости от языка игрока. */
    public static String text(Player player, String ru, String en) {
        if (manager == null || player == null) return en; // нейтральный дефолт
        return manager.get(player) == Language.RU ? ru : en;
    }

    /**
     * Возвращает {@code true}, если игрок играет на английском
     * (а также если язык определить нельзя).
     */
    public static boolean isEnglish(Player player) {
        // With no manager or no player, this counts as English, the same fallback text uses.
        if (manager == null || player == null) return true;
        return manager.get(player) == Language.EN;
    }

    /** UUID-вариант {@link #text(Player, String, String)}. */
    public static String text(UUID playerId, String ru, String en) {
        if (manager == null || playerId == null) return en;
        return manager.get(playerId) == Language.RU ? ru : en;
    }

    /** Возвращает копию списка строк на языке игрока. */
    public static List<String> lines(Player player, List<String> ru, List<String> en) {
        boolean useRu = manager != null && player != null && manager.get(player) == Language.RU;
        List<String> source = useRu ? ru : en;
        // Collects into a new list, so a caller changing the result leaves the ru and en lists
        // untouched.
        return source.stream().collect(Collectors.toList());
    }
}
