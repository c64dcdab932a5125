/*
 * Keeps a process-wide map from class name to a FigClassLoader holding that class, and builds
 * objects from it with field injection. register stores a fresh loader per name, replacing any
 * earlier one. getBean looks up or registers the class, loads it through its loader, instantiates
 * it and fills fields marked Autowired by recursive getBean calls. A per-thread map of instances
 * under construction lets a cycle of Autowired fields resolve to the partly built object instead
 * of recursing without end.
 */
package cool.taomu.software.fig.classloader;

import cool.taomu.software.fig.reflect.ReflectUtils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.eclipse.xtext.xbase.lib.Exceptions;

public class FigClassLoaderManage {

	/**
	 * Static, so every manager instance shares the same registrations; keyed by the name given to
	 * register, or by the class's getName() for the Class-only overloads.
	 */
	private static final ConcurrentSkipListMap<String, FigClassLoader> classes = new ConcurrentSkipListMap<>();

	/**
	 * The beans this thread is building, by class name, so a cycle of autowired fields gets them.
	 */
	private static final ThreadLocal<Map<String, Object>> creating = ThreadLocal.withInitial(HashMap::new);

	public FigClassLoader register(String name, byte[] bytes) {
		FigClassLoader result = null;
		FigClassLoader classLoader = new FigClassLoader();
		classLoader.register(name, bytes);

		// put replaces any loader already under this name and returns the replaced one, so the
		// result is null on a first registration.
		result = classes.put(name, classLoader);

		return result;
	}

	public FigClassLoader register(Class<?> clazz, byte[] bytes) {
		FigClassLoader result = null;
		FigClassLoader classLoader = new FigClassLoader();
		classLoader.register(clazz.getName(), bytes);
		result = classes.put(clazz.getName(), classLoader);

		return result;
	}

	public FigClassLoader register(String name, Class<?> clazz) {
		FigClassLoader result = null;
		FigClassLoader classLoader = new FigClassLoader();
		classLoader.register(name, clazz);
		result = classes.put(name, classLoader);

		return result;
	}

	public FigClassLoader getClassLoader(String name) {
		FigClassLoader classLoader = classes.get(name);
		if (classLoader == null) {
			// The fallback loader is new, empty and not stored, so a miss never returns null and
			// never adds an entry; get is the variant that reports a miss as null.
			return new FigClassLoader();
		} else {
			return classLoader;
		}
	}

	public FigClassLoader register(Class<?> clazz) {
		FigClassLoader result = null;
		FigClassLoader classLoader = new FigClassLoader();
		classLoader.register(clazz);
		result = classes.put(clazz.getName(), classLoader);

		return result;
	}

	public FigClassLoader get(String key) {
		boolean containsKey = classes.containsKey(key);
		if (containsKey) {
			return classes.get(key);
		} else {
			return null;
		}
	}

	public Object getBean(String className) {
	  try {
	    Object result = null;
	    {
	      boolean containsKey = classes.containsKey(className);
	      if (!containsKey) {
	        // An unregistered name is resolved through the thread's context class loader;
	        // getBean(Class) then registers it, so later calls take the registered path.
	        Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
	        return this.getBean(clazz);
	      }
	      FigClassLoader classLoader = this.getClassLoader(className);
	      try {
	        Class<?> loadedClass = classLoader.loadClass(className);
	        Object bean = this.getBean(loadedClass);
	        result = bean;
	      } catch (final Throwable t) {
	        // Only Exceptions trigger the fallback; Errors are rethrown through sneakyThrow, which
	        // lets any Throwable pass without a throws clause.
	        if (t instanceof Exception) {
	          // fall back to the class the loader was registered with
	          Class<?> loadedClass = classLoader.loadClass(classLoader.getZlass().getName());
	          Object bean = this.getBean(loadedClass);
	          result = bean;
	        } else {
	          throw Exceptions.sneakyThrow(t);
	        }
	      }
	    }
	    return result;
	  } catch (final Throwable e) {
	    throw Exceptions.sneakyThrow(e);
	  }
	}

	/**
	 * Builds a new instance on every call, but hands out the one being built when autowired fields
	 * lead back to its class. A class seen for the first time is registered first.
	 */
	public Object getBean(Class<?> key) {
	  Object building = creating.get().get(key.getName());
	  // Returns before the try, so the finally below doesn't remove the entry owned by the outer
	  // call that is still building this class.
	  if (building != null) {
	    return building;
	  }
	  try {
	    Object result = null;
	    {
	      boolean containsKey = classes.containsKey(key.getName());
	      if (!containsKey) {
	        this.register(key);
	      }
	      FigClassLoader classLoader = this.getClassLoader(key.getName());
	      final Class<?> clazz = classLoader.loadClass(key.getName());
	      Object instance = ReflectUtils.newInstance(clazz, null);
	      // Recorded before any field is injected: if A autowires B and B autowires A, B receives
	      // this same A, whose later fields may not be set yet.
	      creating.get().put(key.getName(), instance);
	      final Field[] fields = ReflectUtils.getReflectFields(clazz);
	      for (final Field field : fields) {
	        {
	          final Autowired autowired = field.<Autowired>getAnnotation(Autowired.class);
	          if ((autowired != null)) {
	            Class<?> value = autowired.value();
	            // void.class is the annotation's default and means no type was given; the name is
	            // tried next, then the field's declared type.
	            boolean isVoid = value.equals(void.class);
	            if (!isVoid) {
	              Object bean = this.getBean(value);
	              ReflectUtils.setReflectFields(clazz, field.getName(), instance, bean);
	            } else {
	              String name = autowired.name();
	              boolean isEmptyName = name.equals("");
	              if (!isEmptyName) {
	                Object bean = this.getBean(name);
	                ReflectUtils.setReflectFields(clazz, field.getName(), instance, bean);
	              } else {
	                boolean isInterface = field.getType().isInterface();
	                // An interface-typed field with neither value nor name set is left unset, as
	                // an interface can't be instantiated.
	                if (!isInterface) {
	                  Object bean = this.getBean(field.getType());
	                  ReflectUtils.setReflectFields(clazz, field.getName(), instance, bean);
	                }
	              }
	            }
	          }
	        }
	      }
	      result = instance;
	    }
	    return result;
	  } catch (final Throwable e) {
	    throw Exceptions.sneakyThrow(e);
	  } finally {
	    // Runs on success and failure, so a failed build leaves no stale entry for later calls on
	    // this thread to return.
	    creating.get().remove(key.getName());
	  }
	}

	/**
	 * Marks a field for injection by getBean(Class); value gives the class to build, name a class
	 * name resolved by getBean(String), and with neither set the field's declared type is used.
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public static @interface Autowired {
	  public Class<?> value() default void.class;
	  
	  public String name() default "";
	}
}
