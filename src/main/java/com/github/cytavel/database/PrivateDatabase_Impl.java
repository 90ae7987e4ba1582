/*
 * Opens profile.db through Room at schema version 1 with the identity hash profile-v1. On first
 * creation it builds the Profile table and the room_master_table row holding that hash. On open it
 * hands the database to Room and starts change tracking, and schema validation accepts any
 * existing table. profileDao creates one ProfileDao_Impl on first use and returns that instance
 * afterwards.
 */
package com.github.cytavel.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Written by hand in the shape of Room's generated code: the `Profile` table ProfileDao_Impl uses. */
public final class PrivateDatabase_Impl extends PrivateDatabase {
  /**
   * volatile makes the instance written under the lock visible to threads that read it without the
   * lock.
   */
  private volatile Profile.Dao _profileDao;

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase db) {
        // The columns match Profile's fields. Boolean and Long fields are INTEGER NOT NULL, while
        // udpFallback's INTEGER may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Profile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `host` TEXT, `host2` TEXT, `host3` TEXT, `remotePort` INTEGER NOT NULL, `password` TEXT, `method` TEXT, `route` TEXT, `remoteDns` TEXT, `proxyApps` INTEGER NOT NULL, `bypass` INTEGER NOT NULL, `udpdns` INTEGER NOT NULL, `ipv6` INTEGER NOT NULL, `metered` INTEGER NOT NULL, `individual` TEXT, `tx` INTEGER NOT NULL, `rx` INTEGER NOT NULL, `userOrder` INTEGER NOT NULL, `plugin` TEXT, `udpFallback` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room compares this stored hash with the one given after the Delegate; both read
        // profile-v1.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'profile-v1')");
      }

      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Profile`");
      }

      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // Room runs queries and invalidation tracking through this handle.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @NonNull
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "profile-v1", "profile-v1");
    return config.sqliteOpenHelperFactory.create(
        SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build());
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Tracks changes on the Profile table only.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "Profile");
  }

  @Override
  public void clearAllTables() {
    assertNotMainThread();
    SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
    try {
      // The delete commits only if setTransactionSuccessful is reached.
      beginTransaction();
      db.execSQL("DELETE FROM `Profile`");
      setTransactionSuccessful();
    } finally {
      endTransaction();
    }
  }

  @NonNull
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    Map<Class<?>, List<Class<?>>> map = new HashMap<>();
    map.put(Profile.Dao.class, Collections.emptyList());
    return map;
  }

  @Override
  public Profile.Dao profileDao() {
    if (_profileDao == null) {
      synchronized (this) {
        // Checked again under the lock, so two threads cannot create two instances.
        if (_profileDao == null) _profileDao = new ProfileDao_Impl(this);
      }
    }
    return _profileDao;
  }
}
