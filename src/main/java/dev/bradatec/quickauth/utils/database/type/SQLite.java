/*
 * Supplies the shared SQL store with a connection to database.db in the plugin's data folder;
 * getFile gives that same path to code that copies the file.
 */
package dev.bradatec.quickauth.utils.database.type;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.utils.database.SQLDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The account store as one SQLite file in the data folder.
 */
public class SQLite extends SQLDatabase {

    public SQLite(QuickAuth plugin) {
        super(plugin);
    }

    public File getFile() {
        return new File(plugin.getDataFolder(), "database.db");
    }

    @Override
    protected Connection connect() throws SQLException {
        // The data folder is created first so the driver has a directory in which to open or
        // create the file.
        plugin.getDataFolder().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + getFile().getAbsolutePath());
    }
}
