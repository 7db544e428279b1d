package ru.privotix.match;

/**
 * Состояние матча.
 */
public enum MatchState {
    /** Матч ещё не начался или уже завершён. */
    STOPPED,
    /** Таймер запущен, игра идёт. */
    RUNNING
}
