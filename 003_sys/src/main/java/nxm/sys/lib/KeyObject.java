package nxm.sys.lib;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.sys.inc.Keyable;

/**
 * Reflective access to the named keys of objects.
 */
public class KeyObject {

	/**
	 * Finds the constructors (only when key is null), methods and fields of a class whose names
	 * match key (case ignored, text from '(' on ignored; null = all). Public members include the
	 * inherited ones; non-public ones are the declared ones.
	 * @param types parameter types a method must have, or null for any
	 * @param publicOnly true to leave out non-public members
	 */
	public static Member[] findMembers(Class<?> c, String key, Class<?>[] types, boolean publicOnly) {
		// Text from '(' on is cut, so "toString()" matches the method toString.
		String k = (key == null) ? null : key.replaceFirst("\\(.*", "").trim();
		List<Member> all = new ArrayList<Member>();
		// Constructors are only taken for a null key, since their names are class names.
		if (k == null) all.addAll(Arrays.asList(c.getConstructors()));
		all.addAll(Arrays.asList(c.getMethods()));
		all.addAll(Arrays.asList(c.getFields()));
		if (!publicOnly) {
			if (k == null) all.addAll(Arrays.asList(c.getDeclaredConstructors()));
			all.addAll(Arrays.asList(c.getDeclaredMethods()));
			all.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		List<Member> list = new ArrayList<Member>();
		for (Member m : all) {
			// A public member declared in c is found by both getMethods and getDeclaredMethods;
			// contains keeps one copy.
			if (list.contains(m) || (k != null && !m.getName().equalsIgnoreCase(k))) continue;
			// The types filter applies only to methods; fields and constructors pass it.
			if (types != null && m instanceof Method && !Arrays.equals(types, ((Method) m).getParameterTypes())) continue;
			list.add(m);
		}
		return list.toArray(new Member[0]);
	}

	/**
	 * @return the value of a named key of an object or Class: a Keyable key, a field, or a
	 * no-argument get method (names compared ignoring case), else def
	 */
	public static Object getKey(Object obj, String key, Object def, Object context) {
		if (obj == null) return def;
		if (obj instanceof Keyable) {
			Object v = ((Keyable) obj).getKey(key);
			// A null from the Keyable falls through to the field and getter lookup.
			if (v != null) return v;
		}
		Class<?> c = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
		// For a Class there is no instance, so only static fields and getters qualify.
		Object target = (obj instanceof Class) ? null : obj;
		try {
			for (Field f : c.getFields()) {
				if (f.getName().equalsIgnoreCase(key) && (target != null || Modifier.isStatic(f.getModifiers()))) return f.get(target);
			}
			for (Method m : c.getMethods()) {
				if (m.getName().equalsIgnoreCase("get" + key) && m.getParameterTypes().length == 0
						&& (target != null || Modifier.isStatic(m.getModifiers()))) return m.invoke(target);
			}
		} catch (Exception e) {
			// Reflection failures, including an exception thrown by the getter, become a
			// MidasException.
			throw new MidasException("Cannot get key " + key + " of " + c.getName() + ": " + e);
		}
		return def;
	}
}
