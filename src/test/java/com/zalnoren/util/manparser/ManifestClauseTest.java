/*
 * Checks ManifestClause.match in a plain JVM. A requirement filtered on a>=2 matches a capability
 * whose Long attribute a is 3 and rejects one where it is 1.
 */
package com.zalnoren.util.manparser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs in the plain JVM, where no framework loaded the class.
 */
public class ManifestClauseTest {

	@Test
	public void aFilterMatchesWithoutAFramework() throws Exception {
		ManifestEntry req = ManifestParser.parse("Require-Capability", "x; filter:=\"(a>=2)\"").getEntries(null).get(0);
		assertTrue(ManifestClause.match(req, ManifestParser.parse("Provide-Capability", "x; a:Long=3").getEntries(null).get(0)));
		assertFalse(ManifestClause.match(req, ManifestParser.parse("Provide-Capability", "x; a:Long=1").getEntries(null).get(0)));
	}
}
