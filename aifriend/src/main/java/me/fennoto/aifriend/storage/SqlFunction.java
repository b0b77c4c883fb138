package me.fennoto.aifriend.storage;

import java.sql.SQLException;

/** A piece of SQL work that yields a value, able to throw {@link SQLException}. */
@FunctionalInterface
public interface SqlFunction<T, R> {
    /**
     * This may throw SQLException, so lambdas passed to the database helpers need no
     * checked-exception wrapping.
     */
    R apply(T value) throws SQLException;
}
