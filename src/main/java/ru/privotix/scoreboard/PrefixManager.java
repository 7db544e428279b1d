package ru.privotix.scoreboard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Хранит активные префиксы и суффиксы игроков.
 *
 * Префикс (перед именем): PUA-символ, пробел после него.
 * Суффикс (после имени): PUA-символ, пробел перед ним.
 */
public class PrefixManager {

    /**
     * These limits also bound the private-use ranges, for example 20 prefixes cover
     * U+E001..U+E014.
     */
    public static final int MAX_PREFIX = 20;
    public static final int MAX_SUFFIX = 20;

    /** Символы префиксов 1-20 (U+E001..U+E014). */
    public static String symbolOf(int index) {
        if (index < 1 || index > MAX_PREFIX) return "";
        // Example: index 5 gives 0xE000 + 5 = U+E005.
        return String.valueOf((char)(0xE000 + index));
    }

    /** Символы суффиксов 1-20 (U+E101..U+E114). */
    public static String suffixSymbolOf(int index) {
        if (index < 1 || index > MAX_SUFFIX) return "";
        return String.valueOf((char)(0xE100 + index));
    }

    private final Map<UUID, Integer> prefixes = new HashMap<>();
    private final Map<UUID, Integer> suffixes = new HashMap<>();

    public void setPrefix(UUID playerId, int index) {
        // An out-of-range index, including 0, clears instead of storing, so the map only ever
        // holds 1..20.
        if (index < 1 || index > MAX_PREFIX) { prefixes.remove(playerId); return; }
        prefixes.put(playerId, index);
    }

    public void clearPrefix(UUID playerId) { prefixes.remove(playerId); }

    public int getPrefix(UUID playerId) { return prefixes.getOrDefault(playerId, 0); }

    /** Возвращает префикс с пробелом, или пустую строку если нет активного. */
    public String getSymbol(UUID playerId) {
        int idx = getPrefix(playerId);
        // A 0 from getPrefix means no entry, which that invariant makes safe to test.
        return idx == 0 ? "" : symbolOf(idx) + " ";
    }

    public void setSuffix(UUID playerId, int index) {
        if (index < 1 || index > MAX_SUFFIX) { suffixes.remove(playerId); return; }
        suffixes.put(playerId, index);
    }

    public void clearSuffix(UUID playerId) { suffixes.remove(playerId); }

    public int getSuffix(UUID playerId) { return suffixes.getOrDefault(playerId, 0); }

    /** Возвращает суффикс с пробелом перед ним, или пустую строку если нет активного. */
    public String getSuffixSymbol(UUID playerId) {
        int idx = getSuffix(playerId);
        // The space comes before the symbol so it sits apart from the name.
        return idx == 0 ? "" : " " + suffixSymbolOf(idx);
    }

    /** Очистить все префиксы и суффиксы */
    public void clearAll() {
        prefixes.clear();
        suffixes.clear();
    }
}
