/*
 * Registers a small AnnotatedCommands subclass from a probe bundle and drives it, as a console
 * would, through the PluggableCommands service found by its group property. Output is captured in
 * a byte buffer and compared as text. Demo's commands cover name and alias lookup, bundle lists
 * given by id range, filter or pattern, options with defaults, maps and framework types converted
 * from text, an optional argument and a failing command. A second test checks error messages and
 * the effect of hiding exceptions, and a third checks the BundleUtils naming helpers.
 */
package com.zalnoren.util.pcommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.felix.InFelix;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogReaderService;

@RunWith(InFelix.class)
public class AnnotatedCommandsTest {

	/**
	 * Commands are exposed under the group "demo" with this help text once register is called.
	 */
	public static class Demo extends AnnotatedCommands {
		public Demo(BundleContext bc) {
			super(bc, "demo", "Demo commands");
		}

		@Command(description = "Lists bundles", aliases = { "lsb" })
		public void listBundles(PrintStream out, @Argument(description = "bundles") Bundle[] bundles) {
			for (Bundle b : bundles) {
				out.println(BundleUtils.toString(b));
			}
		}

		@Command(description = "Greets")
		public void greet(@Argument String name, @Option(name = "times", def = { "1" }) int times,
				@Option(name = "loud", def = { "false" }) boolean loud) {
			for (int i = 0; i < times; i++) {
				println("%s", loud ? name.toUpperCase() : name);
			}
		}

		@Command
		public void show(@Argument Map<String, ?> map, @Option(name = "f") Filter f,
				@Option(name = "r") ServiceReference<?> r, @Option(name = "b") Bundle b, LogReaderService reader) {
			println("a=%s b=%s c=%s", map.get("a"), map.get("b"), Arrays.toString((long[]) map.get("c")));
			println("filter=%s ref=%s bundle=%s reader=%s", f, r.getProperty("objectClass") != null, b.getBundleId(), reader != null);
		}

		@Command
		public void copy(@Argument String from, @Argument(required = false) String to,
				@Option(name = "f", def = { "false" }) boolean force, @Option(name = "m", def = { "n" }) char mode) {
			println("%s %s %s %s", from, to, force, mode);
		}

		@Command
		public void fail() {
			throw new IllegalStateException("boom");
		}
	}

	/**
	 * Shared by all tests: user() creates the probe once and reuses its context.
	 */
	private static BundleContext user;

	private PluggableCommands service() throws Exception {
		// Takes the first service reference registered with group=demo.
		ServiceReference<PluggableCommands> ref = user.getServiceReferences(PluggableCommands.class, "(group=demo)").iterator().next();
		return user.getService(ref);
	}

	private String run(String command, String... args) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The PrintStream flushes on each println, so the buffer holds all output when the call
		// returns.
		service().executeCommand(command, args, new PrintStream(bytes, true));
		return bytes.toString();
	}

	private static BundleContext user() throws Exception {
		if (user == null) {
			user = InFelix.probe("user").getBundleContext();
		}
		return user;
	}

	@Test
	public void runsAGroupAsTheConsoleWould() throws Exception {
		Demo demo = new Demo(user());
		demo.register();
		try {
			// The method name listBundles is also reachable as list-bundles, and "0-1" expands to
			// bundles 0 and 1.
			assertEquals("#0 org.apache.felix.framework\n#1 com.zalnoren.util.core\n", run("list-bundles", "0-1"));
			assertEquals(run("list-bundles", "0-1"), run("lsb", "0", "1"));
			assertEquals("#1 com.zalnoren.util.core\n", run("listBundles", "(Bundle-SymbolicName=com.zalnoren.util.core)"));
			// The pattern with "*" is matched against symbolic names.
			assertTrue(run("lsb", "com.zalnoren.*").startsWith("#1 com.zalnoren.util.core"));
			assertEquals("Ann\nAnn\n", run("greet", "Ann", "-times", "2"));
			assertEquals("ANN\n", run("greet", "Ann", "-loud"));
			// Map text: a stays plain, "int:" types b, and "long[...]" builds a long array; "-r"
			// resolves a reference from the service's simple class name, and "-b" resolves a
			// bundle from its id.
			assertEquals("a=1 b=2 c=[1, 2]\nfilter=(x=1) ref=true bundle=1 reader=true\n",
					run("show", "{a=1, b=int:2, c=long[1,2]}", "-f", "(x=1)", "-r", "LogReaderService", "-b", "1"));
			assertEquals("x null false n\n", run("copy", "x"));
			PluggableCommands service = service();
			assertEquals("demo: Demo commands", service.getGroupName() + ": " + service.getGroupHelpMessage());
			// Demo declares five @Command methods.
			assertEquals(5, service.getCommandsInfo().length);
		} finally {
			demo.close();
		}
	}

	@Test
	public void reportsMistakes() throws Exception {
		Demo demo = new Demo(user());
		demo.register();
		try {
			assertEquals("Command not found: nope\n", run("nope"));
			assertEquals("The argument #1 <String> of command 'greet' is required, but is not set\n", run("greet"));
			// The unknown option is reported once and the command still runs with the default of
			// one repetition.
			assertEquals("WARN: ignored invalid option(s): [zzz]\nAnn\n", run("greet", "Ann", "-zzz", "1"));
			String failed = run("fail");
			assertTrue(failed.startsWith("Command execution failed: boom\njava.lang.IllegalStateException: boom"));

			// The property only takes effect after the core bundle restarts, so the stack trace
			// disappears from the output afterwards.
			System.setProperty("mbs.commands.hide.exceptions", "true");
			InFelix.core().stop();
			InFelix.core().start();
			assertEquals("Command execution failed: boom\n", run("fail"));
		} finally {
			// Cleared so the hidden-exception setting does not leak into other tests.
			System.clearProperty("mbs.commands.hide.exceptions");
			demo.close();
		}
	}

	@Test
	public void bundleNames() {
		Bundle core = InFelix.core();
		assertEquals("Core Services", BundleUtils.getBundleName(core));
		assertEquals("com.zalnoren.util.core, 1.0.0", BundleUtils.getSymbolicBundleName(core));
		// Jar names lose their directory, with either slash, and their extension, whatever its
		// case.
		assertEquals("foo", BundleUtils.getBundleJarName("file:/opt/b/foo.jar"));
		assertEquals("bar", BundleUtils.getBundleJarName("C:\\x\\bar.ZIP"));
		assertEquals("plain", BundleUtils.getBundleJarName("/plain.jar"));
		assertTrue(BundleUtils.matches("abc", "a*c"));
		assertTrue(BundleUtils.matches("abc", "*"));
		assertFalse(BundleUtils.matches("abd", "a*c"));
	}
}
