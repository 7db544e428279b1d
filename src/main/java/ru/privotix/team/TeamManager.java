package ru.privotix.team;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Хранит привязку игроков к командам Otherworld / Nether.
 * Лимит {@link MobaTeam#TEAM_SIZE} на команду.
 */
public class TeamManager {
    /**
     * A player holds at most one team, because a key maps to a single value.
     */
    private final Map<UUID, MobaTeam> assignments = new ConcurrentHashMap<>();

    public MobaTeam getTeam(UUID uuid) {
        return assignments.get(uuid);
    }

    public boolean isInTeam(UUID uuid) {
        return assignments.containsKey(uuid);
    }

    /** Сколько игроков сейчас привязано к этой команде. */
    public int countIn(MobaTeam team) {
        int n = 0;
        for (MobaTeam t : assignments.values()) {
            if (t == team) n++;
        }
        return n;
    }

    public boolean isFull(MobaTeam team) {
        return countIn(team) >= MobaTeam.TEAM_SIZE;
    }

    /**
     * Привязывает игрока к команде.
     *
     * @return true если успешно (присоединён или уже был в этой же команде),
     *         false если команда заполнена.
     */
    public boolean joinTeam(UUID uuid, MobaTeam team) {
        MobaTeam current = assignments.get(uuid);
        // Rejoining the same team succeeds even when it is full.
        if (current == team) return true;       // уже там — успех
        if (isFull(team)) return false;
        // A player switching teams is checked only against the target's size. The put frees the
        // old slot.
        assignments.put(uuid, team);
        return true;
    }

    public void leaveTeam(UUID uuid) {
        assignments.remove(uuid);
    }

    public void clearAll() {
        assignments.clear();
    }

    /**
     * An existing team is returned unchanged. Null is returned only when both teams hold
     * TEAM_SIZE. Example: ow=2, nt=1 gives NETHER.
     */
    public MobaTeam autoAssign(UUID uuid) {
        MobaTeam existing = assignments.get(uuid);
        if (existing != null) return existing;
        int ow = countIn(MobaTeam.OTHERWORLD);
        int nt = countIn(MobaTeam.NETHER);
        if (ow >= MobaTeam.TEAM_SIZE && nt >= MobaTeam.TEAM_SIZE) {
            return null; // некуда
        }
        // В команду, где меньше игроков; при равенстве — Otherworld.
        MobaTeam chosen = (ow <= nt) ? MobaTeam.OTHERWORLD : MobaTeam.NETHER;
        assignments.put(uuid, chosen);
        return chosen;
    }
}
