/*
 * Stores and reads Profile rows in an SQLite table named Profile through Room, implementing
 * Profile.Dao. The constructor builds four statements on one RoomDatabase: an insert adapter, an
 * update adapter, and two shared delete statements. The write methods run each statement inside a
 * transaction that commits only if it finishes without throwing, and they return pooled statements
 * in finally blocks. The read methods run SELECT queries through DBUtil.query and copy columns,
 * looked up by name, into Profile setters. Booleans are stored as 0/1 integers and udpFallback as
 * a nullable integer, and every method asserts that no suspending transaction is active before it
 * runs a statement.
 */
package com.github.cytavel.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ProfileDao_Impl implements Profile.Dao {

  /**
   * The database each write opens its transaction on, that the reads query through, and that backs
   * every statement below.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the insert statement; the OR ABORT conflict clause makes a constraint
   * violation fail the statement, and the exception surfaces from create.
   */
  private final EntityInsertionAdapter<Profile> __insertionAdapterOfProfile;

  /**
   * Builds and binds the update statement, which selects the row to change by the profile's id.
   */
  private final EntityDeletionOrUpdateAdapter<Profile> __updateAdapterOfProfile;

  /**
   * Reused delete-by-id statement, taken with acquire and handed back with release on every call
   * to delete.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Reused statement that empties the table, taken and returned on every call to deleteAll in the
   * same way as the one above.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProfileDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfile = new EntityInsertionAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL and passes any other id through unchanged, so a
        // new Profile with the default id 0 is not stored with key 0.
        return "INSERT OR ABORT INTO `Profile` (`id`,`name`,`host`,`host2`,`host3`,`remotePort`,`password`,`method`,`route`,`remoteDns`,`proxyApps`,`bypass`,`udpdns`,`ipv6`,`metered`,`individual`,`tx`,`rx`,`userOrder`,`plugin`,`udpFallback`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Profile value) {
        stmt.bindLong(1, value.getId());
        // Each nullable text field is bound as NULL explicitly, because
        // SupportSQLiteStatement.bindString does not accept a null value.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getHost() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHost());
        }
        if (value.getHost2() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHost2());
        }
        if (value.getHost3() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHost3());
        }
        // remotePort is bound with no null check, because getRemotePort returns a primitive here,
        // as tx, rx and userOrder do further down.
        stmt.bindLong(6, value.getRemotePort());
        if (value.getPassword() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPassword());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMethod());
        }
        if (value.getRoute() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRoute());
        }
        if (value.getRemoteDns() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteDns());
        }
        // Booleans are stored as 1 for true and 0 for false; get and list turn any nonzero value
        // back into true.
        final int _tmp = value.getProxyApps() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1 = value.getBypass() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2 = value.getUdpdns() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3 = value.getIpv6() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4 = value.getMetered() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        if (value.getIndividual() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getIndividual());
        }
        stmt.bindLong(17, value.getTx());
        stmt.bindLong(18, value.getRx());
        stmt.bindLong(19, value.getUserOrder());
        if (value.getPlugin() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getPlugin());
        }
        // udpFallback is a boxed Long, so null is stored as NULL rather than 0, and the readers
        // keep that difference by checking isNull.
        if (value.getUdpFallback() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, value.getUdpFallback());
        }
      }
    };
    this.__updateAdapterOfProfile = new EntityDeletionOrUpdateAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // The SET list rewrites every column, id included, and there are 22 placeholders: 21 for
        // the new values and one for the WHERE key.
        return "UPDATE OR ABORT `Profile` SET `id` = ?,`name` = ?,`host` = ?,`host2` = ?,`host3` = ?,`remotePort` = ?,`password` = ?,`method` = ?,`route` = ?,`remoteDns` = ?,`proxyApps` = ?,`bypass` = ?,`udpdns` = ?,`ipv6` = ?,`metered` = ?,`individual` = ?,`tx` = ?,`rx` = ?,`userOrder` = ?,`plugin` = ?,`udpFallback` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Profile value) {
        // Parameters 1 to 21 are bound exactly as in the insert adapter, and any change to the
        // columns must be made in both bind methods.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getHost() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHost());
        }
        if (value.getHost2() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHost2());
        }
        if (value.getHost3() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHost3());
        }
        stmt.bindLong(6, value.getRemotePort());
        if (value.getPassword() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPassword());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMethod());
        }
        if (value.getRoute() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRoute());
        }
        if (value.getRemoteDns() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteDns());
        }
        final int _tmp = value.getProxyApps() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1 = value.getBypass() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2 = value.getUdpdns() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3 = value.getIpv6() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4 = value.getMetered() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        if (value.getIndividual() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getIndividual());
        }
        stmt.bindLong(17, value.getTx());
        stmt.bindLong(18, value.getRx());
        stmt.bindLong(19, value.getUserOrder());
        if (value.getPlugin() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getPlugin());
        }
        if (value.getUdpFallback() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, value.getUdpFallback());
        }
        // Parameter 22 is the WHERE key; it is the same id bound to parameter 1, so the row keeps
        // its id and only the other columns change.
        stmt.bindLong(22, value.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `Profile` WHERE `id` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `Profile`";
        return _query;
      }
    };
  }

  @Override
  public long create(final Profile value) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfProfile.insertAndReturnId(value);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final Profile value) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfProfile.handle(value);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Profile get(final long id) {
    final String _sql = "SELECT * FROM `Profile` WHERE `id` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the order of SELECT * does not matter. getColumnIndexOrThrow
      // throws if the table lacks one of these 21 columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfHost2 = CursorUtil.getColumnIndexOrThrow(_cursor, "host2");
      final int _cursorIndexOfHost3 = CursorUtil.getColumnIndexOrThrow(_cursor, "host3");
      final int _cursorIndexOfRemotePort = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePort");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
      final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
      final int _cursorIndexOfRemoteDns = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteDns");
      final int _cursorIndexOfProxyApps = CursorUtil.getColumnIndexOrThrow(_cursor, "proxyApps");
      final int _cursorIndexOfBypass = CursorUtil.getColumnIndexOrThrow(_cursor, "bypass");
      final int _cursorIndexOfUdpdns = CursorUtil.getColumnIndexOrThrow(_cursor, "udpdns");
      final int _cursorIndexOfIpv6 = CursorUtil.getColumnIndexOrThrow(_cursor, "ipv6");
      final int _cursorIndexOfMetered = CursorUtil.getColumnIndexOrThrow(_cursor, "metered");
      final int _cursorIndexOfIndividual = CursorUtil.getColumnIndexOrThrow(_cursor, "individual");
      final int _cursorIndexOfTx = CursorUtil.getColumnIndexOrThrow(_cursor, "tx");
      final int _cursorIndexOfRx = CursorUtil.getColumnIndexOrThrow(_cursor, "rx");
      final int _cursorIndexOfUserOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "userOrder");
      final int _cursorIndexOfPlugin = CursorUtil.getColumnIndexOrThrow(_cursor, "plugin");
      final int _cursorIndexOfUdpFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "udpFallback");
      final Profile _result;
      // Only the first row is read. For an id of 7 that matches one row, that row becomes the
      // result, while an unknown id yields no row and so null.
      if (_cursor.moveToFirst()) {
        _result = new Profile();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setHost(_cursor.getString(_cursorIndexOfHost));
        _result.setHost2(_cursor.getString(_cursorIndexOfHost2));
        _result.setHost3(_cursor.getString(_cursorIndexOfHost3));
        // remotePort is read with getInt, while tx, rx and userOrder use getLong, following the
        // bindLong calls in the adapters.
        _result.setRemotePort(_cursor.getInt(_cursorIndexOfRemotePort));
        _result.setPassword(_cursor.getString(_cursorIndexOfPassword));
        _result.setMethod(_cursor.getString(_cursorIndexOfMethod));
        _result.setRoute(_cursor.getString(_cursorIndexOfRoute));
        _result.setRemoteDns(_cursor.getString(_cursorIndexOfRemoteDns));
        final int _tmp;
        // Any nonzero stored value becomes true: 1 gives true and 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfProxyApps);
        _result.setProxyApps(_tmp != 0);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBypass);
        _result.setBypass(_tmp_1 != 0);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUdpdns);
        _result.setUdpdns(_tmp_2 != 0);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIpv6);
        _result.setIpv6(_tmp_3 != 0);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfMetered);
        _result.setMetered(_tmp_4 != 0);
        _result.setIndividual(_cursor.getString(_cursorIndexOfIndividual));
        _result.setTx(_cursor.getLong(_cursorIndexOfTx));
        _result.setRx(_cursor.getLong(_cursorIndexOfRx));
        _result.setUserOrder(_cursor.getLong(_cursorIndexOfUserOrder));
        _result.setPlugin(_cursor.getString(_cursorIndexOfPlugin));
        final Long _tmp_5;
        // The isNull check keeps a stored NULL as a null Long, instead of letting getLong return a
        // number for it.
        if (_cursor.isNull(_cursorIndexOfUdpFallback)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfUdpFallback);
        }
        _result.setUdpFallback(_tmp_5);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released back to the pool, and both run even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Profile> list() {
    final String _sql = "SELECT * FROM `Profile` ORDER BY `userOrder`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfHost2 = CursorUtil.getColumnIndexOrThrow(_cursor, "host2");
      final int _cursorIndexOfHost3 = CursorUtil.getColumnIndexOrThrow(_cursor, "host3");
      final int _cursorIndexOfRemotePort = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePort");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
      final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
      final int _cursorIndexOfRemoteDns = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteDns");
      final int _cursorIndexOfProxyApps = CursorUtil.getColumnIndexOrThrow(_cursor, "proxyApps");
      final int _cursorIndexOfBypass = CursorUtil.getColumnIndexOrThrow(_cursor, "bypass");
      final int _cursorIndexOfUdpdns = CursorUtil.getColumnIndexOrThrow(_cursor, "udpdns");
      final int _cursorIndexOfIpv6 = CursorUtil.getColumnIndexOrThrow(_cursor, "ipv6");
      final int _cursorIndexOfMetered = CursorUtil.getColumnIndexOrThrow(_cursor, "metered");
      final int _cursorIndexOfIndividual = CursorUtil.getColumnIndexOrThrow(_cursor, "individual");
      final int _cursorIndexOfTx = CursorUtil.getColumnIndexOrThrow(_cursor, "tx");
      final int _cursorIndexOfRx = CursorUtil.getColumnIndexOrThrow(_cursor, "rx");
      final int _cursorIndexOfUserOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "userOrder");
      final int _cursorIndexOfPlugin = CursorUtil.getColumnIndexOrThrow(_cursor, "plugin");
      final int _cursorIndexOfUdpFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "udpFallback");
      // The list is sized from the cursor's row count so that it does not grow while rows are
      // added.
      final List<Profile> _result = new ArrayList<Profile>(_cursor.getCount());
      // Each row is mapped exactly as in get, with the same boolean and udpFallback handling, and
      // is appended in cursor order.
      while (_cursor.moveToNext()) {
        final Profile _item;
        _item = new Profile();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setHost(_cursor.getString(_cursorIndexOfHost));
        _item.setHost2(_cursor.getString(_cursorIndexOfHost2));
        _item.setHost3(_cursor.getString(_cursorIndexOfHost3));
        _item.setRemotePort(_cursor.getInt(_cursorIndexOfRemotePort));
        _item.setPassword(_cursor.getString(_cursorIndexOfPassword));
        _item.setMethod(_cursor.getString(_cursorIndexOfMethod));
        _item.setRoute(_cursor.getString(_cursorIndexOfRoute));
        _item.setRemoteDns(_cursor.getString(_cursorIndexOfRemoteDns));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfProxyApps);
        _item.setProxyApps(_tmp != 0);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfBypass);
        _item.setBypass(_tmp_1 != 0);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUdpdns);
        _item.setUdpdns(_tmp_2 != 0);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIpv6);
        _item.setIpv6(_tmp_3 != 0);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfMetered);
        _item.setMetered(_tmp_4 != 0);
        _item.setIndividual(_cursor.getString(_cursorIndexOfIndividual));
        _item.setTx(_cursor.getLong(_cursorIndexOfTx));
        _item.setRx(_cursor.getLong(_cursorIndexOfRx));
        _item.setUserOrder(_cursor.getLong(_cursorIndexOfUserOrder));
        _item.setPlugin(_cursor.getString(_cursorIndexOfPlugin));
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfUdpFallback)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfUdpFallback);
        }
        _item.setUdpFallback(_tmp_5);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long nextOrder() {
    // Gives one more than the largest userOrder, so stored orders of 2, 5 and 4 give 6. On an
    // empty table MAX yields NULL, NULL + 1 stays NULL, and the method returns null, which callers
    // must handle.
    final String _sql = "SELECT MAX(`userOrder`) + 1 FROM `Profile`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        // Column 0 is the single computed column of the query, and it is NULL only when the table
        // has no rows.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        // An aggregate query always returns one row, so this branch only guards against a cursor
        // with no rows.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isNotEmpty() {
    // Returns true if at least one profile exists. LIMIT 1 makes the query stop at the first row,
    // and each returned row holds the constant 1.
    final String _sql = "SELECT 1 FROM `Profile` LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // With one or more rows the cursor yields a single row holding 1, which gives true, while an
      // empty table yields no row, which gives false.
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
