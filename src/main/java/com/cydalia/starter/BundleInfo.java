package com.cydalia.starter;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The symbolic name and version that a bundle jar's manifest declares.
 */
public class BundleInfo {

	private final String symbolicName;
	private final String version;

	private BundleInfo(String symbolicName, String version) {
		this.symbolicName = symbolicName;
		this.version = version;
	}

	/**
	 * @return the bundle info of the jar, or null when it has no manifest, no Bundle-SymbolicName
	 * or can't be read
	 */
	public static BundleInfo fromFile(File jar) {
		// Try-with-resources closes the jar on every return path, including the early null
		// returns.
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			if(manifest == null) {
				return null;
			}
			Attributes attributes = manifest.getMainAttributes();
			String name = attributes.getValue("Bundle-SymbolicName");
			if(name == null) {
				return null;
			}
			// drop directives such as ";singleton:=true", as Bundle.getSymbolicName() does
			return new BundleInfo(name.split(";")[0].trim(), attributes.getValue("Bundle-Version"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	@Override
	public String toString() {
		// A missing Bundle-Version prints as 0.0.0, the OSGi default.
		return symbolicName + " " + (version != null ? version : "0.0.0");
	}
}
