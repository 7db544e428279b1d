// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.profile;

import java.util.UUID;

public record PlayerProfile(UUID uniqueId, String name) {
    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
}
