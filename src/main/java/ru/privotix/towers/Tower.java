package ru.privotix.towers;

import java.util.UUID;

import org.bukkit.Location;

import ru.privotix.team.MobaTeam;

/**
 * Живой экземпляр башни на арене. Хранит ссылку на entity-гардиана
 * и время последнего появления крипов рядом для логики backdoor.
 */
public class Tower {
    private final String id;
    private final Location location;
    private final TowerTier tier;
    private final MobaTeam owningTeam;
    private UUID guardianId;
    /** Когда рядом с башней последний раз видели крипа. Для backdoor-протекции. */
    private long lastCreepSeenMillis = System.currentTimeMillis();

    public Tower(String id, Location location, TowerTier tier, MobaTeam owningTeam) {
        this.id = id;
        this.location = location;
        this.tier = tier;
        this.owningTeam = owningTeam;
    }

    public String getId() { return id; }
    public Location getLocation() { return location; }
    public TowerTier getTier() { return tier; }
    public MobaTeam getOwningTeam() { return owningTeam; }
    public UUID getGuardianId() { return guardianId; }
    public void setGuardianId(UUID id) { this.guardianId = id; }
    /**
     * A tower counts as alive exactly while it has a guardian id. A null id means destroyed.
     */
    public boolean isAlive() { return guardianId != null; }
    public long getLastCreepSeenMillis() { return lastCreepSeenMillis; }
    public void markCreepSeenNow() { this.lastCreepSeenMillis = System.currentTimeMillis(); }

    /** Backdoor считается активным, если у тира есть backdoor и за последние 15 сек рядом не было крипов. */
    public boolean isBackdoorActive() {
        if (!tier.hasBackdoor()) return false;
        // The comparison is strict. If the last creep was seen at t, protection starts at t+15001
        // ms, not t+15000.
        return System.currentTimeMillis() - lastCreepSeenMillis > TowerTier.BACKDOOR_DELAY_MILLIS;
    }
}
