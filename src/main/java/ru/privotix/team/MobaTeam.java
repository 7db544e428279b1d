/*
 * Defines the two fixed teams, each with a display name, a chat colour and a lowercase alias used
 * to parse typed team names.
 */
package ru.privotix.team;

import org.bukkit.ChatColor;

/**
 * Команды игроков. Фиксированы «Otherworld» и «Nether».
 */
public enum MobaTeam {
    OTHERWORLD("Otherworld", ChatColor.DARK_PURPLE, "otherworld"),
    NETHER("Nether",     ChatColor.RED,         "nether");

    /** Максимальный размер команды. */
    public static final int TEAM_SIZE = 3;

    private final String displayName;
    private final ChatColor color;
    /** Алиас команды для ввода (нижний регистр, сравнение без учёта регистра). */
    private final String commandAlias;

    MobaTeam(String displayName, ChatColor color, String commandAlias) {
        this.displayName = displayName;
        this.color = color;
        this.commandAlias = commandAlias;
    }

    public String getDisplayName() { return displayName; }
    public ChatColor getColor() { return color; }
    public String getColoredName() { return color + displayName; }
    /**
     * With only two constants, each team maps to the other: NETHER gives OTHERWORLD and OTHERWORLD
     * gives NETHER.
     */
    public MobaTeam opposite() { return this == OTHERWORLD ? NETHER : OTHERWORLD; }

    /**
     * Compares aliases case-insensitively, so "Nether" and "NETHER" both give NETHER. Unknown
     * input returns null, and so does null input, because equalsIgnoreCase returns false for null.
     */
    public static MobaTeam fromAlias(String s) {
        for (MobaTeam t : values()) {
            if (t.commandAlias.equalsIgnoreCase(s)) return t;
        }
        return null;
    }
}
