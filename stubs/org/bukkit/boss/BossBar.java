// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/**
 * A plain class built directly here, unlike the real API's interface; addPlayer also records the
 * bar in the stub player's own list.
 */
public class BossBar {
    private String title;
    private final BarColor color;
    private final BarStyle style;
    private double progress = 1.0;
    private final List<Player> players = new CopyOnWriteArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        players.add(player);
        player.getBossBars().add(this);
    }

    public void removeAll() {
        players.forEach(player -> player.getBossBars().remove(this));
        players.clear();
    }
}
