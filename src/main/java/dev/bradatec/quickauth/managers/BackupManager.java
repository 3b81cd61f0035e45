package dev.bradatec.quickauth.managers;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.utils.database.Database;
import dev.bradatec.quickauth.utils.database.type.SQLite;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Copies of the SQLite account store in backups/ of the data folder. Each name holds the time and
 * who asked for it, so names sort oldest to newest. A MySQL store has no file and is not copied.
 */
public class BackupManager {
    private final QuickAuth plugin;
    private final File backupFolder;

    public BackupManager(QuickAuth plugin) {
        this.plugin = plugin;
        this.backupFolder = new File(plugin.getDataFolder(), "backups");
    }

    public boolean createBackup(String requestedBy) {
        Database database = plugin.getDatabase();
        if (!(database instanceof SQLite)) return false;
        String name = "backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date())
            + "_" + requestedBy.replaceAll("[^A-Za-z0-9_]", "") + ".db";
        synchronized (database) {
            try {
                backupFolder.mkdirs();
                Files.copy(((SQLite) database).getFile().toPath(), new File(backupFolder, name).toPath());
            } catch (IOException e) {
                plugin.getLogger().severe("Backup failed: " + e.getMessage());
                return false;
            }
        }
        plugin.getLogger().info("Backup " + name + " created by " + requestedBy);
        return true;
    }

    /**
     * Newest first.
     */
    public List<String> getBackupList() {
        List<String> names = new ArrayList<>();
        File[] files = backupFolder.listFiles((folder, name) -> name.startsWith("backup_") && name.endsWith(".db"));
        if (files != null) {
            for (File file : files) names.add(file.getName());
        }
        names.sort((a, b) -> b.compareTo(a));
        return names;
    }

    /**
     * Closes the store, copies the backup over it and opens it again. False for a name that is not
     * in the list, or when the store is not SQLite.
     */
    public boolean restoreBackup(String name, String restoredBy) {
        Database database = plugin.getDatabase();
        if (!(database instanceof SQLite) || !getBackupList().contains(name)) return false;
        synchronized (database) {
            database.close();
            try {
                Files.copy(new File(backupFolder, name).toPath(), ((SQLite) database).getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                plugin.getLogger().severe("Restore failed: " + e.getMessage());
                return false;
            } finally {
                database.init();
            }
        }
        plugin.getLogger().info("Backup " + name + " restored by " + restoredBy);
        return true;
    }
}
