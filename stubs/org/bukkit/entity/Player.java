// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A connected player. What it is shown is printed as "[name] text", colour codes stripped, and
 * kept as it was sent for whoever drives the server.
 */
public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    /**
     * Unlike the real API, where Player is an interface the server implements, this is a class
     * built directly, with extra hooks such as move, quit, getMessages and getLastTitle for the
     * console host.
     */
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private Location location;
    private boolean op;
    private boolean online = true;
    private String lastTitle = "";
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();

    public Player(Server server, String name, UUID uuid, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.location = location;
    }

    @Override
    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    public boolean isOnline() { return online; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public void setOp(boolean op) { this.op = op; }
    public List<String> getMessages() { return messages; }
    public String getLastTitle() { return lastTitle; }
    public List<BossBar> getBossBars() { return bossBars; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[" + name + "] " + message);
    }

    /**
     * Sets a permission for this player alone, over the default plugin.yml gives it.
     */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean own = permissions.get(permission);
        return own != null ? own : server.defaultPermission(permission, op);
    }

    /**
     * Disconnects the player: it has left, and PlayerQuitEvent has fired, when this returns.
     */
    public void kickPlayer(String reason) {
        String plain = reason.replaceAll("§.", "");
        messages.add("kicked: " + plain);
        server.print("[" + name + "] kicked: " + plain);
        quit();
    }

    public void quit() {
        server.quit(this);
        online = false;
    }

    /**
     * Always returns true and fires no PlayerTeleportEvent, unlike the real teleport, which a
     * listener can cancel and which then returns false.
     */
    public boolean teleport(Location target) {
        location = target.clone();
        server.print("[" + name + "] teleported to " + target);
        return true;
    }

    public void move(Location target) {
        location = target.clone();
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound + " volume " + volume + " pitch " + pitch);
    }

    /**
     * Only records the text with colour codes stripped; the fade and stay times are ignored and
     * nothing is displayed.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        lastTitle = (title + " / " + subtitle).replaceAll("§.", "");
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }
}
