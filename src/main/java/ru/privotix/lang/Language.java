package ru.privotix.lang;

/**
 * Язык интерфейса игрока. Сравнивается через {@code ==}.
 *
 * <p>Флаг - текстовая метка: шрифт Minecraft не показывает эмодзи флагов.
 */
public enum Language {
    RU("[RU]", "Русский"),
    EN("[EN]", "English");

    private final String flag;
    private final String displayName;

    Language(String flag, String displayName) {
        this.flag = flag;
        this.displayName = displayName;
    }

    /** Короткая метка языка, например {@code [RU]}. */
    public String getFlag() {
        return flag;
    }

    /** Название языка на нём самом. */
    public String getDisplayName() {
        return displayName;
    }
}
