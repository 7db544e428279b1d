package ru.privotix.lang;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.privotix.util.MobaLog;

/**
 * Выбранный игроками язык.
 *
 * <p>Выбор хранится в {@code languages.yml} в папке плагина: файл читается при создании
 * менеджера и перезаписывается при каждой смене языка.
 */
public class LanguageManager {

    /** Язык игрока, который ещё ничего не выбирал; тот же, что Lang берёт по умолчанию. */
    private static final Language DEFAULT = Language.EN;

    private final Plugin plugin;
    private final File file;

    /** Only players who chose a language have an entry. */
    private final Map<UUID, Language> languages = new HashMap<>();

    public LanguageManager(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "languages.yml");
        load();
    }

    /** Язык игрока; никогда не {@code null}. */
    public Language get(Player player) {
        if (player == null) return DEFAULT;
        return get(player.getUniqueId());
    }

    /** Язык игрока по UUID; никогда не {@code null}. */
    public Language get(UUID playerId) {
        if (playerId == null) return DEFAULT;
        return languages.getOrDefault(playerId, DEFAULT);
    }

    /** Запомнить выбор игрока и сохранить его в languages.yml. */
    public void set(UUID playerId, Language language) {
        if (playerId == null || language == null) return;
        languages.put(playerId, language);
        save();
    }

    /** Сохранение выбора в languages.yml. */
    private void save() {
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, Language> entry : languages.entrySet()) {
            // Stored by constant name, e.g. players.<uuid>: RU
            config.set("players." + entry.getKey(), entry.getValue().name());
        }
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            config.save(file);
        } catch (IOException e) {
            MobaLog.warn("[MOBA] Не удалось сохранить languages.yml: " + e.getMessage());
        }
    }

    /** Загрузка выбора из languages.yml. */
    private void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("players");
        if (section == null) {
            return;
        }
        // Each entry loads in its own try, so a bad UUID or an unknown language name drops only
        // that player, who then gets the default.
        for (String idStr : section.getKeys(false)) {
            try {
                UUID id = UUID.fromString(idStr);
                Language language = Language.valueOf(section.getString(idStr));
                languages.put(id, language);
            } catch (Exception e) {
                MobaLog.warn("[MOBA] Ошибка загрузки языка игрока " + idStr + ": " + e.getMessage());
            }
        }
        MobaLog.info("[MOBA] Загружено языков игроков: " + languages.size());
    }
}
