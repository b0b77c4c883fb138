/*
 * Stores relationship entries as rows of one SQL table keyed by the player's UUID string. Each
 * method does its work through `db.call` on the connection it is handed. `save` and `delete` run
 * inside `Database.transaction`, while `loadAll` and `deleteAll` each issue a single plain
 * statement. `save` upserts each row by trying an UPDATE first and inserting only when no row
 * matched.
 */
package me.fennoto.aifriend.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import me.fennoto.aifriend.chat.Relationships;

/**
 * SQL-backed persistence for {@link me.fennoto.aifriend.chat.Relationships} — one row per player,
 * keyed by UUID and matching {@link me.fennoto.aifriend.chat.Relationships.Entry}.
 */
public final class RelationshipStore {

    /**
     * Resolved once when the class loads and concatenated into every statement below.
     */
    private static final String TABLE = Migrations.table("relationships");

    private final Database db;

    public RelationshipStore(final Database db) {
        this.db = db;
    }

    /** Loads every known player. */
    public List<Relationships.Entry> loadAll() throws SQLException {
        return this.db.call(connection -> {
            final List<Relationships.Entry> out = new ArrayList<>();
            // The column order in the SELECT must match the `Entry` constructor's arguments, since
            // values are read by position 1 to 6.
            try (final Statement st = connection.createStatement();
                 final ResultSet rs = st.executeQuery("SELECT player_uuid, player_name, interactions, first_seen, last_seen, nickname FROM " + TABLE)) {
                while (rs.next()) {
                    // A row whose UUID text is malformed is dropped, so the returned list can be
                    // shorter than the table.
                    try {
                        out.add(new Relationships.Entry(
                            UUID.fromString(rs.getString(1)), rs.getString(2),
                            rs.getInt(3), rs.getLong(4), rs.getLong(5), rs.getString(6)));
                    } catch (final IllegalArgumentException ignored) {
                        // skip a row whose UUID no longer parses
                    }
                }
            }
            return out;
        });
    }

    /** Upserts the given entries, one row per player. */
    public void save(final Collection<Relationships.Entry> entries) throws SQLException {
        this.db.call(connection -> Database.transaction(connection, tx -> {
            // Both statements are prepared once and rebound for every entry instead of being
            // prepared per row.
            try (final PreparedStatement update = tx.prepareStatement(
                     "UPDATE " + TABLE + " SET player_name = ?, interactions = ?, first_seen = ?, last_seen = ?, nickname = ? WHERE player_uuid = ?");
                 final PreparedStatement insert = tx.prepareStatement(
                     "INSERT INTO " + TABLE + " (player_uuid, player_name, interactions, first_seen, last_seen, nickname) VALUES (?, ?, ?, ?, ?, ?)")) {
                for (final Relationships.Entry e : entries) {
                    update.setString(1, e.name());
                    update.setInt(2, e.interactions());
                    update.setLong(3, e.firstSeen());
                    update.setLong(4, e.lastSeen());
                    update.setString(5, e.nickname());
                    update.setString(6, e.player().toString());
                    // Zero updated rows means no row has this UUID yet, so the insert runs; an
                    // existing player gives 1 and skips it. If a UUID appears twice in `entries`,
                    // the second pass updates the row the first one inserted.
                    if (update.executeUpdate() == 0) {
                        insert.setString(1, e.player().toString());
                        insert.setString(2, e.name());
                        insert.setInt(3, e.interactions());
                        insert.setLong(4, e.firstSeen());
                        insert.setLong(5, e.lastSeen());
                        insert.setString(6, e.nickname());
                        insert.executeUpdate();
                    }
                }
            }
            return null;
        }));
    }

    /** Deletes the rows for the given player UUIDs. */
    public void delete(final Collection<UUID> players) throws SQLException {
        // An empty collection returns before any connection is used or an empty batch is executed.
        if (players.isEmpty()) {
            return;
        }
        this.db.call(connection -> Database.transaction(connection, tx -> {
            try (final PreparedStatement ps = tx.prepareStatement(
                     "DELETE FROM " + TABLE + " WHERE player_uuid = ?")) {
                for (final UUID id : players) {
                    ps.setString(1, id.toString());
                    // Each UUID is queued, and all deletes go to the database in one
                    // `executeBatch` call.
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        }));
    }

    /** Deletes every relationship row. */
    public void deleteAll() throws SQLException {
        // Runs outside a transaction as a single unconditional DELETE.
        this.db.call(connection -> {
            try (final Statement st = connection.createStatement()) {
                st.executeUpdate("DELETE FROM " + TABLE);
            }
            return null;
        });
    }
}
