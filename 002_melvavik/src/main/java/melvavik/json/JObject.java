/*
 * Reflective JSON binding for plain objects, and also the base type of the JSON values, since
 * store returns a JSONObject or JSONArray typed as JObject. Fields marked with JSONField are found
 * once per class by buildFieldList and kept in the static _fields cache; getFieldList merges those
 * cached lists along the superclass chain. load walks the fields and fills each one by a single
 * route: a named setter, a JSONCollection of elements built by recursive load, Base64 bytes, a
 * PropertyTransformer, Java serialization in Base64, or a nested JSONable object. onLoad runs at
 * the end. store does the reverse, recursing into collections, maps and JSONable values.
 */
package melvavik.json;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;
import melvavik.annotations.JSONable;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.crypt.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the JSON values, with loading and storing of objects whose fields are annotated
 * with JSONField and JSONCollection.
 * <p/>
 * The get and set attributes of JSONField name methods that are used in place of the field
 * in the storing and loading processes.
 * </br>
 * for ex:
 * Person class with Skills example:
 * </br>
 * common use without methods:
 *
 * <code><pre>
 *   @JSONField
 *   protected Collection<String> _skills = new ArrayList<>();
 * </pre></code>
 *
 *
 * with get method
 * Where Skills is class inherited from string wrapper
 * </br>
 * <code><pre>
 *   @JSONField(get = "getSkills")
 *   protected Collection<Skills> _skills = new ArrayList<>();
 * </pre></code>
 *
 *
 * </br>
 * In these cases the store method is looking for a method "getSkills()" without arguments
 *
 * with new set method:
 * Where Skills is class inherited from string wrapper
 * </br>
 *
 * <code><pre>
 *   @JSONField(get = "getSkills", set="updateSkills")
 *   protected Collection<Skills> _skills = new ArrayList<>();
 * </pre></code>
 *
 * </br>
 * In these cases the load method is looking for a method "updateSkills" taking a float, long, int or String.
 * A non-void result of it is set to the field.
 * <p/>
 * A get or set of METHOD_NONE leaves the field out of storing or loading.
 */
public abstract class JObject {

    /**
     * Sentinel for the get or set attribute that leaves a field out of store or load. An empty
     * attribute means the field itself is read or written.
     */
    public static final String METHOD_NONE = "**NONE**";
    /**
     * Per-class cache of the fields that class itself declares with JSONField. It is filled lazily
     * and never cleared.
     */
    private static Map<Class<?>, Collection<Field>> _fields = new HashMap<>();

    /**
     * Walks from the object's class up to Object, caching each class not yet seen. The continue
     * still runs the finally block, so c advances past classes already cached. Only fields
     * declared directly on each class are checked for the annotation.
     */
    private static void buildFieldList(final Object obj) {
        Collection<Field> jFields;
        Class<?> c = obj.getClass();

        while (c != Object.class) {
            try {
                if (_fields.containsKey(c)) {
                    continue;
                }
                jFields = new ArrayList<>();
                _fields.put(c, jFields);

                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(JSONField.class)) {
                        jFields.add(f);
                    }
                }
            } finally {
                c = c.getSuperclass();
            }
        }
    }

    /**
     * Collects the cached lists from the subclass upward, so subclass fields come before inherited
     * ones. A class that has not been through buildFieldList adds nothing, which is why load and
     * store both call that first.
     */
    private static Collection<Field> getFieldList(Class<?> c) {
        ArrayList<Field> result = new ArrayList<>();
        while (c != Object.class) {
            if (_fields.containsKey(c)) {
                result.addAll(_fields.get(c));
            }
            c = c.getSuperclass();
        }
        return result;
    }

    public static boolean load(final Object obj, final String data) {
        return load(obj, new JSONObject(data));
    }

    /**
     * Searches declared methods, private ones included, on the class and then on each superclass.
     * Returns the first exact parameter match, or null when there is none.
     */
    private static Method getMethod(final Object o, final String name, Class<?>... type) {
        Class<?> c = o.getClass();
        while (c != Object.class) {
            try {
                return c.getDeclaredMethod(name, type);
            } catch (NoSuchMethodException e) {
                // not declared here, look in the superclass
            } finally {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Setter parameter types are tried in this order and the first type with a matching method
     * wins, so a float overload is chosen over int or String ones.
     */
    private final static Class<?>[] TYPES = { float.class, long.class, int.class, String.class };
    public static boolean load(final Object obj, final JSONObject json) {
        if (obj == null) {
            return false;

        }
        buildFieldList(obj);
        for (Field f : getFieldList(obj.getClass())) {
            try {
                JSONField def = f.getAnnotation(JSONField.class);


                if (def.set().equals(METHOD_NONE)) {
                    continue;
                }
                // The JSON key is the annotation name, or else the field name with one leading
                // underscore removed, so _skills reads the key skills. Keys absent from the JSON
                // leave the field untouched.
                String name = def.name().isEmpty() ? f.getName().replaceFirst("^_", "") : def.name();
                if (!json.has(name)) {
                    continue;
                }
                f.setAccessible(true);
                Class<?> paramType = String.class;
                if (!def.set().isEmpty()) {
                    try {
                        Method m = null;
                        try {
                            for (Class<?> c : TYPES) {
                                m = getMethod(obj, def.set(), c);
                                if (m != null) {
                                    paramType = c;
                                    break;
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            m = getMethod(obj, def.set(), paramType);
                        }

                        // The JSON value is read in the type of the chosen parameter, with a float
                        // taken from a double. Any exception here, including a setter that cannot
                        // be found, is printed and loading continues with the next field.
                        m.setAccessible(true);
                        Object r = null;
                        if(paramType==int.class){
                            r = m.invoke(obj, json.getInt(name));
                        }else if(paramType==long.class){
                            r = m.invoke(obj, json.getLong(name));
                        }else if(paramType==float.class){
                            r = m.invoke(obj, (float)json.getDouble(name));
                        }else{
                            r = m.invoke(obj, json.get(name).toString());
                        }


                        // A setter with a return value has that value written back into the field;
                        // void setters must update the object themselves.
                        if (!m.getReturnType().toString().equals("void")) {
                            f.set(obj, r);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Object o = f.get(obj);
                    // Collections are filled only when the field already holds an instance, and
                    // loaded elements are added to whatever it already contains.
                    if (o != null && f.isAnnotationPresent(JSONCollection.class)) {
                        Class<?> c = f.getAnnotation(JSONCollection.class).elementClass();
                        JSONArray a = json.getJSONArray(name);
                        String mapKey = f.getAnnotation(JSONCollection.class).mapKeyField();
                        Field keyField = null;
                        String jsonMapingKey = "";

                        // For maps, mapKeyField names a field declared on the element class
                        // itself. Its JSON name, derived like any other field's, is what
                        // identifies an existing entry. If that field lacks JSONField, the name
                        // stays empty and existing entries are never reused.
                        if (!mapKey.isEmpty()) {
                            keyField = c.getDeclaredField(mapKey);
                            keyField.setAccessible(true);
                            if (keyField.isAnnotationPresent(JSONField.class)) {
                                jsonMapingKey = keyField.getAnnotation(JSONField.class).name();
                                if (jsonMapingKey.isEmpty()) {
                                    jsonMapingKey = mapKey.replaceFirst("^_", "");
                                }
                            }
                        }

                        for (int i = 0; i < a.length(); i++) {
                            Object e = a.get(i);
                            Object ce = null;
                            if (e instanceof JSONObject) {
                                JSONObject jobj = (JSONObject) e;
                                // With tryLoadExists, an element whose key matches an existing
                                // JObject entry is loaded into that entry in place, and no new
                                // element is created.
                                if (o instanceof Map && f.getAnnotation(JSONCollection.class).tryLoadExists()) {
                                    if (!jsonMapingKey.isEmpty() && jobj.has(jsonMapingKey)) {
                                        Object jKey = jobj.get(jsonMapingKey);
                                        ce = ((Map) o).get(jKey);
                                        if (ce != null && ce instanceof JObject) {
                                            ((JObject) ce).load(jobj);
                                            continue;
                                        }
                                    }
                                }
                                try {
                                    // Elements are created with a constructor taking the owner
                                    // object when one exists, and otherwise with the no-argument
                                    // constructor.
                                    ce = c.getConstructor(obj.getClass()).newInstance(obj);
                                } catch (Exception cce) {
                                    ce = c.newInstance();
                                }

                                // Only elements whose recursive load succeeds are kept. Map
                                // entries are keyed by the key field's value read after loading,
                                // and elements with a null key are dropped.
                                if (load(ce, (JSONObject) e)) {
                                    if (o instanceof Collection) {
                                        ((Collection) o).add(ce);
                                    } else if (o instanceof Map) {
                                        keyField.setAccessible(true);
                                        final Object key = keyField.get(ce);
                                        if (key != null) {
                                            ((Map) o).put(key, ce);
                                        }
                                    }
                                }
                            } else {
                                // A non-object element ends the loop, so the rest of the array is
                                // ignored.
                                break;
                            }

                        }

                    } else {
                        PropertyTransformer<?> t = TransformFactory.getTransformer(f);

                        // byte[] is checked before the transformer, and the transformer before
                        // Java serialization. A nested JSONable object is loaded in place only
                        // when the field already holds an instance.
                        if (f.getType() == byte[].class) {
                            f.set(obj, Base64.decode(json.get(name).toString()));
                        } else if (t != null) {
                            f.set(obj, t.transform(json.get(name).toString(), f, obj));
                        } else if (Serializable.class.isAssignableFrom(f.getType())) {
                            ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(json.getString(name)));
                            ObjectInputStream ois = new ObjectInputStream(bis);
                            f.set(obj, ois.readObject());
                            ois.close();
                            bis.close();
                            bis = null;
                        } else if (o != null && o.getClass().isAnnotationPresent(JSONable.class)) {
                            load(o, json.getJSONObject(name));
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure stops the whole load at once: the remaining fields stay as
                // they were, onLoad is skipped and false is returned.
                e.printStackTrace();
                return false;
            }
        }
        if (obj instanceof JObject) {
            ((JObject) obj).onLoad();
        }
        return true;
    }

    public static JObject store(final Object obj) {
        if (obj == null) {
            return null;
        }
        // Iterables and maps become a JSONArray of their stored elements. Map keys are not
        // written, and null elements are skipped.
        if ((obj instanceof Iterable) || (obj instanceof Map)) {
            final JSONArray result = new JSONArray();
            Iterator i = (obj instanceof Map) ? ((Map) obj).values().iterator() : ((Iterable) obj).iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o != null) {
                    result.put(store(o));
                }
            }
            return result;
        }

        buildFieldList(obj);
        JSONObject json = new JSONObject();

        for (Field f : getFieldList(obj.getClass())) {
            try {
                JSONField def = f.getAnnotation(JSONField.class);

                if (def.get().equals(METHOD_NONE)) {
                    continue;
                }

                String name = def.name().isEmpty() ? f.getName().replaceFirst("^_", "") : def.name();
                boolean access = f.isAccessible();
                f.setAccessible(true);
                try {
                    Object o = f.get(obj);
                    if (!def.get().isEmpty()) {
                        // A getter must take no arguments. Its result is put as it is, without
                        // recursive storing, and a null result leaves the key out. A missing
                        // getter aborts the whole store, which then returns null.
                        Method m = getMethod(obj, def.get());
                        if (m == null) {
                            throw new Exception("Method " + def.get() + " not found");
                        }
                        m.setAccessible(true);
                        Object result = m.invoke(obj);
                        if (result != null) {
                            json.put(name, result);
                        }
                    } else {
                        // Without a getter, null fields are left out. Collections, maps and
                        // JSONable objects recurse, byte[] becomes Base64, and types known to
                        // TransformFactory are put directly. Other Serializable values are
                        // Java-serialized into Base64, and anything else is omitted.
                        if (o != null)
                            if ((o instanceof Iterable) || (o instanceof Map) || o.getClass().isAnnotationPresent(JSONable.class)) {
                                json.put(name, store(o));
                            } else if (f.getType() == byte[].class) {
                                json.put(name, Base64.encodeBytes((byte[]) o));
                            } else if (TransformFactory.getTransformer(f.getType()) != null) {
                                json.put(name, o);
                            } else if (o instanceof Serializable) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                ObjectOutputStream oos = new ObjectOutputStream(bos);
                                oos.writeObject(o);
                                oos.close();
                                json.put(name, Base64.encodeBytes(bos.toByteArray()));
                                bos.close();
                                bos = null;
                            }
                    }
                } finally {
                    f.setAccessible(access);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return json;
    }

    /**
     * Hook that the static load calls on a JObject after all its fields have been filled; it does
     * nothing by default.
     */
    protected void onLoad() {

    }

    protected void onStore() {
    }

    public boolean load(JSONObject json) {
        return load(this, json);
    }

    public boolean load(String jString) {
        // A string that fails to parse is printed and reported as false instead of being thrown.
        try {
            final JSONObject jObject = new JSONObject(jString);
            return load(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a JSONArray when this object is itself an Iterable or Map, otherwise a JSONObject,
     * or null when storing any field fails.
     */
    public JObject store() {
        return store(this);
    }

	public abstract int length();

	public abstract Object get(int index);

	public abstract JObject put(int index, Object value) ;

	public abstract JObject put(String key,Object value);

	@Override
	public abstract String toString();
}
