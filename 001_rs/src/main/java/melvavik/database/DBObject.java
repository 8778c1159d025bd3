/*
 * Maps annotated subclasses onto database rows by reflection. A per-class list of field wrappers
 * is built once and cached in static maps. That list drives loading a ResultSet row into fields,
 * building UPDATE or INSERT statements from the writable column wrappers, and building DELETE
 * statements keyed by the id columns. Wrappers for embedded and linked objects hand off to the
 * held object's own load, store and remove. Instances whose table is marked lazy are queued in
 * shared static sets and written later by flush. The _existInDB flag, set by a successful load or
 * store, chooses UPDATE over INSERT and decides whether remove touches the database.
 */
package melvavik.database;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBLocalObject;
import melvavik.annotations.DBTable;
import melvavik.configurations.TransformFactory;
import melvavik.crypt.Base64;
import melvavik.data.StatsSet;
import melvavik.json.JObject;
import melvavik.logger.Logger;
import melvavik.utils.JarUtils;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DBObject {
	
	/**
	 * The logger is obtained for DatabaseFactory and is shared by every wrapper and every
	 * subclass.
	 */
	protected static Logger		_log	= Logger.getLogger(DatabaseFactory.class);
	
	/**
	 * set copies the current ResultSet row into the object and returns false to abort the whole
	 * load. get yields the string bound as an SQL parameter. store writes nested objects after the
	 * owner's row. isField is true only for column wrappers; the others are handled in store's
	 * second pass. isWritable false keeps a column out of UPDATE and INSERT.
	 */
	private static abstract interface IDBFieldWrapper {
		public String getFieldName();
		
		public boolean set(ResultSet rs, DBObject dbObject);
		
		public String get(DBObject dbObject);
		
		public void store(DBObject dbObject, Connection connection);
		
		public boolean isWritable();
		
		public boolean isField();
	}
	
	/**
	 * Wraps a field holding another DBObject whose columns live in the owner's row: load reads it
	 * from the owner's ResultSet and store writes it into the owner's table.
	 */
	private static class LocalDBObjectWrapper implements IDBFieldWrapper {
		private Field	_f;
		
		public LocalDBObjectWrapper(Field f, DBObject owner) {
			f.setAccessible(true);
			_f = f;
		}
		
		@Override
		public String getFieldName() {
			return _f.getName();
		}
		
		@Override
		public boolean set(ResultSet rs, DBObject dbObject) {
			DBObject o;
			try {
				o = (DBObject) _f.get(dbObject);
			} catch (Exception e) {
				_log.error("Error accessing field " + _f.getName() + " in " + dbObject.getClass().getName());
				return false;
			}
			// The nested object must already be instantiated; a null field makes set return false,
			// which fails the owner's load.
			if (o == null) {
				return false;
			}
			return o.load(rs);
		}
		
		@Override
		public String get(DBObject dbObject) {
			return null;
		}
		
		@Override
		public void store(DBObject dbObject, Connection connection) {
			DBObject o;
			String table;
			try {
				o = (DBObject) _f.get(dbObject);
				if (o == null) {
					return;
				}
				table = dbObject.getTable();
				// Points the nested object at the owner's table so its getTable returns that name
				// instead of its own @DBTable.
				o._table = table;
			} catch (Exception e) {
				_log.error("Error accessing field " + _f.getName() + " in " + dbObject.getClass().getName());
				return;
			}
			// Marking it as existing makes its store issue an UPDATE on the owner's row rather
			// than INSERT a new one.
			o._existInDB = true;
			o.store(connection);
		}
		
		@Override
		public boolean isWritable() {
			return true;
		}
		
		@Override
		public boolean isField() {
			return false;
		}
		
	}
	
	/**
	 * Wraps a field whose object is fetched by a separate query on another table or subquery,
	 * matched on values taken from the owner's row.
	 */
	private static class LinkedDBObject implements IDBFieldWrapper {
		private Field	_f;
		private String	_keyFields[];
		private String	_joinFields[];
		private String	_table;
		
		private LinkedDBObject(Field f, DBObject owner) {
			try {
				_f = f;
				_f.setAccessible(true);
				DBLinkedObject dbf = _f.getAnnotation(DBLinkedObject.class);
				// Keys and join columns are paired by position: key i fills the parameter for join
				// column i. A key in single quotes is a literal; any other key names a column of
				// the owner's ResultSet. Example: keyFields "id,'x'" with joinFields
				// "owner_id,type" binds the owner's id value, then the string x.
				_keyFields = dbf.keyFields().split(",");
				_joinFields = dbf.joinFields().split(",");
				// The query attribute may be a table name or a full SELECT; when empty, the
				// @DBTable name of the field's type is used.
				_table = dbf.query();
				
				if (_table.isEmpty() && f.getType().isAnnotationPresent(DBTable.class)) {
					_table = f.getType().getAnnotation(DBTable.class).name();
				}
				
				if (_table.isEmpty())
					throw new Exception("No source table defined");
				
			} catch (Exception e) {
				// Failures here are logged only, and the wrapper is still registered by
				// buildWrappers.
				_log.error("Error accessing field " + f.getName() + " in " + owner.getClass().getName() + ":", e);
			}
		}
		
		@Override
		public String getFieldName() {
			return _f.getName();
		}
		
		@Override
		public boolean set(ResultSet rs, DBObject dbObject) {
			Object o;
			try {
				o = _f.get(dbObject);
			} catch (Exception e) {
				_log.error("Error getting field " + _f.getName() + " from " + dbObject.getClass().getName() + ":", e);
				return false;
			}
			
			try {
				// The linked query runs on the same connection that produced the owner's result
				// set.
				Connection connection = rs.getStatement().getConnection();
				String sql;
				// Text containing "select " is wrapped as a derived table; either way it is
				// aliased T1, so the WHERE can always qualify columns as T1.
				if (_table.toLowerCase().contains("select ")) {
					sql = "SELECT T1.* FROM ";
					sql += "(" + _table + ")";
					sql += " T1";
				} else {
					sql = "SELECT T1.* FROM ";
					sql += _table;
					sql += " T1";
				}
				String where = "";
				// Join columns {a, b} give "T1.a=? AND T1.b=?".
				for (int i = 0; i < _joinFields.length; i++) {
					where += (where.isEmpty() ? "T1." : " AND T1.") + _joinFields[i] + "=?";
				}
				sql += " WHERE " + where;
				PreparedStatement stmt = connection.prepareStatement(sql);
				try {
					for (int i = 0; i < _keyFields.length; i++) {
						if (_keyFields[i].startsWith("'")) {
							stmt.setString(i + 1, _keyFields[i].replace("'", ""));
						} else {
							stmt.setString(i + 1, rs.getString(_keyFields[i]));
						}
					}
					ResultSet rs1 = stmt.executeQuery();
					try {
						// Only the first matching row is loaded; when no row matches, the field is
						// left untouched and set still returns true.
						if (rs1.next()) {
							if (o instanceof DBObject) {
								return ((DBObject) o).load(rs1);
							} else if (o instanceof IStoreable) {
								return ((IStoreable) o).load(rs1);
							}
						}
					} finally {
						rs1.close();
					}
				} finally {
					stmt.close();
				}
			} catch (Exception e) {
				_log.error("Error setting field " + _f.getName() + " in " + dbObject.getClass().getName() + ":", e);
				return false;
			}
			return true;
		}
		
		@Override
		public String get(DBObject dbObject) {
			return null;
		}
		
		@Override
		public void store(DBObject dbObject, Connection connection) {
			Object o;
			try {
				o = _f.get(dbObject);
			} catch (Exception e) {
				_log.error("Error getting field " + _f.getName() + " from " + dbObject.getClass().getName() + ":", e);
				return;
			}
			// The linked object is stored through its own store path and table; the owner's
			// statement is not involved.
			if (o instanceof IStoreable) {
				((IStoreable) o).store(connection);
			} else if (o instanceof DBObject) {
				((DBObject) o).store(connection);
			}
		}
		
		/**
		 * Called by remove(Connection) after the owner's row is deleted; returns false only when
		 * the field cannot be read.
		 */
		public boolean remove(DBObject dbObject, Connection connection) {
			Object o;
			try {
				o = _f.get(dbObject);
			} catch (Exception e) {
				_log.error("Error getting field " + _f.getName() + " from " + dbObject.getClass().getName() + ":", e);
				return false;
			}
			if (o instanceof IStoreable) {
				((IStoreable) o).remove(connection);
			} else if (o instanceof DBObject) {
				((DBObject) o).remove(connection);
			}
			return true;
		}
		
		@Override
		public boolean isWritable() {
			// Neither writable nor a column, so it adds nothing to the owner's INSERT or UPDATE.
			return false;
		}
		
		@Override
		public boolean isField() {
			return false;
		}
		
	}
	
	/**
	 * Thrown from onLoad to make load return false.
	 */
	public static class DBLoadException extends Exception {
		private static final long	serialVersionUID	= -7425544323808133848L;
		
		public DBLoadException() {
			
		}
	}
	
	private static class DBFieldWrapper implements IDBFieldWrapper {
		private boolean	_read	= true;
		private boolean	_write	= true;
		private Field	_f;
		private String	_dbFieldName;
		private Method	_setter;
		private Method	_getter;
		
		public DBFieldWrapper(Field f, DBObject owner) {
			DBField dbf;
			
			dbf = f.getAnnotation(DBField.class);
			_f = f;
			_dbFieldName = dbf.name();
			// writeOnly skips the column on load; readOnly keeps it out of UPDATE and INSERT.
			_read = !dbf.writeOnly();
			_write = !dbf.readOnly();
			if (!dbf.set().isEmpty()) {
				_setter = findMethod(owner, dbf.set(), 1);
			}
			if (!dbf.get().isEmpty()) {
				_getter = findMethod(owner, dbf.get(), 0);
			}
			_f.setAccessible(true);
		}
		
		/**
		 * The parameter count must match, 1 for a setter and 0 for a getter. Otherwise the lookup
		 * returns null and the wrapper falls back to direct field access.
		 */
		private Method findMethod(DBObject owner, String name, int args) {
			Method m = JarUtils.getMethod(owner.getClass(), name);
			if (m == null || m.getParameterTypes().length != args) {
				_log.error("Method " + name + " does not exists in " + owner.getClass().getName());
				return null;
			}
			m.setAccessible(true);
			return m;
		}
		
		@Override
		public String getFieldName() {
			return _dbFieldName;
		}
		
		@Override
		public boolean set(ResultSet rs, DBObject dbObject) {
			if (!_read) {
				return true;
			}
			try {
				String v = rs.getString(_dbFieldName);
				// SQL NULL leaves the field at its current value.
				if (v == null)
					return true;
				Object o = TransformFactory.getTransformer(_f).transform(v, _f, dbObject);
				if (_setter != null) {
					// With a setter, the string is converted to the setter's parameter type, and
					// the setter may be static. A non-null return value is then written into the
					// field. A void setter returns null from invoke, so it must assign the field
					// itself.
					Object p = TransformFactory.getTransformer(_setter.getParameterTypes()[0]).transform(v, _f, dbObject);
					if (Modifier.isStatic(_setter.getModifiers())) {
						o = _setter.invoke(null, p);
					} else {
						o = _setter.invoke(dbObject, p);
					}
					if (o != null) {
						_f.set(dbObject, o);
					}
				} else {
					_f.set(dbObject, o);
				}
				return true;
			} catch (Exception e) {
				_log.error("Error setting field " + _f.getName() + " in " + dbObject.getClass().getName() + ":", e);
				return false;
			}
		}
		
		@Override
		public String get(DBObject dbObject) {
			Object o;
			try {
				if (_getter != null) {
					o = _getter.invoke(dbObject);
				} else {
					o = _f.get(dbObject);
				}
			} catch (Exception e) {
				_log.error("Error getting field " + _f.getName() + " in " + dbObject.getClass().getName() + ":", e);
				o = null;
			}
			// JObject values are serialized through store().toString(). Externalizable values are
			// written through writeExternal and Base64-encoded. Other values use toString, and
			// null stays null.
			if (o != null) {
				if (o instanceof JObject) {
					JObject j = (JObject) o;
					return j.store().toString();
				} else if (o instanceof Externalizable) {
					Externalizable x = (Externalizable) o;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						ObjectOutputStream out = new ObjectOutputStream(baos);
						x.writeExternal(out);
						out.close();
						return Base64.encodeBytes(baos.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				} else {
					return o.toString();
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Column values go into the owner's statement, so there is nothing nested to store.
		 */
		@Override
		public void store(DBObject dbObject, Connection connection) {
			
		}
		
		@Override
		public boolean isWritable() {
			return _write;
		}
		
		@Override
		public boolean isField() {
			return true;
		}
	}
	
	/**
	 * Makes sure the class's caches exist, then returns its id wrappers.
	 */
	private static synchronized Collection<DBFieldWrapper> buildIdFields(DBObject dbObject) {
		buildWrappers(dbObject);
		return _idFields.get(dbObject.getClass());
	}
	
	/**
	 * An annotation order of LOAD_ORDER_LAST puts the wrapper at the end of the list; any other
	 * value keeps declaration order.
	 */
	public static final int							LOAD_ORDER_DEFAULT	= 0;
	public static final int							LOAD_ORDER_LAST		= -1;
	/**
	 * Both caches are keyed by concrete class and filled once by buildWrappers; an entry is never
	 * rebuilt.
	 */
	private static Map<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>>	_wrappers			= new HashMap<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>>();
	private static Map<Class<? extends DBObject>, Collection<DBFieldWrapper>>	_idFields			= new HashMap<Class<? extends DBObject>, Collection<DBFieldWrapper>>();
	/**
	 * Pending lazy writes and removes shared by all instances, drained by flush.
	 */
	private static Set<DBObject>					_lazyWrite			= Collections.synchronizedSet(new HashSet<DBObject>());
	private static Set<DBObject>					_lazyRemove			= Collections.synchronizedSet(new HashSet<DBObject>());
	
	/**
	 * Walks from the concrete class up to DBObject. Each class's ordinary wrappers are prepended
	 * as a block in declaration order, so superclass fields load first, while LAST wrappers are
	 * appended as met, subclass first. Example: B extends A, A declares a1 and a2, and B declares
	 * b1 and a last bl. After B the list is [b1, bl]; after A it is [a1, a2, b1, bl].
	 */
	private static synchronized Collection<IDBFieldWrapper> buildWrappers(DBObject dbObject) {
		Collection<DBFieldWrapper> ids = _idFields.get(dbObject.getClass());
		LinkedList<IDBFieldWrapper> wrappers = _wrappers.get(dbObject.getClass());
		if (wrappers == null) {
			
			wrappers = new LinkedList<IDBFieldWrapper>();
			_wrappers.put(dbObject.getClass(), wrappers);
			
			ids = new ArrayList<DBFieldWrapper>();
			_idFields.put(dbObject.getClass(), ids);
			
			Class<?> cls = dbObject.getClass();
			while (cls != DBObject.class) {
				List<IDBFieldWrapper> tmpList = new ArrayList<IDBFieldWrapper>();
				for (Field f : cls.getDeclaredFields()) {
					if (f.isAnnotationPresent(DBField.class)) {
						// Setter and getter are resolved against the first instance's class and
						// reused for every later instance of that class.
						IDBFieldWrapper w = new DBFieldWrapper(f, dbObject);
						if (f.getAnnotation(DBField.class).order() == LOAD_ORDER_LAST) {
							wrappers.addLast(w);
						} else {
							tmpList.add(w);
						}
						if (f.isAnnotationPresent(DBIdField.class)) {
							// An id column also stays in the general list, so it appears in SET
							// and INSERT as well as in WHERE.
							ids.add((DBFieldWrapper) w);
						}
					} else if (f.isAnnotationPresent(DBLocalObject.class)) {
						IDBFieldWrapper w = new LocalDBObjectWrapper(f, dbObject);
						if (f.getAnnotation(DBLocalObject.class).order() == LOAD_ORDER_LAST) {
							wrappers.addLast(w);
						} else {
							tmpList.add(w);
						}
					} else if (f.isAnnotationPresent(DBLinkedObject.class)) {
						IDBFieldWrapper w = new LinkedDBObject(f, dbObject);
						if (f.getAnnotation(DBLinkedObject.class).order() == LOAD_ORDER_LAST) {
							wrappers.addLast(w);
						} else {
							tmpList.add(w);
						}
					}
				}
				for (int i = tmpList.size() - 1; i >= 0; i--) {
					wrappers.addFirst(tmpList.get(i));
				}
				cls = cls.getSuperclass();
			}
		}
		return wrappers;
	}
	
	private String		_table;
	private boolean	_existInDB		= false;
	private boolean	_isLazyWrite	= false;
	
	protected DBObject() {
		// Without @DBTable the object writes immediately.
		_isLazyWrite = getClass().isAnnotationPresent(DBTable.class) ? getClass().getAnnotation(DBTable.class).lazyWrite() : false;
	}
	
	/**
	 * Throws when there is neither an override nor an annotation; callers catch it, log it and
	 * fail.
	 */
	public String getTable() throws Exception {
		if (_table != null) {
			return _table;
		}
		
		if (!getClass().isAnnotationPresent(DBTable.class)) {
			throw new Exception("No @DBTable defined for " + getClass().getName());
		} else {
			return getClass().getAnnotation(DBTable.class).name();
		}
	}
	
	public boolean load(ResultSet rs) {
		// Wrappers run in cached order, and the first failure returns false, leaving earlier
		// fields already set. The flag is set before onLoad, so a DBLoadException returns false
		// with _existInDB already true.
		Collection<IDBFieldWrapper> w = buildWrappers(this);
		if (w.isEmpty()) {
			return false;
		}
		for (IDBFieldWrapper wrapper : w) {
			if (!wrapper.set(rs, this)) {
				_log.error("Error while setting field " + wrapper.getFieldName());
				return false;
			}
		}
		_existInDB = true;
		try {
			onLoad();
		} catch (DBLoadException e) {
			return false;
		}
		return true;
	}

	public boolean store(Connection con) {
		// A direct store takes the object out of the lazy queue, so a later flush does not write
		// it again.
		_lazyWrite.remove(this);
		Collection<IDBFieldWrapper> wrappers = buildWrappers(this);
		if (wrappers.isEmpty()) {
			return false;
		}
		
		String sql = null;
		
		try {
			if (_existInDB) {
				// Example: column wrappers id and name with id column id give "UPDATE t SET
				// id=?,name=? WHERE id=?". Parameters are bound in the same order, SET values
				// first and then id values.
				String where = "";
				Collection<DBFieldWrapper> ids = buildIdFields(this);
				for (DBFieldWrapper f : ids) {
					where += (where.isEmpty() ? "" : " AND ") + f.getFieldName() + "=?";
				}
				String set = "";
				for (IDBFieldWrapper f : wrappers) {
					if (!f.isWritable() || !f.isField()) {
						continue;
					}
					set += (set.isEmpty() ? "" : ",") + f.getFieldName() + "=?";
				}
				
				sql = "UPDATE " + getTable() + " SET " + set + " WHERE " + where;
				PreparedStatement stmt = con.prepareStatement(sql);
				try {
					int i = 1;
					for (IDBFieldWrapper f : wrappers) {
						if (!f.isWritable() || !f.isField()) {
							continue;
						}
						String v = f.get(this);
						stmt.setString(i++, v);
					}
					for (DBFieldWrapper f : ids) {
						String v = f.get(this);
						// Null ids are bound as SQL NULL; column values go to setString even when
						// null.
						if (v != null)
							stmt.setString(i++, v);
						else
							stmt.setNull(i++, Types.NULL);
					}
					// Zero affected rows returns false without nested stores or onStore and leaves
					// _existInDB unchanged.
					if (stmt.executeUpdate() == 0) {
						return false;
					}
				} finally {
					stmt.close();
				}
			} else {
				String values = "";
				String fields = "";
				for (IDBFieldWrapper f : wrappers) {
					if (!f.isWritable() || !f.isField()) {
						continue;
					}
					values += (values.isEmpty() ? "" : ",") + "?";
					fields += (fields.isEmpty() ? "" : ",") + f.getFieldName();
				}
				sql = "INSERT INTO " + getTable() + " (" + fields + ") VALUES (" + values + ")";
				PreparedStatement stmt = con.prepareStatement(sql);
				try {
					int i = 1;
					for (IDBFieldWrapper f : wrappers) {
						if (!f.isWritable() || !f.isField()) {
							continue;
						}
						String v = f.get(this);
						stmt.setString(i++, v);
					}
					if (stmt.executeUpdate() == 0) {
						return false;
					}
				} finally {
					stmt.close();
				}
			}
			// This second pass stores nested local and linked objects on the same connection after
			// the owner's row exists; their results are ignored.
			for (IDBFieldWrapper f : wrappers) {
				if (f.isField()) {
					continue;
				}
				f.store(this, con);
			}
			
			// onStore gets true on the INSERT path because the flag flips only afterwards.
			onStore(!_existInDB);
			_existInDB = true;
			return true;
		} catch (Exception e) {
			_log.error("Error while storing " + getClass().getName() + " ( " + sql + "):", e);
			return false;
		}
	}
	
	protected boolean isLazyWrite() {
		return _isLazyWrite;
	}
	
	protected void setLazyWrite(boolean value) {
		this._isLazyWrite = value;
	}
	
	/**
	 * Lazy objects are queued and report success without a query. Others borrow a connection from
	 * the base factory for this one call and close it afterwards.
	 */
	public boolean store() {
		if (isLazyWrite()) {
			_lazyWrite.add(this);
			return true;
		}
		try {
			Connection connection = DatabaseFactory.getBaseFactory().getConnection();
			try {
				return store(connection);
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			_log.error("Error storing " + getClass().getName() + ":", e);
		}
		return false;
	}
	
	public boolean remove() {
		// An object never written only gets its onRemove callback and leaves the write queue; no
		// SQL is run.
		if (!_existInDB) {
			_lazyWrite.remove(this);
			onRemove();
			return true;
		}
		// Lazy removal moves the object from the write queue to the remove queue; the DELETE runs
		// at the next flush.
		if (isLazyWrite()) {
			_lazyWrite.remove(this);
			_lazyRemove.add(this);
			return true;
		}
		try {
			Connection connection = DatabaseFactory.getBaseFactory().getConnection();
			try {
				return remove(connection);
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			_log.error("Error removing " + getClass().getName() + ":", e);
		}
		return false;
		
	}

	/**
	 * Deletes the row on the given connection, first taking the object out of both queues so flush
	 * does not repeat the work.
	 */
	public boolean remove(Connection connection) {
		_lazyWrite.remove(this);
		_lazyRemove.remove(this);
		if (!_existInDB) {
			onRemove();
			return true;
		}
		Collection<DBFieldWrapper> ids = buildIdFields(this);
		// Without id columns no WHERE clause can be built, so nothing is deleted.
		if (ids.isEmpty()) {
			return false;
		}
		if (ids.isEmpty()) {
			onRemove();
			return true;
		}
		
		Savepoint sp = null;
		boolean needClose = false;
		// Tables marked safe delete under a savepoint. If autocommit was on, it is switched off
		// here and restored in the finally block.
		if (getClass().isAnnotationPresent(DBTable.class) && getClass().getAnnotation(DBTable.class).safe()) {
			try {
				if (connection.getAutoCommit()) {
					connection.setAutoCommit(false);
					needClose = true;
				}
				sp = connection.setSavepoint();
			} catch (SQLException e) {
				_log.warn("Unable start transaction for " + getClass().getName() + ":", e);
				needClose = false;
			}
		}
		
		try {
			String sql = "DELETE FROM " + getTable();
			String where = "";
			for (DBFieldWrapper f : ids) {
				where += (where.isEmpty() ? "" : " AND ") + f.getFieldName() + "=?";
			}
			sql += " WHERE " + where;
			PreparedStatement stmt = connection.prepareStatement(sql);
			try {
				Iterator<DBFieldWrapper> id_i = ids.iterator();
				int i = 0;
				// Binds id values in the same order as the WHERE clause; the counter and the
				// iterator advance together.
				while (i < ids.size()) {
					stmt.setString(++i, id_i.next().get(this));
				}
				// Linked objects are removed only after the row is gone, and a failure throws into
				// the rollback. If no row matched, false is returned and onRemove is not called.
				if (stmt.executeUpdate() > 0) {
					Collection<IDBFieldWrapper> wrappers = buildWrappers(this);
					for (IDBFieldWrapper w : wrappers) {
						if (w instanceof LinkedDBObject) {
							if (!((LinkedDBObject) w).remove(this, connection)) {
								throw new Exception("Error while remove nested object");
							}
						}
					}
					onRemove();
					_existInDB = false;
					return true;
				}
			} catch (Exception e) {
				// The savepoint is rolled back before the finally block commits
				if (sp != null) {
					connection.rollback(sp);
				}
				throw e;
			} finally {
				stmt.close();
				if (sp != null) {
					connection.commit();
					connection.releaseSavepoint(sp);
					sp = null;
				}
				if (needClose) {
					connection.setAutoCommit(true);
				}
			}
		} catch (Exception e) {
			_log.error("Error while removing " + getClass().getName() + ":", e);
			if (sp != null) {
				try {
					connection.rollback(sp);
					connection.releaseSavepoint(sp);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		return false;
	}
	
	public boolean isExistsInDB() {
		return _existInDB;
	}
	
	protected void onLoad() throws DBLoadException {
		
	}
	
	protected void onStore(boolean isNew) {
		
	}
	
	protected void onRemove() {
		
	}
	
	/**
	 * Drains both queues, writes before removes, using the given connection or one opened and
	 * closed here. Each object's failure is logged, and its queue is still cleared. Locking on the
	 * synchronized sets matches their internal lock, so other threads' adds wait until the drain
	 * ends.
	 */
	public static void flush(Connection con) {
		if (_lazyWrite.isEmpty() && _lazyRemove.isEmpty())
			return;
		
		Connection c = con;
		try {
			if (con == null) {
				c = DatabaseFactory.getBaseFactory().getConnection();
			}
			synchronized (_lazyWrite) {
				// Iterates over a copy because store(Connection) removes each object from
				// _lazyWrite during the loop.
				for (DBObject o : _lazyWrite.toArray(new DBObject[_lazyWrite.size()])) {
					try {
						o.store(c);
					} catch (Exception e) {
						_log.error("Error while store " + o.getClass(), e);
					}
				}
				_lazyWrite.clear();
			}
			synchronized (_lazyRemove) {
				// A copy is needed here too because remove(Connection) takes each object out of
				// _lazyRemove.
				for (DBObject o : _lazyRemove.toArray(new DBObject[_lazyRemove.size()])) {
					try {
						o.remove(c);
					} catch (Exception e) {
						_log.error("Error while remove " + o.getClass(), e);
					}
				}
				_lazyRemove.clear();
			}
		} catch (SQLException e) {
			// no connection available: pending objects stay queued
			_log.error("Error while flush", e);
		} finally {
			if (con == null && c != null) {
				DatabaseFactory.close(c);
			}
		}
	}
	
	/**
	 * Requires a no-argument constructor. Each StatsSet key becomes an equality test, and an empty
	 * set selects the whole table. Only the first row is loaded. Null is returned when no row
	 * matches, when load fails, or after any logged error.
	 */
	public static <E extends DBObject> E load(Class<? extends E> cls, StatsSet s) {
		DBObject o = null;
		String sql = "";
		try {
			o = cls.newInstance();
			
			sql = "SELECT * FROM " + o.getTable();
			String where = "";
			for (Map.Entry<String, Object> e : s.getSet().entrySet()) {
				where += (where.isEmpty() ? "" : " AND ") + e.getKey() + "=?";
			}
			
			Connection connection = DatabaseFactory.getBaseFactory().getConnection();
			try {
				if (!where.isEmpty()) {
					sql += " WHERE " + where;
				}
				PreparedStatement ps = connection.prepareStatement(sql);
				try {
					int i = 1;
					// Parameters follow the same entry order used to build the WHERE clause, so
					// the set must not change between the two loops.
					for (Map.Entry<String, Object> e : s.getSet().entrySet()) {
						ps.setString(i++, s.getString(e.getKey()));
					}
					ResultSet rs = ps.executeQuery();
					try {
						if (rs.next()) {
							if (o.load(rs)) {
								return (E) o;
							}
						}
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			_log.error("Error loading " + cls.getName() + ":\n" + sql, e);
		}
		return null;
	}
}
