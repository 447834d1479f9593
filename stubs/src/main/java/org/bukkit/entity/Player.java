// Stand-in for org.bukkit.entity.Player (Spigot 1.20.4 API): a connected player. Everything sent to them is
// kept in order (getMessages) for the start to print and for tests to read back.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final boolean playedBefore;
    private final List<String> messages = new ArrayList<>();
    private final List<BaseComponent[]> components = new ArrayList<>();
    private final Spigot spigot = new Spigot();
    private boolean online = true;
    private boolean op;
    private boolean sneaking;
    private int foodLevel = 20;
    private float saturation = 5;

    /** A connected player; playedBefore says whether the server has seen them before. */
    public Player(String name, UUID id, boolean playedBefore) {
        super(name);
        setUniqueId(id);
        this.playedBefore = playedBefore;
    }

    /** A player-like body that is not connected (an NPC). */
    protected Player() {
        this.playedBefore = false;
        this.online = false;
    }

    /** The connection ends (the server calls it on quit). */
    public void leave() {
        online = false;
        remove();
    }

    public boolean isOnline() {
        return online;
    }

    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Operators hold every permission; the stand-in grants no other. */
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    /** Everything this player has received, in order (components as legacy text). */
    public List<String> getMessages() {
        return messages;
    }

    /** The component messages this player has received, in order. */
    public List<BaseComponent[]> getComponentMessages() {
        return components;
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
    }

    public void stopSound(SoundCategory category) {
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Spigot's chat-component messages. */
    public class Spigot {
        public void sendMessage(BaseComponent... message) {
            components.add(message);
            messages.add(TextComponent.toLegacyText(message));
        }
    }
}
