package com.zalnoren.felix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs a test class inside an embedded Felix that holds the built bundles of target/felix/bundle
 * (all but the Gogo shell). The test class is loaded anew by a class loader that takes the
 * project's classes, and the packages the Core Services Bundle imports, from that bundle, so the
 * test calls the bundle as another bundle would.
 */
public class InFelix extends BlockJUnit4ClassRunner {

	private static Framework framework;
	private static Loader loader;

	public InFelix(Class<?> test) throws Exception {
		super(load(test));
	}

	private static synchronized Class<?> load(Class<?> test) throws Exception {
		if (framework == null) {
			start(true);
			Runtime.getRuntime().addShutdownHook(new Thread(InFelix::stop));
		}
		return loader.loadClass(test.getName());
	}

	/** @return the system bundle's context */
	public static BundleContext context() {
		return framework.getBundleContext();
	}

	/** @return the Core Services Bundle */
	public static Bundle core() {
		for (Bundle b : context().getBundles()) {
			if ("com.zalnoren.util.core".equals(b.getSymbolicName())) {
				return b;
			}
		}
		throw new IllegalStateException("no core bundle");
	}

	/**
	 * Installs and starts an empty bundle, a stand-in for another bundle using the library.
	 */
	public static Bundle probe(String name) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().putValue("Manifest-Version", "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-SymbolicName", name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new JarOutputStream(bytes, mf).close();
		Bundle b = context().installBundle(name, new ByteArrayInputStream(bytes.toByteArray()));
		b.start();
		return b;
	}

	/**
	 * Stops the framework and starts it again on the same storage. Test classes loaded after this
	 * see the new bundle's classes; the calling test must reach them through {@link #core()}.
	 */
	public static synchronized void restart() throws Exception {
		stop();
		start(false);
	}

	private static void stop() {
		try {
			framework.stop();
			framework.waitForStop(20000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void start(boolean clean) throws Exception {
		File dir = new File(System.getProperty("felix.dir", "target/felix"));
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(dir, "test-cache").getPath());
		if (clean) {
			config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		}
		// Felix Log keeps the entries of every level, so that the tests can read them back.
		config.put("org.apache.felix.log.storeDebug", "true");
		config.put("org.osgi.service.log.admin.loglevel", "DEBUG");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.init();
		if (clean) {
			for (File f : new File(dir, "bundle").listFiles()) {
				if (!f.getName().contains("gogo")) {
					context().installBundle(f.toURI().toString());
				}
			}
		}
		framework.start();
		for (Bundle b : context().getBundles()) {
			if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				b.start();
			}
		}
		loader = new Loader(core(), new File(InFelix.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
	}

	/**
	 * Defines the test classes itself and takes every other class from the core bundle, falling
	 * back to the class path for the JDK, JUnit, this harness and what the bundle cannot see.
	 */
	private static final class Loader extends ClassLoader {
		private final Bundle core;
		private final File classes;

		Loader(Bundle core, File classes) {
			super(InFelix.class.getClassLoader());
			this.core = core;
			this.classes = classes;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				File f = new File(classes, name.replace('.', '/') + ".class");
				if (c == null && f.isFile() && !name.startsWith("com.zalnoren.felix.")) {
					try {
						byte[] b = Files.readAllBytes(f.toPath());
						c = defineClass(name, b, 0, b.length);
					} catch (java.io.IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				if (c == null && !name.startsWith("java.") && !name.startsWith("org.junit.")) {
					try {
						c = core.loadClass(name);
					} catch (ClassNotFoundException e) {
						// not visible to the bundle
					}
				}
				return c != null ? c : getParent().loadClass(name);
			}
		}
	}
}
