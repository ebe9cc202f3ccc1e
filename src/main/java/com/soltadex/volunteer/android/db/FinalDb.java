/*
 * Stores plain objects in a private SQLite database by reflection, one table per class, with one
 * column per instance field. getTable creates a class's table the first time this instance touches
 * that class. save then inserts every non-static field except id as a parameter. The find methods
 * map each result row back onto a new object by matching column names to field names. Every public
 * method is synchronized on the instance, so calls through one FinalDb run one at a time.
 */
package com.soltadex.volunteer.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 实体存储：每个类一张表（类名的.换成_），主键id自增，每个字段一列
 */
public class FinalDb {
	private SQLiteDatabase db;
	/**
	 * Table names already ensured by this instance, so CREATE TABLE IF NOT EXISTS runs at most
	 * once per class per FinalDb.
	 */
	private Set<String> tables = new HashSet<String>();

	public FinalDb(Context context, String dbName) {
		db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
	}

	/**
	 * Returns the declared instance fields of this class only, not its superclasses, made
	 * accessible so private fields can be read and written.
	 */
	private static List<Field> getFields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static boolean isInteger(Class<?> type) {
		// Only int, long and boolean map to INTEGER columns, with boolean stored as 0 or 1; every
		// other type is stored as TEXT.
		return type == int.class || type == long.class || type == boolean.class;
	}

	private String getTable(Class<?> clazz) {
		// For example, a class com.a.Item gets the table com_a_Item.
		String table = clazz.getName().replace('.', '_');
		if (tables.add(table)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : getFields(clazz)) {
				// A field named id is skipped because the autoincrement primary key already
				// supplies that column.
				if (!"id".equals(f.getName())) {
					sql.append(", \"").append(f.getName()).append(isInteger(f.getType()) ? "\" INTEGER" : "\" TEXT");
				}
			}
			db.execSQL(sql.append(")").toString());
		}
		return table;
	}

	public synchronized void save(Object entity) {
		String table = getTable(entity.getClass());
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		try {
			for (Field f : getFields(entity.getClass())) {
				if (!"id".equals(f.getName())) {
					// args grows in step with columns and marks, so an empty args means no comma
					// is needed before this entry.
					columns.append(args.isEmpty() ? "\"" : ", \"").append(f.getName()).append("\"");
					marks.append(args.isEmpty() ? "?" : ", ?");
					args.add(f.get(entity));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// Values are bound as parameters; id is left out, so SQLite assigns it and the entity's
		// own id field is not updated.
		db.execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", args.toArray());
	}

	public synchronized <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, "");
	}

	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		String sql = "SELECT * FROM " + getTable(clazz);
		// An empty strWhere selects every row; any other value is appended after WHERE as written.
		return findSQL(clazz, "".equals(strWhere) ? sql : sql + " WHERE " + strWhere);
	}

	public synchronized <T> List<T> findTable(Class<T> clazz, String table) {
		return findSQL(clazz, "SELECT * FROM " + table);
	}

	public synchronized void deleteByWhere(Class<?> clazz, String strWhere) {
		String sql = "DELETE FROM " + getTable(clazz);
		db.execSQL("".equals(strWhere) ? sql : sql + " WHERE " + strWhere);
	}

	public synchronized <T> List<T> findSQL(Class<T> clazz, String sql) {
		// Ensures the table exists so that querying a class that was never saved returns an empty
		// list instead of failing.
		getTable(clazz);
		List<Field> fields = getFields(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				// Needs an accessible no-argument constructor; otherwise the exception is wrapped
				// and rethrown below.
				T entity = clazz.newInstance();
				for (Field f : fields) {
					int i = cursor.getColumnIndex(f.getName());
					// A field with no matching column keeps the value the constructor gave it.
					if (i < 0) {
						continue;
					}
					Class<?> type = f.getType();
					if (type == int.class) {
						f.setInt(entity, cursor.getInt(i));
					} else if (type == long.class) {
						f.setLong(entity, cursor.getLong(i));
					} else if (type == boolean.class) {
						f.setBoolean(entity, cursor.getInt(i) != 0);
					} else {
						// Any field that is not int, long or boolean gets the column's text, so
						// such fields must be able to hold a String.
						f.set(entity, cursor.getString(i));
					}
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closed in finally so the cursor is released even when mapping throws.
			cursor.close();
		}
		return list;
	}
}
