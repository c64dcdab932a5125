package cool.taomu.software.fig.classloader;

/**
 * The class loader that one registry entry of FigClassLoaderManage holds, with the class it was
 * registered with.
 */
public class FigClassLoader extends ClassLoader {

	private Class<?> zlass;

	public FigClassLoader() {
		// Classes other than the registered one resolve through the loader that loaded
		// FigClassLoader.
		super(FigClassLoader.class.getClassLoader());
	}

	/**
	 * The name may be a bean name: the class's own name comes from the bytes.
	 */
	public void register(String name, byte[] bytes) {
		// A null name makes the class take its name from the bytes. A loader can define a given
		// class name only once, so giving this loader bytes for the same class twice throws
		// LinkageError.
		this.zlass = defineClass(null, bytes, 0, bytes.length);
	}

	public void register(String name, Class<?> clazz) {
		this.zlass = clazz;
	}

	public void register(Class<?> clazz) {
		this.zlass = clazz;
	}

	public Class<?> getZlass() {
		return zlass;
	}

	/**
	 * The registered class wins over a class of the same name in the parent.
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		if (zlass != null && zlass.getName().equals(name)) {
			return zlass;
		}
		return super.loadClass(name);
	}
}
