/*
 * Collects a per-player record of team, hero, talents and purchases during a match and writes it
 * as a UTF-8 text report when the match ends. matchStarted clears the records and notes the start
 * time. The record methods add entries through recordFor, and stamp() uses that start time for
 * each entry's timestamp. writeReport takes the slot from nextSlot, which keeps a counter file in
 * the stats folder, then writes the text that buildReport assembles from the shared records map.
 */
package ru.privotix.match;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.privotix.heroes.Hero;
import ru.privotix.items.MobaItem;
import ru.privotix.levels.Talent;
import ru.privotix.team.MobaTeam;
import ru.privotix.util.MobaLog;

/**
 * Пишет текстовый отчёт после матча — команда, герой, выбранные таланты
 * и покупки каждого игрока.
 *
 * Файлы кладутся в папку stats в папке данных плагина как gameN.txt,
 * где N ротируется 1→2→3→1. Так хранятся три последних матча,
 * старые затираются автоматически.
 */
public class MatchReportWriter {

    /**
     * Upper bound of the slot rotation; nextSlot maps the stored counter into 1..SLOT_COUNT for
     * non-negative values.
     */
    private static final int SLOT_COUNT = 3;
    private static final String FOLDER = "stats";
    private static final String ROTATION_FILE = ".rotation";

    private final Plugin plugin;
    /**
     * LinkedHashMap keeps insertion order, so the report lists players in the order they were
     * first recorded.
     */
    private final Map<UUID, PlayerRecord> records = new LinkedHashMap<>();
    /**
     * Stays 0 until matchStarted runs; stamp() treats any value <= 0 as no elapsed time.
     */
    private long matchStartMillis;

    private static final class PlayerRecord {
        String name;
        MobaTeam team;
        Hero hero;
        final List<String> purchases = new ArrayList<>();
        final List<String> talents = new ArrayList<>();
    }

    public MatchReportWriter(Plugin plugin) {
        this.plugin = plugin;
    }

    private PlayerRecord recordFor(Player player) {
        // Creates the record the first time a player appears; the name is refreshed on every call,
        // so the report shows the latest name seen.
        PlayerRecord r = records.computeIfAbsent(player.getUniqueId(), u -> new PlayerRecord());
        r.name = player.getName();
        return r;
    }

    private String stamp() {
        // Example: 125000 ms elapsed gives s = 125 and "02:05"; minutes are not capped, so 3700 s
        // gives "61:40".
        long elapsed = matchStartMillis <= 0L ? 0L : System.currentTimeMillis() - matchStartMillis;
        long s = Math.max(0L, elapsed / 1000L);
        return String.format("%02d:%02d", s / 60L, s % 60L);
    }

    /** Вызывать по старту матча — сбрасывает все записи, фиксирует таймстамп. */
    public void matchStarted() {
        records.clear();
        this.matchStartMillis = System.currentTimeMillis();
    }

    public void recordTeam(Player player, MobaTeam team) {
        recordFor(player).team = team;
    }

    public void recordHero(Player player, Hero hero) {
        recordFor(player).hero = hero;
    }

    public void recordPurchase(Player player, MobaItem item, int price) {
        recordFor(player).purchases.add(
                stamp() + "  " + strip(item.getDisplayName()) + "  (" + price + " зол.)");
    }

    public void recordTalent(Player player, Talent talent) {
        recordFor(player).talents.add(
                stamp() + "  ур." + talent.getUnlockLevel() + "  " + strip(talent.getDisplayName()));
    }

    /**
     * Собирает и записывает отчёт, если есть хоть одна запись.
     * Параметр matchStats сейчас не используется.
     */
    public void writeReport(MatchStats matchStats) {
        // With no records, no file is written and the rotation counter does not advance.
        if (records.isEmpty()) {
            return;
        }
        try {
            File folder = new File(plugin.getDataFolder(), FOLDER);
            if (!folder.exists() && !folder.mkdirs()) {
                MobaLog.warn("[MOBA] Не удалось создать папку статистики.");
                return;
            }

            // The counter is stored before the report is written, so it advances even if the write
            // below throws.
            int slot = nextSlot(folder);
            File target = new File(folder, "game" + slot + ".txt");

            // Files.write with default options creates or truncates the file, so the slot's
            // previous report is overwritten.
            Files.write(target.toPath(), buildReport().getBytes(StandardCharsets.UTF_8));
            MobaLog.info("[MOBA] Статистика матча записана: " + target.getName());
        } catch (IOException e) {
            MobaLog.warn("[MOBA] Не удалось записать статистику матча: " + e.getMessage());
        }
    }

    private int nextSlot(File folder) {
        File counterFile = new File(folder, ROTATION_FILE);
        int current = 0;
        try {
            if (counterFile.isFile()) {
                // The value is trimmed so that a trailing newline or spaces do not make parseInt
                // fail.
                String raw = new String(Files.readAllBytes(counterFile.toPath()), StandardCharsets.UTF_8).trim();
                current = Integer.parseInt(raw);
            }
        } catch (IOException | NumberFormatException ignored) {
            // A missing, unreadable or non-numeric counter starts over at 0, which gives slot 1.
            current = 0;
        }
        // Examples: current 0 gives 1, 2 gives 3, 3 gives 1, and a stored 7 gives 2.
        int next = (current % SLOT_COUNT) + 1;
        try {
            Files.write(counterFile.toPath(), String.valueOf(next).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            MobaLog.warn("[MOBA] Не удалось сохранить счётчик статистики: " + e.getMessage());
        }
        return next;
    }

    private String buildReport() {
        StringBuilder sb = new StringBuilder();
        // Created on each call, and it formats the end time in the JVM default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        sb.append("===============================================\n");
        sb.append(" ОТЧЁТ О МАТЧЕ\n");
        sb.append(" Завершён: ").append(fmt.format(new Date())).append('\n');
        // Measured at the time the report is built, from the moment matchStarted ran.
        sb.append(" Длительность: ").append(stamp()).append('\n');
        sb.append(" Игроков: ").append(records.size()).append('\n');
        sb.append("===============================================\n");

        for (PlayerRecord r : records.values()) {
            sb.append("\n-----------------------------------------------\n");
            // Placeholders keep the layout intact when a player has no recorded team or hero.
            sb.append(r.name == null ? "?" : r.name);
            sb.append("   команда: ").append(r.team == null ? "-" : r.team.name());
            sb.append("   герой: ").append(r.hero == null ? "-" : strip(r.hero.getDisplayName()));
            sb.append('\n');

            sb.append("\n  ТАЛАНТЫ (").append(r.talents.size()).append("):\n");
            if (r.talents.isEmpty()) {
                sb.append("    - не выбирал\n");
            } else {
                for (String t : r.talents) sb.append("    ").append(t).append('\n');
            }

            sb.append("\n  ПОКУПКИ (").append(r.purchases.size()).append("):\n");
            if (r.purchases.isEmpty()) {
                sb.append("    - ничего не покупал\n");
            } else {
                for (String p : r.purchases) sb.append("    ").append(p).append('\n');
            }
        }
        sb.append("\n===============================================\n");
        return sb.toString();
    }

    private static String strip(String src) {
        // Removes Bukkit colour codes. A null result becomes an empty string, so a null display
        // name never appears as "null".
        String s = ChatColor.stripColor(src);
        return s == null ? "" : s;
    }

    /**
     * Only the records are cleared; matchStartMillis keeps its value until the next matchStarted.
     */
    public void clearAll() {
        records.clear();
    }
}
