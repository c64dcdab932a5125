/*
 * Builds objects and sets fields by reflection, reaching non-public members through setAccessible;
 * lookups find only members declared on the given class itself, not inherited ones.
 */
package cool.taomu.software.fig.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

public class ReflectUtils {

	/**
	 * Null args means the no-argument constructor; non-public constructors are used too.
	 */
	public static Object newInstance(Class<?> clazz, Object[] args) throws ReflectiveOperationException {
		Object[] arguments = (args == null) ? new Object[0] : args;
		// The parameter types are the arguments' runtime classes, so only a constructor whose
		// declared types match them exactly is found; a null element throws here, and an Integer
		// argument does not match an int parameter.
		Class<?>[] types = Arrays.stream(arguments).map(Object::getClass).toArray(Class<?>[]::new);
		Constructor<?> constructor = clazz.getDeclaredConstructor(types);
		constructor.setAccessible(true);
		return constructor.newInstance(arguments);
	}

	public static Field[] getReflectFields(Class<?> clazz) {
		return clazz.getDeclaredFields();
	}

	public static void setReflectFields(Class<?> clazz, String fieldName, Object instance, Object value)
			throws ReflectiveOperationException {
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(instance, value);
	}
}
