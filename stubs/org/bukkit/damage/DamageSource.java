// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/**
 * A concrete class in this stub; in Bukkit DamageSource is an interface, built only through
 * DamageSource.builder.
 */
public class DamageSource {
    private final DamageType type;
    private final Entity causing;
    private final Entity direct;

    private DamageSource(DamageType type, Entity causing, Entity direct) { this.type = type; this.causing = causing; this.direct = direct; }

    public static Builder builder(DamageType type) { return new Builder(type); }

    public DamageType getDamageType() { return type; }
    public Entity getCausingEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }

    public static class Builder {
        private final DamageType type;
        private Entity causing;
        private Entity direct;

        Builder(DamageType type) { this.type = type; }

        public Builder withCausingEntity(Entity e) { causing = e; return this; }
        public Builder withDirectEntity(Entity e) { direct = e; return this; }
        public DamageSource build() { return new DamageSource(type, causing, direct); }
    }
}
