// Part of the stand-in for the Paper server (stubs/): only what the plug-in calls, in its simplest form.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scoreboard.Scoreboard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * An online player. Everything the player is sent (chat, action bar, title) is kept in
 * {@link #received} and handed to the server's output.
 */
public class Player extends HumanEntity implements org.bukkit.OfflinePlayer {
    private final String name;
    private boolean op;
    private boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(null, org.bukkit.event.inventory.InventoryType.CRAFTING, 5, "Crafting");
    private Inventory openTop;
    private ItemStack cursor;
    private int level, foodLevel = 20;
    private float exp, saturation = 5;
    private boolean allowFlight, flying, sneaking;
    private Scoreboard scoreboard;
    private final Set<UUID> hidden = new HashSet<>();
    private Location respawnLocation;
    /** Every line this player was sent, marked "chat", "actionbar" or "title". */
    public final List<String> received = new ArrayList<>();

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
        setUniqueIdInternal(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        World first = Bukkit.getWorlds().get(0);
        this.location = first.getSpawnLocation();
    }

    @Override public String getName() { return name; }
    public String getDisplayName() { return name; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean b) { op = b; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    /** Host use: the player left or came back. */
    public void setOnlineInternal(boolean b) { online = b; }
    public PlayerProfile getPlayerProfile() { return new PlayerProfile(getUniqueId(), name); }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

    // --- what the player is sent ---
    private void receive(String kind, String text) {
        received.add(kind + ": " + text);
        Bukkit.getServer().output("[" + name + "] " + kind + ": " + text);
    }

    @Override public void sendMessage(String message) { receive("chat", message); }
    @Override public void sendMessage(Component message) { sendMessage(LegacyComponentSerializer.legacySection().serialize(message)); }
    public void sendActionBar(Component message) { receive("actionbar", LegacyComponentSerializer.legacySection().serialize(message)); }
    public void sendActionBar(String message) { receive("actionbar", message); }
    /**
     * Fade-in, stay and fade-out times are ignored; the title and subtitle are recorded as one
     * line.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title", (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }
    public void sendTitle(String title, String subtitle) { sendTitle(title, subtitle, 10, 70, 20); }
    /**
     * Only a line naming the sound and player is added to the world's effects list; location,
     * volume and pitch are ignored, whereas the server plays the sound to this player at that
     * location.
     */
    public void playSound(Location l, Sound s, float volume, float pitch) { getWorld().effects.add("sound " + s + " for " + name); }
    public void spawnParticle(Particle p, Location l, int count) { getWorld().effects.add("particle " + p + " for " + name); }
    /**
     * These overloads drop the offsets, speed and data, unlike the server, which spreads and
     * styles the particles by them; only the particle type is recorded.
     */
    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz) { spawnParticle(p, l, count); }
    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra) { spawnParticle(p, l, count); }
    public <T> void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, T data) { spawnParticle(p, l, count); }
    public <T> void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra, T data) { spawnParticle(p, l, count); }

    // --- state ---
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode m) {
        gameMode = m;
        allowFlight = m == GameMode.CREATIVE || m == GameMode.SPECTATOR;
        flying = m == GameMode.SPECTATOR;
    }
    @Override protected boolean isDamageable() { return gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE; }
    public int getLevel() { return level; }
    public void setLevel(int l) { level = l; }
    public void setExp(float e) { exp = e; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int f) { foodLevel = f; }
    public void setSaturation(float s) { saturation = s; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean b) { allowFlight = b; if (!b) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean b) {
        if (b && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = b;
    }
    @Override public boolean hasGravity() { return super.hasGravity() && !flying; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean b) { sneaking = b; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard s) { scoreboard = s; }
    public Location getRespawnLocation() { return respawnLocation == null ? null : respawnLocation.clone(); }
    public void setRespawnLocation(Location l) { respawnLocation = l == null ? null : l.clone(); }
    /**
     * The force flag is ignored and any location is stored, whereas the server, without force,
     * keeps it only if a valid bed or respawn anchor is there.
     */
    public void setRespawnLocation(Location l, boolean force) { setRespawnLocation(l); }

    // --- seeing others ---
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    /**
     * Hiding is not tracked per plugin here, so one showPlayer undoes a hide made by any plugin,
     * whereas the server keeps the player hidden until every plugin that hid it shows it again.
     */
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public void hideEntity(Plugin plugin, Entity other) { hidden.add(other.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Entity other) { return !hidden.contains(other.getUniqueId()); }
    public boolean canSee(Player other) { return canSee((Entity) other); }

    // --- inventories ---
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory.equipment(); }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack i) { cursor = i; }

    public InventoryView getOpenInventory() { return new InventoryView(this, openTop != null ? openTop : crafting); }

    /** Whether a menu (not the own inventory) is open. */
    public boolean hasOpenMenu() { return openTop != null; }

    public InventoryView openInventory(Inventory inv) {
        if (openTop != null) closeInventory();
        openTop = inv;
        inv.viewers.add(this);
        return getOpenInventory();
    }

    public void closeInventory() {
        if (openTop == null) return;
        InventoryView view = getOpenInventory();
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        openTop.viewers.remove(this);
        openTop = null;
        if (cursor != null && !cursor.getType().isAir()) { inventory.addItem(cursor); cursor = null; }
    }

    // --- movement, death, respawn ---
    @Override
    protected void moveTo(Location from, Location to) {
        PlayerMoveEvent ev = new PlayerMoveEvent(this, from, to);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) { location = from; setVelocity(new org.bukkit.util.Vector()); }
        else location = ev.getTo();
    }

    @Override
    protected void die(EntityDamageEvent cause) {
        dead = true;
        if (openTop != null) closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : inventory.getContents()) if (i != null && !i.getType().isAir()) drops.add(i);
        PlayerDeathEvent ev = new PlayerDeathEvent(this, drops, 0, name + " died");
        Boolean keep = getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY);
        ev.setKeepInventory(keep != null && keep);
        ev.setKeepLevel(keep != null && keep);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.getDeathMessage() != null) Bukkit.getServer().output("[death] " + ev.getDeathMessage());
        // The drops list is never spawned in the world here, so items cleared from the inventory
        // simply vanish, whereas the server drops them at the death location.
        if (!ev.getKeepInventory()) inventory.clear();
        if (!ev.getKeepLevel()) { level = 0; exp = 0; }
        // The client clicks "respawn" at once: the respawn happens on the next tick.
        Bukkit.getServer().runNextTick(this::respawn);
    }

    /** Host: PlayerRespawnEvent, then the player stands at its location with full health. */
    public void respawn() {
        if (!dead || !online) return;
        World spawnWorld = Bukkit.getWorlds().get(0);
        Location at = respawnLocation != null ? respawnLocation.clone() : spawnWorld.getSpawnLocation();
        PlayerRespawnEvent ev = new PlayerRespawnEvent(this, at);
        Bukkit.getPluginManager().callEvent(ev);
        dead = false;
        for (var e : getActivePotionEffects()) removePotionEffect(e.getType());
        setFireTicks(0);
        setHealth(getMaxHealth());
        foodLevel = 20;
        teleport(ev.getRespawnLocation());
    }

    @Override public void remove() { }

    private ItemStack[] lastArmor = new ItemStack[4];

    /** Besides movement: armour changes (PlayerArmorChangeEvent), hunger every 30 s and natural regeneration every 4 s when fed. */
    @Override
    public void tick() {
        super.tick();
        if (isDead() || !online) return;
        ItemStack[] armor = inventory.getArmorContents();
        for (int i = 0; i < 4; i++) {
            if (!java.util.Objects.equals(armor[i], lastArmor[i])) {
                ItemStack old = lastArmor[i];
                lastArmor[i] = armor[i] == null ? null : armor[i].clone();
                Bukkit.getPluginManager().callEvent(new com.destroystokyo.paper.event.player.PlayerArmorChangeEvent(this, 36 + i, old, armor[i]));
            }
        }
        if (!isDamageable()) return;
        if (ticksLived % 600 == 0 && foodLevel > 0) {
            org.bukkit.event.entity.FoodLevelChangeEvent ev = new org.bukkit.event.entity.FoodLevelChangeEvent(this, foodLevel - 1);
            Bukkit.getPluginManager().callEvent(ev);
            if (!ev.isCancelled()) foodLevel = ev.getFoodLevel();
        }
        if (ticksLived % 80 == 0 && foodLevel >= 18 && getHealth() < getMaxHealth())
            heal(1, org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.SATIATED);
    }

    @Override public String toString() { return name; }
}
