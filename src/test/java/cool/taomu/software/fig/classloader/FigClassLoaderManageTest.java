/*
 * Tests FigClassLoaderManage through register, getBean, get and getClassLoader, and JUnit gives
 * each test method a fresh manager through the instance field. The tests cover beans defined from
 * bytecode, from classes and from on-demand name lookup. They check how @Autowired fields are
 * filled, including a reference cycle, and how missing classes are reported.
 */
package cool.taomu.software.fig.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cool.taomu.software.fig.classloader.FigClassLoaderManage.Autowired;

import org.junit.Test;

public class FigClassLoaderManageTest {

	static class FromBytes {
	}

	static class Redefined {
	}

	static class Named {
	}

	static class OnDemand {
	}

	static class Part {
	}

	static class Wired {
		@Autowired(Part.class)
		Object byValue;

		@Autowired(name = "wiredPart")
		Object byName;

		@Autowired
		Part byType;

		@Autowired
		Runnable byInterface;

		Part notWired;
	}

	static class Cyclic {
		@Autowired
		Cyclic self;

		@Autowired
		Back back;
	}

	static class Back {
		@Autowired
		Cyclic cyclic;
	}

	static class Broken {
		@Autowired(name = "no.such.Bean")
		Object missing;
	}

	private final FigClassLoaderManage manage = new FigClassLoaderManage();

	private static byte[] bytes(Class<?> clazz) throws Exception {
		// Reads the compiled class file from the test classpath, so a nested class such as
		// FromBytes maps to the resource path
		// /cool/taomu/software/fig/classloader/FigClassLoaderManageTest$FromBytes.class.
		return FigClassLoaderManageTest.class.getResourceAsStream("/" + clazz.getName().replace('.', '/') + ".class").readAllBytes();
	}

	/**
	 * A class defined from bytes keeps the binary name of the original but is a distinct Class
	 * object whose loader is a FigClassLoader.
	 */
	private static void assertDefinedFromBytes(Class<?> expected, Object bean) {
		assertEquals(expected.getName(), bean.getClass().getName());
		assertNotSame(expected, bean.getClass());
		assertTrue(bean.getClass().getClassLoader() instanceof FigClassLoader);
	}

	@Test
	public void definesClassesFromBytecode() throws Exception {
		manage.register("bytesBean", bytes(FromBytes.class));
		assertDefinedFromBytes(FromBytes.class, manage.getBean("bytesBean"));

		// Registering with a class and its bytes makes the bean reachable under that class's full
		// name.
		manage.register(Redefined.class, bytes(Redefined.class));
		assertDefinedFromBytes(Redefined.class, manage.getBean(Redefined.class.getName()));
	}

	@Test
	public void givesNewBeansByName() {
		manage.register("namedBean", Named.class);
		Object first = manage.getBean("namedBean");
		assertSame(Named.class, first.getClass());
		// Each getBean call builds a new instance, so two lookups of the same name return
		// different objects.
		assertNotSame(first, manage.getBean("namedBean"));
	}

	@Test
	public void registersUnknownClassesOnDemand() {
		String name = OnDemand.class.getName();
		assertSame(OnDemand.class, manage.getBean(name).getClass());
		// An unregistered name that resolves on the classpath is loaded and then stays in the
		// registry.
		assertNotNull(manage.get(name));
	}

	@Test
	public void fillsAutowiredFields() {
		manage.register("wiredPart", Part.class);
		Wired wired = (Wired) manage.getBean(Wired.class);
		assertSame(Part.class, wired.byValue.getClass());
		assertSame(Part.class, wired.byName.getClass());
		assertNotNull(wired.byType);
		// An @Autowired interface field with nothing registered stays null instead of failing, and
		// a field without the annotation is never set.
		assertNull(wired.byInterface);
		assertNull(wired.notWired);

		Cyclic cyclic = (Cyclic) manage.getBean(Cyclic.class);
		// Within one getBean call the cycle resolves to the object under construction, while a
		// later call still builds a new one.
		assertSame(cyclic, cyclic.self);
		assertSame(cyclic, cyclic.back.cyclic);
		assertNotSame(cyclic, manage.getBean(Cyclic.class));
	}

	@Test
	public void looksUpLoaders() {
		assertNull(manage.get("absentLoader"));
		assertNotNull(manage.getClassLoader("absentLoader"));
		// getClassLoader hands back a loader for an unknown name without adding an entry to the
		// registry.
		assertNull(manage.get("absentLoader"));

		assertNull(manage.register("replacedLoader", Part.class));
		FigClassLoader first = manage.get("replacedLoader");
		// register returns the entry it replaces, or null on the first registration.
		assertSame(first, manage.register("replacedLoader", Part.class));
	}

	@Test
	public void missingClassesThrowClassNotFoundException() {
		assertThrows(ClassNotFoundException.class, () -> manage.getBean("no.such.Name"));
		// An unresolvable @Autowired name is reported with the same exception as an unknown bean
		// name.
		assertThrows(ClassNotFoundException.class, () -> manage.getBean(Broken.class));
	}
}
