/*
 * Reads the property map built for the installed core bundle: the Bundle object itself, its id, an
 * empty signer, its Version and its symbolic name.
 */
package com.zalnoren.util.osgievents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalnoren.felix.InFelix;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

@RunWith(InFelix.class)
public class OSGiBundlePropertiesHelperTest {

	@Test
	public void propertiesOfAnInstalledBundle() {
		Bundle core = InFelix.core();
		Map<String, Object> props = OSGiBundlePropertiesHelper.getBundleProperties(core);
		assertSame(core, props.get("bundle"));
		assertEquals(core.getBundleId(), props.get("bundle.id"));
		assertEquals("", props.get("bundle.signer"));
		assertEquals(new Version("1.0.0"), props.get("bundle.version"));
		assertEquals("com.zalnoren.util.core", props.get("bundle.symbolicName"));
	}
}
