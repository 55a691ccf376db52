package com.jalvaren.help911.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The app's Room database ("help911_db", built in Help911Application).
 */
@Database(entities = {EmergencyInfo.class}, version = 1, exportSchema = false)
public abstract class Help911Database extends RoomDatabase {
}
