/*
 * Supplies the connection for the shared SQL store by reading host, port, database name, user and
 * password from the plugin config each time init calls connect.
 */
package dev.bradatec.quickauth.utils.database.type;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.utils.database.SQLDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The account store on a MySQL or MariaDB server, reached with the database.* settings.
 */
public class MySQL extends SQLDatabase {

    public MySQL(QuickAuth plugin) {
        super(plugin);
    }

    @Override
    protected Connection connect() throws SQLException {
        FileConfiguration config = plugin.getConfig();
        String url = "jdbc:mysql://" + config.getString("database.host", "localhost") + ":" + config.getInt("database.port", 3306)
            + "/" + config.getString("database.name", "quickauth") + "?useSSL=false&allowPublicKeyRetrieval=true";
        return DriverManager.getConnection(url, config.getString("database.user", "root"), config.getString("database.password", ""));
    }
}
