/*
 * Implements every account operation of the store over one JDBC connection that subclasses open
 * through connect. init must run first: it opens the connection and creates the accounts table,
 * and close drops the connection so that a later init can open it again. Writes go through update
 * and reads through prepare, both binding each value as a parameter in argument order. Every use
 * of the connection happens inside a method synchronized on the instance, so code that locks the
 * same object, such as BackupManager, waits for any statement in progress. Apart from init,
 * failures are logged and turned into 0, null or an empty list rather than thrown.
 */
package dev.bradatec.quickauth.utils.database;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.data.PlayerData;
import dev.bradatec.quickauth.data.PlayerStats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The SQL both stores share: one accounts table, one connection, values always as parameters.
 * Name look-ups ignore case. Times are epoch milliseconds; playtime is whole seconds.
 */
public abstract class SQLDatabase implements Database {
    protected final QuickAuth plugin;
    /**
     * Null before init and after close, so every query needs init to have run since the last
     * close.
     */
    private Connection connection;

    protected SQLDatabase(QuickAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * Called on every init, so a reopen after close gets a new connection built from the
     * subclass's settings.
     */
    protected abstract Connection connect() throws SQLException;

    @Override
    public synchronized void init() {
        try {
            // Replaces the field without closing an earlier connection, so the expected order is
            // close, then init.
            connection = connect();
            try (Statement statement = connection.createStatement()) {
                // IF NOT EXISTS makes init repeatable on an existing file or schema; the uuid
                // primary key allows one row per player, and playtime and login_count start at 0
                // when an insert leaves them out.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS quickauth_accounts ("
                    + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(32) NOT NULL, "
                    + "password_hash VARCHAR(255) NOT NULL, "
                    + "hash_type VARCHAR(16) NOT NULL, "
                    + "ip VARCHAR(45), "
                    + "registered BIGINT NOT NULL, "
                    + "last_login BIGINT NOT NULL, "
                    + "playtime BIGINT NOT NULL DEFAULT 0, "
                    + "login_count INT NOT NULL DEFAULT 0)");
            }
        } catch (SQLException e) {
            // Unlike the other methods this one throws, so a store that cannot open stops its
            // caller instead of running without a connection.
            throw new IllegalStateException("Could not open the account store: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close the account store: " + e.getMessage());
        }
        // Cleared even when closing failed, so the next init always opens a fresh connection.
        connection = null;
    }

    /**
     * Returns the affected row count, or 0 on an SQL error; callers cannot tell the two apart, and
     * none here reads the result.
     */
    private synchronized int update(String sql, Object... values) {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Account store update failed: " + e.getMessage());
            return 0;
        }
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        // The first value fills the first '?', since JDBC counts parameters from 1.
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    @Override
    public void savePlayer(UUID uuid, String username, String passwordHash, String ip, String hashType) {
        // A new account gets the same time for registered and last_login. If the UUID already has
        // a row, the insert breaks the primary key and update logs the error and returns 0.
        long now = System.currentTimeMillis();
        update("INSERT INTO quickauth_accounts (uuid, name, password_hash, hash_type, ip, registered, last_login) VALUES (?, ?, ?, ?, ?, ?, ?)",
            uuid.toString(), username, passwordHash, hashType, ip, now, now);
    }

    @Override
    public synchronized PlayerData getPlayerData(String username) {
        // LOWER on both sides lets "alex" find a row stored as "Alex"; the stored spelling is what
        // comes back.
        try (PreparedStatement statement = prepare("SELECT name, password_hash, hash_type, ip, last_login FROM quickauth_accounts WHERE LOWER(name) = LOWER(?)", username);
             ResultSet result = statement.executeQuery()) {
            // An unknown name gives null, the same as a failed query.
            if (!result.next()) return null;
            return new PlayerData(result.getString("name"), result.getString("password_hash"), result.getString("hash_type"),
                result.getString("ip"), result.getLong("last_login"));
        } catch (SQLException e) {
            plugin.getLogger().severe("Account look-up failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public int getRegCount(String ip) {
        // Counts every account whose stored ip equals this one, the player's own included.
        return getAlts(ip).size();
    }

    @Override
    public synchronized List<String> getAlts(String ip) {
        List<String> names = new ArrayList<>();
        // Oldest registration first. A null ip never equals anything in SQL, so it yields an empty
        // list.
        try (PreparedStatement statement = prepare("SELECT name FROM quickauth_accounts WHERE ip = ? ORDER BY registered", ip);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) names.add(result.getString("name"));
        } catch (SQLException e) {
            plugin.getLogger().severe("Account look-up failed: " + e.getMessage());
        }
        return names;
    }

    @Override
    public void deletePlayer(String username) {
        update("DELETE FROM quickauth_accounts WHERE LOWER(name) = LOWER(?)", username);
    }

    @Override
    public void updatePassword(String username, String newPasswordHash, String newHashType) {
        update("UPDATE quickauth_accounts SET password_hash = ?, hash_type = ? WHERE LOWER(name) = LOWER(?)", newPasswordHash, newHashType, username);
    }

    @Override
    public void purge(int days) {
        // Worked: days = 30 gives 30 × 86,400,000 = 2,592,000,000 ms before now; the L suffix
        // makes the product long, so large day counts do not overflow int. Every row whose last
        // login is older is deleted.
        update("DELETE FROM quickauth_accounts WHERE last_login < ?", System.currentTimeMillis() - days * 86_400_000L);
    }

    @Override
    public void updatePlaytime(UUID uuid, long totalSeconds) {
        update("UPDATE quickauth_accounts SET playtime = ? WHERE uuid = ?", totalSeconds, uuid.toString());
    }

    @Override
    public void updateLastLogin(UUID uuid) {
        update("UPDATE quickauth_accounts SET last_login = ? WHERE uuid = ?", System.currentTimeMillis(), uuid.toString());
    }

    @Override
    public void incrementLoginCount(UUID uuid) {
        // Incremented inside the statement itself, so the old count never has to be read first.
        update("UPDATE quickauth_accounts SET login_count = login_count + 1 WHERE uuid = ?", uuid.toString());
    }

    @Override
    public synchronized PlayerStats getPlayerStats(String username) {
        try (PreparedStatement statement = prepare("SELECT uuid, name, ip, registered, last_login, playtime, login_count FROM quickauth_accounts WHERE LOWER(name) = LOWER(?)", username);
             ResultSet result = statement.executeQuery()) {
            if (!result.next()) return null;
            String name = result.getString("name");
            String ip = result.getString("ip");
            List<String> alts = new ArrayList<>();
            // getAlts re-enters the same monitor, which Java allows, and opens a second statement
            // while this result is still open. The player's own name is dropped ignoring case, so
            // Alex and Bob on one IP give Alex one alt.
            for (String alt : getAlts(ip)) {
                if (!alt.equalsIgnoreCase(name)) alts.add(alt);
            }
            // Stored millisecond times become Dates here; playtime stays in seconds.
            return new PlayerStats(UUID.fromString(result.getString("uuid")), name, new Date(result.getLong("registered")),
                new Date(result.getLong("last_login")), result.getLong("playtime"), ip, result.getInt("login_count"), alts);
        } catch (SQLException e) {
            plugin.getLogger().severe("Account look-up failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Records the first join: a row with no password yet, only when the UUID has none.
     */
    @Override
    public synchronized void saveFirstJoin(UUID uuid, String name, String ip) {
        // Checks by UUID, not name, so a returning player who changed name keeps the existing row
        // and its old name.
        try (PreparedStatement statement = prepare("SELECT uuid FROM quickauth_accounts WHERE uuid = ?", uuid.toString());
             ResultSet result = statement.executeQuery()) {
            if (result.next()) return;
        } catch (SQLException e) {
            plugin.getLogger().severe("Account look-up failed: " + e.getMessage());
            return;
        }
        long now = System.currentTimeMillis();
        // Empty password_hash and hash_type fill the NOT NULL columns until a password is set;
        // registered and last_login both take the join time.
        update("INSERT INTO quickauth_accounts (uuid, name, password_hash, hash_type, ip, registered, last_login) VALUES (?, ?, '', '', ?, ?, ?)",
            uuid.toString(), name, ip, now, now);
    }
}
