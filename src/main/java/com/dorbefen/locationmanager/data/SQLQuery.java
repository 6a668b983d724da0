/*
 * Carries no fields; create returns a new default query.
 */
package com.dorbefen.locationmanager.data;

/**
 * A query over stored records; created with its defaults (all records).
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }
}
