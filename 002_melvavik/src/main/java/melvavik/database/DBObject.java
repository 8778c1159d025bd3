/*
 * Maps annotated fields of subclasses to table columns by reflection and runs the SQL that loads,
 * inserts, updates and deletes their rows. For each concrete class, buildWrappers scans the
 * annotated fields once and caches an ordered wrapper list and its id-field subset in static maps,
 * and load, store and remove all walk those cached lists. Plain column fields are bound as strings
 * in the owner's single statement. Local and linked nested objects are loaded, stored or removed
 * by their own calls after the owner's row. Classes marked for lazy write only queue themselves in
 * shared synchronized sets, which flush later drains on one connection.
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

/**
 * Base for persistent objects: subclasses declare columns and nested objects with annotations and
 * may override onLoad, onStore and onRemove, which run only after the row work for them has
 * succeeded.
 */
public abstract class DBObject {
    public static final int LOAD_ORDER_DEFAULT = 0;
    /**
     * Only an annotation order equal to this value moves a wrapper to the end of the whole list,
     * so it is set after all others. Any other value, LOAD_ORDER_DEFAULT included, keeps the field
     * with its class's fields.
     */
    public static final int LOAD_ORDER_LAST    = -1;
    protected static Logger _log               = Logger.getLogger(DatabaseFactory.class);
    
    /**
     * Per-class wrapper lists in load and statement order, filled once by buildWrappers and read
     * and written only under the DBObject class lock.
     */
    private static Map<Class<? extends DBObject>,LinkedList<IDBFieldWrapper>> _wrappers  = new HashMap<Class<? extends DBObject>,LinkedList<IDBFieldWrapper>>();
    /**
     * Per-class subset of column wrappers that also carry DBIdField; their values form the WHERE
     * clause of UPDATE and DELETE.
     */
    private static Map<Class<? extends DBObject>,Collection<DBFieldWrapper>>  _idFields  = new HashMap<Class<? extends DBObject>,Collection<DBFieldWrapper>>();
    /**
     * Objects whose store() was deferred; the set is shared by all classes and drained by flush,
     * which writes them before any queued removals.
     */
    private static Set<DBObject>                                              _lazyWrite  = Collections.synchronizedSet(new HashSet<DBObject>());
    /**
     * Objects whose remove() was deferred; remove() takes an object out of _lazyWrite before
     * adding it here, so a pending write is dropped in favour of the delete.
     */
    private static Set<DBObject>                                              _lazyRemove = Collections.synchronizedSet(new HashSet<DBObject>());
    
    /**
     * Thrown by an onLoad override to make load return false after the fields have already been
     * set.
     */
    public static class DBLoadException extends Exception{
        
        private static final long serialVersionUID = -7425544323808133848L;
    }
    
    /**
     * Common view of the three wrapper kinds. isField separates column values bound in the owner's
     * own statement (true) from nested objects that are handled by set and store on their own.
     */
    private static interface IDBFieldWrapper {

        boolean isWritable();

        /**
         * Copies this wrapper's data from the current row into obj; a false result stops the
         * owner's load at this wrapper.
         */
        boolean set(ResultSet rs, DBObject obj);

        /**
         * Returns the column value as a string for a statement parameter, or null; only column
         * wrappers return a value.
         */
        String get(DBObject obj);

        boolean isField();

        void store(DBObject obj, Connection con);

        String getFieldName();

    }

    /**
     * Wraps a field holding an object whose row comes from another table or query, matched against
     * columns of the owner's current row. It is never part of the owner's INSERT or UPDATE.
     */
    private static class LinkedDBObject implements IDBFieldWrapper{
        
        /**
         * Owner-row column names, or quoted literals, whose values bind by position to the
         * _joinFields columns of the source.
         */
        private String[] _keyFields;
        private String[] _joinFields;
        private String   _table;
        private Field    _f;
        
        @SuppressWarnings("unused")
        private LinkedDBObject(Field f, DBObject obj){
            try{
                _f = f;
                _f.setAccessible(true);
                DBLinkedObject info = _f.getAnnotation(DBLinkedObject.class);
                _keyFields = info.keyFields().split(",");
                _joinFields = info.joinFields().split(",");
                _table = info.query();
                if (_table.isEmpty() && f.getType().isAnnotationPresent(DBTable.class))
                    _table = f.getType().getAnnotation(DBTable.class).name();
                if (_table.isEmpty())
                    throw new Exception("No source table defined");
            }catch(Exception e){
                _log.error("Error accessing field " + f.getName() + " in " + obj.getClass().getName() + ":",e);
            }
        }

        @Override
        public String getFieldName() {
            return _f.getName();
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public boolean set(ResultSet rs, DBObject obj) {
            // The nested object must already exist in the field, because the row is loaded into it
            // and the field is never assigned.
            Object o;
            try{
                o = _f.get(obj);
            }catch(Exception e){
                _log.error("Error getting field " + _f.getName() + " from " + obj.getClass().getName() + ":",e);
                return false;
            }
            try{    
                // The nested query uses the connection of the owner's statement, so it runs while
                // the owner's result set is still open.
                Connection con = rs.getStatement().getConnection();
                // For source "items" and joinFields "owner_id,slot" this builds SELECT T1.* FROM
                // items T1 WHERE T1.owner_id=? AND T1.slot=?. Source text containing "select " is
                // wrapped in parentheses as a subquery aliased T1.
                String sql = "SELECT T1.* FROM ";
                if (_table.toLowerCase().contains("select "))
                    sql += "(" + _table + ") T1";
                else
                    sql += _table + " T1";
                String where = "";
                for (int index=0; index < _joinFields.length; index++)
                    where += ((where.isEmpty()) ? "T1." : " AND T1.") + _joinFields[index] + "=?";
                sql += " WHERE " +where;
                PreparedStatement stm = con.prepareStatement(sql);
                try{
                    for (int index =0; index < _keyFields.length; index++){
                        // A key starting with a quote is a literal with every quote removed, so
                        // 'A' binds A. Any other key is read by column name from the owner's row.
                        // Binding runs over _keyFields, so its count has to match _joinFields.
                        if (_keyFields[index].startsWith("'"))
                            stm.setString(index+1, _keyFields[index].replace("'", ""));
                        else
                            stm.setString(index+1, rs.getString(_keyFields[index]));
                    }
                    ResultSet rs1 = stm.executeQuery();
                    try{
                        // Only the first matching row is used. No match, or a field value that is
                        // neither DBObject nor IStoreable, leaves the object as it is and still
                        // counts as success.
                        if (rs1.next()){
                            if (o instanceof DBObject)
                                return ((DBObject)o).load(rs1);
                            else if (o instanceof IStoreable)
                                return ((IStoreable)o).load(rs1);
                        }
                        return true;
                    }finally{
                        rs1.close();
                    }
                }finally{
                    stm.close();
                }
            }catch(Exception e){
                _log.error("Error setting field " + _f.getName() + " in " + obj.getClass().getName() + ":",e);
                return false;
            }
        }

        @Override
        public String get(DBObject obj) {
            return null;
        }

        @Override
        public boolean isField() {
            return false;
        }

        @Override
        public void store(DBObject obj, Connection con) {
            Object o;
            try{
                o = _f.get(obj);
            }catch(Exception e){
                _log.error("Error getting field " + _f.getName() + " from " + obj.getClass().getName() + ":",e);
                return;
            }
            if (o instanceof IStoreable)
                ((IStoreable)o).store(con);
            else if (o instanceof DBObject)
                ((DBObject)o).store(con);
        }
        
        /**
         * Called by the owner's remove(con) on the same connection after its DELETE succeeds. It
         * returns false only when the field cannot be read, which aborts the owner's removal.
         */
        public boolean remove(DBObject obj, Connection con) {
            Object o;
            try{
                o = _f.get(obj);
            }catch(Exception e){
                _log.error("Error getting field " + _f.getName() + " from " + obj.getClass().getName() + ":",e);
                return false;
            }
            if (o instanceof IStoreable)
                ((IStoreable)o).remove(con);
            else if (o instanceof DBObject)
                ((DBObject)o).remove(con);
            return true;
        }
    }
    
    /**
     * Wraps a field holding a nested DBObject whose columns are part of the owner's own row, so it
     * loads from the same result set.
     */
    private static class LocalDBObjectWrapper implements IDBFieldWrapper{

        private Field _f;
        
        @SuppressWarnings("unused")
        public LocalDBObjectWrapper(Field f, DBObject obj){
            f.setAccessible(true);
            _f = f;
        }
        
        @Override
        public boolean isWritable() {
            return true;
        }

        @Override
        public boolean set(ResultSet rs, DBObject obj) {
            DBObject o;
            try{
                o = (DBObject) _f.get(obj);
            }catch(Exception e){
                _log.error("Error accessing field " + _f.getName() + " in " + obj.getClass().getName());
                return false;
            }
            // A null field cannot receive the row, so it fails the owner's whole load.
            if (o == null) return false;
            return o.load(rs);
        }

        @Override
        public String get(DBObject obj) {
            return null;
        }

        @Override
        public boolean isField() {
            return false;
        }

        @Override
        public String getFieldName() {
            return _f.getName();
        }

        @Override
        public void store(DBObject obj, Connection con) {
            DBObject o;
            try{
                o = (DBObject) _f.get(obj);
                if (o == null) return;
                // The nested object takes the owner's table and is marked as existing. Its store
                // then issues an UPDATE of the owner's row, keyed by the nested class's id fields,
                // rather than an INSERT. This runs after the owner's statement, so a new owner's
                // row already exists by then.
                o._table = obj.getTable();
            }catch(Exception e){
                _log.error("Error accessing field " + _f.getName() + " in " + obj.getClass().getName());
                return;
            }
            o._existInDB = true;
            o.store(con);
        }
    }
    
    /**
     * Maps one column to one field, optionally through setter and getter methods named in the
     * DBField annotation.
     */
    private static class DBFieldWrapper implements IDBFieldWrapper{

        private Field  _f;
        private String _dbFieldName;
        private Method _setter;
        private Method _getter;
        /**
         * writeOnly clears _read, so set skips the column. readOnly clears _write, which drops the
         * column from INSERT and UPDATE lists.
         */
        private boolean _read  = true;
        private boolean _write = true;
        
        /**
         * A setter must take exactly one parameter and a getter none. A missing or mismatched
         * method is logged and left null, so the field itself is used instead.
         */
        public DBFieldWrapper(Field f, DBObject obj){
            DBField info = f.getAnnotation(DBField.class);
            _f = f;
            _dbFieldName = info.name();
            _read = !info.writeOnly();
            _write = !info.readOnly();
            if (!info.set().isEmpty())
                _setter = findMethod(obj, info.set(), 1);
            if (!info.get().isEmpty())
                _getter = findMethod(obj, info.get(), 0);
            _f.setAccessible(true);
        }
        
        /**
         * Looks the method up by name through JarUtils on the runtime class and checks its
         * parameter count before making it accessible.
         */
        private Method findMethod(DBObject obj, String name, int paramCount){
            Method m = JarUtils.getMethod(obj.getClass(), name);
            if (m == null || m.getParameterTypes().length != paramCount){
                _log.error("Method " + name + " does not exists in " + obj.getClass().getName());
                return null;
            }
            m.setAccessible(true);
            return m;
        }

        @Override
        public boolean isWritable() {
            return _write;
        }

        @Override
        public String getFieldName() {
            return _dbFieldName;
        }

        @Override
        public boolean set(ResultSet rs, DBObject obj) {
            // writeOnly columns are skipped and count as success.
            if (!_read) return true;
            String value;
            try{
                value = rs.getString(_dbFieldName);
                // SQL NULL leaves the field's current value in place instead of clearing it.
                if (value == null)
                    return true;
                // The string is first converted for the field's type. With a setter it is
                // converted again for the setter's parameter type and passed to the setter,
                // statically or on obj. A non-null return is then written to the field, while a
                // void or null return leaves the field as the setter left it.
                Object val = TransformFactory.getTransformer(_f).transform(value, _f, obj);
                if (_setter != null){
                    val = TransformFactory.getTransformer(_setter.getParameterTypes()[0]).transform(value, _f, obj);
                    Object res = null;
                    if (Modifier.isStatic(_setter.getModifiers()))
                        res = _setter.invoke(null, val);
                    else
                        res = _setter.invoke(obj, val);
                    if (res != null)
                        _f.set(obj, res);
                }else{
                    _f.set(obj, val);
                }
                return true;
            }catch(Exception e){
                _log.error("Error setting field " + _f.getName() + " in " + obj.getClass().getName() + ":",e);
                return false;
            }
        }

        @Override
        public String get(DBObject obj) {
            // The getter takes precedence over direct field access. A read failure is logged and
            // gives null, so the column binds as null.
            Object val = null;
            try{
                if (_getter != null)
                    val = _getter.invoke(obj);
                else
                    val = _f.get(obj);
            }catch(Exception e){
                _log.error("Error getting field " + _f.getName() + " in " + obj.getClass().getName() + ":",e);
            }
            
            if (val != null){
                // A JObject is written as the text of its store() result. An Externalizable is
                // written through an ObjectOutputStream and Base64-encoded, with an IOException
                // giving null. Any other value uses toString.
                if (val instanceof JObject)
                    return ((JObject)val).store().toString();
                else if (val instanceof Externalizable){
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        ((Externalizable) val).writeExternal(oos);
                        oos.close();
                        return Base64.encodeBytes(bos.toByteArray());
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return null;
                    }
                }else
                    return val.toString();
            }
            return null;
        }

        @Override
        public boolean isField() {
            return true;
        }

        @Override
        public void store(DBObject obj, Connection con) {
            // Plain fields are written by the owner's own INSERT/UPDATE statement
        }
    }
    
    protected DBObject(){
        // Lazy writing comes from DBTable.lazyWrite. A class without DBTable starts non-lazy and
        // changes only through setLazyWrite.
        _isLazyWrite = getClass().isAnnotationPresent(DBTable.class) && getClass().getAnnotation(DBTable.class).lazyWrite();
    }

    /**
     * Calls buildWrappers first so the id list exists. Both methods are static synchronized, so
     * they share the DBObject class lock with the cache maps.
     */
    private static synchronized Collection<DBFieldWrapper> buildIdFields(DBObject obj){
        buildWrappers(obj);
        return _idFields.get(obj.getClass());
    }
    
    /**
     * Walks from the concrete class up to, but not including, DBObject. Example: Base declares a
     * and b, and Sub declares c and a LAST-order z. Sub's pass appends z and then puts c in front,
     * giving [c,z]. Base's pass puts a and b in front, giving [a,b,c,z]. Id fields are collected
     * subclass first, but every statement binds them in that same list order, so they stay
     * consistent.
     */
    private static synchronized Collection<IDBFieldWrapper> buildWrappers(DBObject obj){
        Collection<DBFieldWrapper> idFields = _idFields.get(obj.getClass());
        LinkedList<IDBFieldWrapper> result =_wrappers.get(obj.getClass());
        if (result == null){
            result = new LinkedList<DBObject.IDBFieldWrapper>();
            _wrappers.put(obj.getClass(), result);
            idFields = new ArrayList<DBObject.DBFieldWrapper>();
            _idFields.put(obj.getClass(), idFields);
            for (Class<?> cl = obj.getClass(); cl != DBObject.class; cl = cl.getSuperclass()){
                List<DBObject.IDBFieldWrapper> wc = new ArrayList<DBObject.IDBFieldWrapper>();
                for(Field f : cl.getDeclaredFields()){
                    // The annotation checks are exclusive: a field with DBField never becomes a
                    // nested wrapper, and DBIdField counts only on DBField fields.
                    if (f.isAnnotationPresent(DBField.class)){
                        DBFieldWrapper w = new DBFieldWrapper(f, obj);
                        if (f.getAnnotation(DBField.class).order() == DBObject.LOAD_ORDER_LAST)
                            result.addLast(w);
                        else
                            wc.add(w);
                        if (f.isAnnotationPresent(DBIdField.class))
                            idFields.add(w);
                    }else if (f.isAnnotationPresent(DBLocalObject.class)){
                        DBObject.LocalDBObjectWrapper w = new DBObject.LocalDBObjectWrapper(f, obj);
                        if (f.getAnnotation(DBLocalObject.class).order() == DBObject.LOAD_ORDER_LAST)
                            result.addLast(w);
                        else
                            wc.add(w);
                    }else if (f.isAnnotationPresent(DBLinkedObject.class)){
                        DBObject.LinkedDBObject w = new DBObject.LinkedDBObject(f, obj);
                        if (f.getAnnotation(DBLinkedObject.class).order() == DBObject.LOAD_ORDER_LAST)
                            result.addLast(w);
                        else
                            wc.add(w);
                    }
                }
                // Superclass fields end up in front of subclass fields, each in declaration order
                for(int i = wc.size()-1; i >=0; i--)
                    result.addFirst(wc.get(i));
            }
            return result;
        }else
            return result;
    }

    /**
     * Set by a successful load or store and cleared by a successful DELETE. It selects UPDATE over
     * INSERT and decides whether remove issues a DELETE.
     */
    private boolean _existInDB = false;
    private boolean _isLazyWrite = false;
    /**
     * Set only on local nested objects by their owner's store; when present it overrides the
     * DBTable name in getTable.
     */
    private String _table; 
    
    public String getTable() throws Exception{
        if (_table != null) return _table;
        if (getClass().isAnnotationPresent(DBTable.class))
            return getClass().getAnnotation(DBTable.class).name();
        else
            throw new Exception("No @DBTable defined for " + getClass().getName());
    }

    /**
     * Wrappers are applied in cached order, and the first failure returns false with earlier
     * fields already set and _existInDB unchanged. A class with no mapped fields cannot load.
     * onLoad runs after _existInDB is set, so a DBLoadException returns false with the object
     * still marked as existing.
     */
    public boolean load(ResultSet rs){
        Collection<IDBFieldWrapper> fields = buildWrappers(this);
        if (fields.isEmpty())
            return false;
        for(IDBFieldWrapper f : fields)
            if (!f.set(rs, this)){
                _log.error("Error while setting field " + f.getFieldName());
                return false;
            }
        _existInDB = true;
        try {
            onLoad();
            return true;
        } catch (DBLoadException e) {
            return false;
        }
    }
    
    public boolean store(Connection con){
        // Leaves the lazy queue first, so a later flush does not write this object again.
        _lazyWrite.remove(this);
        Collection<IDBFieldWrapper> fields = buildWrappers(this);
        if (fields.isEmpty()) return false;
        String sql = null;
        try{
            if (_existInDB){
                // Example with writable columns name and id, where id is the id field: UPDATE t
                // SET name=?,id=? WHERE id=?. The column values are bound in wrapper order, then
                // the id values, with a null id bound through setNull.
                String where = "";
                Collection<DBFieldWrapper> idFields = buildIdFields(this);
                for (DBFieldWrapper w : idFields)
                    where += (where.isEmpty() ? "" : " AND ") + w.getFieldName() + "=?";
                String values = "";
                for (IDBFieldWrapper w : fields)
                    if (w.isWritable() && w.isField())
                        values += (values.isEmpty() ? "" : ",") + w.getFieldName() + "=?";
                sql = "UPDATE "+getTable()+" SET " + values + " WHERE " + where;
                PreparedStatement stm = con.prepareStatement(sql);
                try{
                    int index = 1;
                    for(IDBFieldWrapper w : fields)
                        if (w.isWritable() && w.isField())
                            stm.setString(index++, w.get(this));
                    for (DBFieldWrapper w : idFields){
                        String val = w.get(this);
                        if (val != null)
                            stm.setString(index++, val);
                        else
                            stm.setNull(index++, 0);
                    }
                    // When no row is affected, the method returns false without storing nested
                    // objects or calling onStore, and _existInDB stays false for a failed INSERT.
                    if (stm.executeUpdate() == 0)
                        return false;
                }finally{
                    stm.close();
                }
            }else{
                // Example: INSERT INTO t (name,id) VALUES (?,?). Only writable column wrappers
                // contribute, in cached order.
                String values = "";
                String fieldList = "";
                for (IDBFieldWrapper w : fields)
                    if (w.isWritable() && w.isField()){
                        values += (values.isEmpty() ? "" : ",") + "?";
                        fieldList += (fieldList.isEmpty() ? "" : ",") + w.getFieldName();
                    }
                sql = "INSERT INTO "+getTable()+" ("+fieldList+") VALUES ("+values+")";
                PreparedStatement stm = con.prepareStatement(sql);
                try{
                    int index = 1;
                    for(IDBFieldWrapper w : fields)
                        if (w.isWritable() && w.isField())
                            stm.setString(index++, w.get(this));
                    if (stm.executeUpdate() == 0)
                        return false;
                }finally{
                    stm.close();
                }
            }
            // Nested objects are written after the owner's row. onStore receives true for an
            // INSERT because _existInDB is switched on only afterwards.
            for (IDBFieldWrapper w : fields)
                if (!w.isField())
                    w.store(this, con);
            onStore(!_existInDB);
            _existInDB = true;
            return true;
        }catch(Exception e){
            _log.error("Error while storing " + getClass().getName() + " ( " + sql + "):",e);
            return false;
        }
    }
    
    /**
     * Per-instance flag, initialised from DBTable and changeable by subclasses at any time.
     */
    protected boolean isLazyWrite(){
        return _isLazyWrite;
    }
    
    protected void setLazyWrite(boolean value){
        _isLazyWrite = value;
    }
    
    /**
     * A lazy object is only queued, so true here means queued, not written. Otherwise a
     * base-factory connection is opened for this one store and closed afterwards.
     */
    public boolean store(){
        if (isLazyWrite()){
            _lazyWrite.add(this);
            return true;
        }
        try{
            Connection con = DatabaseFactory.getBaseFactory().getConnection();
            try{
                return store(con);
            }finally{
                con.close();
            }
        }catch(SQLException e){
            _log.error("Error storing " + getClass().getName() + ":", e);
            return false;
        }
    }
    
    public boolean remove(){
        // An object never written to the database needs no DELETE; it leaves the write queue and
        // only the onRemove hook runs.
        if (!_existInDB){
            _lazyWrite.remove(this);
            onRemove();
            return true;
        }
        // Lazy objects move from the write queue to the remove queue, so flush deletes them
        // instead of writing them.
        if (isLazyWrite()){
            _lazyWrite.remove(this);
            _lazyRemove.add(this);
            return true;
        }
        try{
            Connection con = DatabaseFactory.getBaseFactory().getConnection();
            try{
                return remove(con);
            }finally{
                con.close();
            }
        }catch(SQLException e){
            _log.error("Error removing " + getClass().getName() + ":", e);
            return false;
        }
    }
    
    /**
     * Clears the object from both queues, because this call is the actual removal that flush or
     * remove() would otherwise repeat.
     */
    public boolean remove(Connection con){
        _lazyWrite.remove(this);
        _lazyRemove.remove(this);
        if (!_existInDB){
            onRemove();
            return true;
        }
        // With no id fields there is no WHERE clause to build, so the object is not removed.
        Collection<DBFieldWrapper> fields = buildIdFields(this);
        if (fields.isEmpty())
            return false;
        if (fields.isEmpty()){
            onRemove();
            return true;
        }
        Savepoint sp = null;
        boolean autoCommit = false;
        // For DBTable(safe) classes, autocommit is switched off if it was on and a savepoint is
        // set. If this fails, a warning is logged and the DELETE runs without a savepoint.
        if (getClass().isAnnotationPresent(DBTable.class) && getClass().getAnnotation(DBTable.class).safe())
            try{
                if (con.getAutoCommit()){
                    con.setAutoCommit(false);
                    autoCommit = true;
                }
                sp = con.setSavepoint();
            }catch(SQLException e){
                autoCommit = false;
                sp = null;
                _log.warn("Unable start transaction for " + getClass().getName() + ":", e);
            }
        try{
            String sql = "DELETE FROM "+getTable();
            String where = "";
            for(DBFieldWrapper w : fields)
                where += (where.isEmpty() ? "" : " AND ") + w.getFieldName() + "=?";
            PreparedStatement stm = con.prepareStatement(sql + " WHERE " + where);
            try{
                // Id values bind in the same collection order used to build the WHERE clause.
                Iterator<DBFieldWrapper> i = fields.iterator();
                for (int index = 0; index < fields.size(); index++)
                    stm.setString(index+1, i.next().get(this));
                // After the row is deleted, linked objects are removed on the same connection.
                // Local objects need no call because their columns lay in the deleted row. Zero
                // affected rows returns false and the object stays marked as existing.
                if (stm.executeUpdate() > 0){
                    for(IDBFieldWrapper w :  buildWrappers(this))
                        if (w instanceof LinkedDBObject)
                            if (!((LinkedDBObject)w).remove(this, con))
                                throw new Exception("Error while remove nested object");
                    onRemove();
                    _existInDB = false;
                    return true;
                }else
                    return false;
            }catch(Exception e){
                // The savepoint is rolled back before the finally block commits
                if (sp!=null)
                    con.rollback(sp);
                throw e;
            }finally{
                // Commits and releases the savepoint, and restores autocommit only when this call
                // was the one that turned it off.
                stm.close();
                if (sp!=null){
                    con.commit();
                    con.releaseSavepoint(sp);
                    sp = null;
                }
                if (autoCommit)
                    con.setAutoCommit(true);
            }
        }catch(Exception e){
            // Any failure is logged and ends in false; the rollback here runs only if the
            // savepoint was not already released by the finally block.
            _log.error("Error while removing "  + getClass().getName() + ":", e);
            if (sp != null)
                try{
                    con.rollback(sp);
                    con.releaseSavepoint(sp);
                    sp = null;
                }catch(SQLException sqle){
                    sqle.printStackTrace();
                }
        }
        return false;
    }
    
    public boolean isExistsInDB(){
        return _existInDB;
    }

    /**
     * Hooks are empty by default. onLoad runs after fields are set, onStore after the row and
     * nested objects are written, and onRemove after deletion or for objects never stored.
     */
    protected void onLoad() throws DBLoadException {};
    
    protected void onRemove(){};
    
    protected void onStore(boolean isNew){};
    
    /**
     * Uses the given connection, or opens one and closes it only in that case. Each set is locked
     * on its own monitor, the lock synchronizedSet uses, while a snapshot array is processed and
     * the set is then cleared. Writes run before removals. One object's failure is logged and the
     * others still run, and objects whose store returned false are cleared from the queue too.
     */
    public static void flush(Connection con){
        if (_lazyWrite.isEmpty() && _lazyRemove.isEmpty())
            return;
        Connection localcon = con;
        try{
            if (localcon == null)
                localcon = DatabaseFactory.getBaseFactory().getConnection();
            synchronized(_lazyWrite){
                for (DBObject o : _lazyWrite.toArray(new DBObject[_lazyWrite.size()]))
                    try{
                        // store(con) removes the object from _lazyWrite itself. The monitor is
                        // reentrant for this thread, and iterating the snapshot array keeps the
                        // loop independent of that removal.
                        o.store(localcon);
                    }catch(Exception e){
                        _log.error("Error while store " + o.getClass(), e);
                    }
                _lazyWrite.clear();
            }
            synchronized(_lazyRemove){
                for (DBObject o : _lazyRemove.toArray(new DBObject[_lazyRemove.size()]))
                    try{
                        o.remove(localcon);
                    }catch(Exception e){
                        _log.error("Error while remove " + o.getClass(), e);
                    }
                _lazyRemove.clear();
            }
        }catch(SQLException e){
            _log.error("Error while flush", e);
        }finally{
            if (con==null && localcon!=null) 
                DatabaseFactory.close(localcon);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static <E extends DBObject> E load(Class <? extends E> instanceClass, StatsSet keys){
        String sql = "";
        try{
            E result = (E)instanceClass.newInstance();
            sql = "SELECT * FROM "+result.getTable();
            String where = "";
            for(Map.Entry<String, Object> key : keys.getSet().entrySet())
                where += (where.isEmpty() ? "" : " AND ") + key.getKey() + "=?";
            Connection con = DatabaseFactory.getBaseFactory().getConnection();
            try{
                if (!where.isEmpty())
                    sql += " WHERE " + where;
                PreparedStatement stm = con.prepareStatement(sql);
                try{
                    int index = 1;
                    for(Map.Entry<String, Object> key : keys.getSet().entrySet())
                        stm.setString(index++, keys.getString(key.getKey()));
                    ResultSet rs = stm.executeQuery();
                    try{
                        if (rs.next())
                            if (result.load(rs))
                                return result;
                    }finally{
                        rs.close();
                    }
                }finally{
                    stm.close();
                }
            }finally{
                con.close();
            }
        }catch(Exception e){
            _log.error("Error loading " + instanceClass.getName() + ":\n" + sql, e);
        }
        return null;
    }
}
