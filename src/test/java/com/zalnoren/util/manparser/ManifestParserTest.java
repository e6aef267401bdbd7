/*
 * Parses manifest headers with ManifestParser and checks the clauses, the typed parameters and the
 * requirement and capability entries derived for a namespace. Those entries are compared with
 * ManifestClause.match. Further cases check the filters generated for native code and execution
 * environment headers, and which inputs throw InvalidManifestException.
 */
package com.zalnoren.util.manparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.felix.InFelix;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

@RunWith(InFelix.class)
public class ManifestParserTest {

	/**
	 * Three capabilities, in an order the tests index into: Linux native, JavaSE with versions 1.5
	 * and 1.8, and MacOSX native.
	 */
	private static final String CAPS = "osgi.native; osgi.native.osname=Linux; osgi.native.processor=x86_64;"
			+ " osgi.native.osversion:Version=3.10, osgi.ee; osgi.ee=JavaSE; version:List<Version>=\"1.5,1.8\","
			+ " osgi.native; osgi.native.osname=MacOSX; osgi.native.processor=x86_64";

	/**
	 * Returns the first entry the header yields in the given namespace.
	 */
	private static ManifestEntry entry(String header, String value, String namespace) throws Exception {
		return ManifestParser.parse(header, value).getEntries(namespace).get(0);
	}

	@Test
	public void headersBecomeRequirementsThatMatchCapabilities() throws Exception {
		List<ManifestEntry> caps = ManifestParser.parse("Provide-Capability", CAPS).getEntries(null);
		// Only the first clause is used: Linux on x86_64 with an osversion range of [3.0,4.0), and
		// the capability's 3.10 lies inside it.
		ManifestEntry natives = entry("Bundle-NativeCode", "lib/linux.so; osname=Linux; processor=x86_64;"
				+ " osversion=\"[3.0,4.0)\", lib/a.dll; lib/b.dll; osname=Win32; processor=x86", "osgi.native");
		assertEquals("osgi.native", caps.get(0).getNamespace());
		assertTrue(ManifestClause.match(natives, caps.get(0)));
		// The third capability has osname MacOSX, so the Linux requirement fails.
		assertFalse(ManifestClause.match(natives, caps.get(2)));

		ManifestEntry ee = entry("Bundle-RequiredExecutionEnvironment", "J2SE-1.5", "osgi.ee");
		// J2SE-1.5 matches the JavaSE capability because 1.5 is in its version list; J2SE-1.4 is
		// not in that list.
		assertTrue(ManifestClause.match(ee, caps.get(1)));
		assertFalse(ManifestClause.match(entry("Bundle-RequiredExecutionEnvironment", "J2SE-1.4", "osgi.ee"), caps.get(1)));

		List<ManifestEntry> imports = ManifestParser.parse("Import-Package",
				"org.foo;version=1.2, org.bar;version=\"[1.0,2.0)\"").getEntries("osgi.wiring.package");
		// One clause with two paths yields two entries, org.foo and org.bar, each with version
		// 1.3.
		List<ManifestEntry> exports = ManifestParser.parse("Export-Package", "org.foo;org.bar;version=1.3")
				.getEntries("osgi.wiring.package");
		// Version 1.2 alone acts as a lower bound and accepts 1.3. With the extra flags true and
		// false the same pair fails, while org.bar's [1.0,2.0) still matches. The last pair fails
		// on differing package names.
		assertTrue(ManifestClause.match(imports.get(0), exports.get(0)));
		assertFalse(ManifestClause.match(imports.get(0), exports.get(0), true, false));
		assertTrue(ManifestClause.match(imports.get(1), exports.get(1), true, false));
		assertFalse(ManifestClause.match(imports.get(0), exports.get(1)));

		try {
			ManifestParser.parse("Import-Package", "org.ok, org.foo;version=\"1.0");
			fail("parsed an open quote");
		} catch (InvalidManifestException e) {
			// The exception carries just the clause with the open quote, not the whole header
			// value.
			assertEquals("org.foo;version=\"1.0", e.getLine());
		}
	}

	@Test
	public void quotedAndTypedParametersAndSeveralPaths() throws Exception {
		// Paths a and b share the parameters that follow them, and each becomes its own clause.
		ManifestHeader h = ManifestParser.parse("Require-Capability",
				"a;b; x=\"1,2;3=4\"; d:=\"q\\\"\"; l:Long=5; v:Version=1.2; ls:List<Long>=\"1, 2\"; s:List=\"a,b\"; f:Double=1.5");
		assertEquals(2, h.getClauses().size());
		ManifestClause b = h.getClause("b");
		// Quoting keeps commas, semicolons and equals signs inside a value, and a
		// backslash-escaped quote becomes a plain quote.
		assertEquals("1,2;3=4", b.getAttribute("x"));
		assertEquals("q\"", b.getDirective("d"));
		// Typed parameters are converted: Long, Version, List<Long>, an untyped List of strings,
		// and Double.
		assertEquals(5L, b.getAttribute("l"));
		assertEquals(new Version(1, 2, 0), b.getAttribute("v"));
		assertEquals(List.of(1L, 2L), b.getAttribute("ls"));
		assertEquals(List.of("a", "b"), b.getAttribute("s"));
		assertEquals(1.5, b.getAttribute("f"));
		// Each rejected value: a non-numeric Long, an unknown Map type, an empty path, a path
		// after a parameter, an empty clause, and an empty parameter name.
		for (String bad : new String[] { "a;n:Long=x", "a;t:Map=1", ";x=1", "a;x=1;b", "a,,b", "a;=1" }) {
			try {
				ManifestParser.parse("Require-Capability", bad);
				fail("parsed " + bad);
			} catch (InvalidManifestException expected) {
			}
		}
		// Bundle-Description is free text: it is not split, and toString returns the input
		// unchanged.
		ManifestHeader text = ManifestParser.parse("Bundle-Description", "Tools, for a; b=c");
		assertEquals(1, text.getClauses().size());
		assertEquals("Tools, for a; b=c", text.toString());
	}

	@Test
	public void nativeAndEeFilters() throws Exception {
		ManifestHeader natives = ManifestParser.parse("Bundle-NativeCode",
				"lib/a.so; osname=Linux; osname=\"Windows 10\"; language=en, lib/b.so; selection-filter=\"(x=1)\", *");
		assertTrue(((NativeClause) natives.getClauses().get(2)).isOptionalClause());
		ManifestEntry e = natives.getEntries("osgi.native").get(0);
		// Within the first clause the repeated osname is ORed and then ANDed with language; the
		// second clause contributes only its selection-filter; the clauses are ORed together.
		assertEquals("(|(&(|(osgi.native.osname~=Linux)(osgi.native.osname~=Windows 10))(osgi.native.language~=en))(x=1))",
				e.getDirectives().get("filter"));
		assertEquals("optional", e.getDirectives().get("resolution"));
		// A path without attributes produces no filter directive.
		assertNull(ManifestParser.parse("Bundle-NativeCode", "lib/c.so").getEntries("osgi.native").get(0)
				.getDirectives().get("filter"));

		// The versions are stripped from both name parts and a single version term of 1.0 is
		// added.
		assertEquals("(&(osgi.ee=CDC/Foundation)(version=1.0))",
				entry("Bundle-RequiredExecutionEnvironment", "CDC-1.0/Foundation-1.0", "osgi.ee").getDirectives().get("filter"));
		// Two environments are ORed together; OSGi/Minimum-x gets no version term and keeps its
		// name as written.
		assertEquals("(|(&(osgi.ee=JavaSE)(version=1.5))(osgi.ee=OSGi/Minimum-x))",
				entry("Bundle-RequiredExecutionEnvironment", "J2SE-1.5, OSGi/Minimum-x", "osgi.ee").getDirectives().get("filter"));
	}
}
