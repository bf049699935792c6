/*
 * Sets up a Hikari connection pool for SQLite or MySQL and creates the violation and log tables.
 * init must run before getConnection, which otherwise hits the unset pool. close shuts the pool,
 * after which getConnection throws SQLException. IF NOT EXISTS lets the table statements run on
 * every start without touching existing tables.
 */
package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * A connection pool over SQLite (a file in the data folder) or MySQL, picked by config.yml
 * "storage.type". Callers close each connection they get, which returns it to the pool.
 */
public class DatabaseService {

    private final AIModerator plugin;
    private HikariDataSource dataSource;

    public DatabaseService(AIModerator plugin) {
        this.plugin = plugin;
    }

    public void init() {
        FileConfiguration config = plugin.getConfigManager().getConfig("config.yml");
        // Any storage type other than MYSQL, in any case, uses SQLite.
        boolean mysql = config.getString("storage.type", "SQLITE").equalsIgnoreCase("MYSQL");
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("AI-Moderator");
        if (mysql) {
            hikari.setJdbcUrl("jdbc:mysql://" + config.getString("storage.host", "localhost") + ":" + config.getInt("storage.port", 3306)
                    + "/" + config.getString("storage.database", "aimoderator"));
            hikari.setUsername(config.getString("storage.username", "root"));
            hikari.setPassword(config.getString("storage.password", ""));
        } else {
            // SQLite creates the database file but not missing folders, so the data folder is made
            // first.
            plugin.getDataFolder().mkdirs();
            File file = new File(plugin.getDataFolder(), config.getString("storage.file", "database.db"));
            hikari.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            // SQLite takes one writer at a time, and writes CURRENT_TIMESTAMP in this form.
            hikari.setMaximumPoolSize(1);
            hikari.addDataSourceProperty("date_string_format", "yyyy-MM-dd HH:mm:ss");
        }
        dataSource = new HikariDataSource(hikari);

        try (Connection conn = getConnection(); Statement statement = conn.createStatement()) {
            // One row per player, keyed by the UUID text, which is 36 characters long.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS aimod_violations (uuid VARCHAR(36) PRIMARY KEY, points INT NOT NULL DEFAULT 0, "
                    + "last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            // In SQLite, an INTEGER PRIMARY KEY column is filled automatically with the row id,
            // which does the job of MySQL's AUTO_INCREMENT.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS aimod_logs (id " + (mysql ? "INT AUTO_INCREMENT" : "INTEGER") + " PRIMARY KEY, "
                    + "uuid VARCHAR(36) NOT NULL, category VARCHAR(64), message TEXT, score DOUBLE, reason TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        } catch (SQLException e) {
            // A failure is only logged; init returns normally and the pool stays open.
            plugin.getLogger().severe("Could not create the database tables: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void close() {
        // Covers close being called when init never ran.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
