/*
 * Runs the built starter bundle in an embedded Felix framework and checks how it installs, starts
 * and updates jars, by the start level and state of each installed bundle and by the files left
 * under libs/. Each test gets a fresh libs/ tree and framework from setUp, writes manifest-only
 * jars with writeBundle, then calls start. Assertions find bundles by symbolic name through
 * bundle(), and tearDown stops the framework after every test.
 */
package com.cydalia.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * Starts the built starter bundle in an embedded Felix framework; the working directory of the
 * tests holds the libs/ folders.
 */
public class StarterIT {

	private Framework framework;

	@BeforeEach
	public void setUp() throws Exception {
		// Removes the previous test's jars so that every test starts from an empty libs/bundles
		// and libs/core.
		deleteAll(Path.of("libs"));
		new File("libs/bundles").mkdirs();
		new File("libs/core").mkdirs();
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "felix-cache");
		// The cache is wiped only on the first init of each new framework, so a start, stop and
		// start on one framework keeps the bundles that the first start installed.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Level 6 is the highest level these tests expect, which the initializer bundle reaches.
		config.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "6");
		framework = new FrameworkFactory().newFramework(config);
	}

	@AfterEach
	public void tearDown() throws Exception {
		stop();
	}

	private void start() throws Exception {
		framework.init();
		// The starter is installed and started while the framework is only initialized, so it can
		// act as the framework climbs to level 6.
		framework.getBundleContext().installBundle(new File(System.getProperty("starter.jar")).toURI().toString()).start();
		// Fails the test after 30 seconds instead of letting a stuck start block the build.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> framework.start());
	}

	private void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@Test
	public void startsBundlesAtTheirLevels() throws Exception {
		writeBundle("libs/bundles/a.jar", "a", "1.0");
		writeBundle("libs/bundles/javax.transaction-api.jar", "javax.transaction", "1.3");
		writeBundle("libs/core/c.jar", "c", "1.0");
		writeBundle("libs/core/com.cydalia.initializer.jar", "com.cydalia.initializer", "1.0");
		start();
		assertActiveAt("a", 2);
		assertActiveAt("c", 3);
		assertActiveAt("com.cydalia.initializer", 6);
		assertNotEquals(Bundle.ACTIVE, bundle("javax.transaction").getState());
	}

	@Test
	public void updateReplacesInstalledBundle() throws Exception {
		writeBundle("libs/bundles/x-1.0.jar", "x", "1.0");
		start();
		stop();
		new File("libs/update/system").mkdirs();
		// Prints 100000 lines to each of stdout and stderr before writing update.mark, so the mark
		// appears only if the script runs to its end.
		Files.writeString(Path.of("libs/update/system/update.sh"), "seq 100000; seq 100000 >&2; echo ran > update.mark\n");
		// The ";singleton:=true" directive must be stripped from the name for this jar to match
		// the installed "x".
		writeBundle("libs/update/bundles/x-2.0.jar", "x;singleton:=true", "2.0");
		// Having no Bundle-SymbolicName, this jar is expected to stay in libs/update/bundles.
		writeBundle("libs/update/bundles/nameless.jar", null, "1.0");
		Files.deleteIfExists(Path.of("update.mark"));
		start();
		assertTrue(new File("update.mark").exists());
		assertFalse(new File("libs/update/system/update.sh").exists());
		assertEquals("2.0.0", bundle("x").getVersion().toString());
		assertActiveAt("x", 2);
		assertTrue(new File("libs/bundles/x-2.0.jar").exists());
		assertFalse(new File("libs/bundles/x-1.0.jar").exists());
		// The replaced 1.0 jar is expected to be moved to libs/backup, not deleted.
		assertTrue(new File("libs/backup/x-1.0.jar").exists());
		assertTrue(new File("libs/update/bundles/nameless.jar").exists());
	}

	@Test
	public void brokenJarAndNoInitializerDoNotHang() throws Exception {
		writeBundle("libs/bundles/a.jar", "a", "1.0");
		Files.writeString(Path.of("libs/bundles/broken.jar"), "not a jar");
		writeBundle("libs/core/c.jar", "c", "1.0");
		start();
		assertActiveAt("a", 2);
		assertActiveAt("c", 3);
	}

	private void assertActiveAt(String symbolicName, int startLevel) {
		Bundle b = bundle(symbolicName);
		assertEquals(Bundle.ACTIVE, b.getState(), symbolicName);
		assertEquals(startLevel, b.adapt(BundleStartLevel.class).getStartLevel(), symbolicName);
	}

	private Bundle bundle(String symbolicName) {
		for(Bundle b : framework.getBundleContext().getBundles()) {
			if(symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		// Throwing AssertionError makes an uninstalled bundle fail the test.
		throw new AssertionError("not installed: " + symbolicName);
	}

	private static void writeBundle(String path, String symbolicName, String version) throws IOException {
		new File(path).getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		if(symbolicName != null) {
			attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		}
		attributes.putValue(Constants.BUNDLE_VERSION, version);
		// Closing straight away gives a jar that holds only the manifest.
		new JarOutputStream(new FileOutputStream(path), manifest).close();
	}

	private static void deleteAll(Path dir) throws IOException {
		if(Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				// Reverse order deletes each file before its parent directory, so every directory
				// is already empty when it is deleted.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
