/*
 * Acts as the OSGi activator that brings up the platform: on start it first applies any pending
 * update from ./libs/update/, then installs every jar in ./libs/bundles/ and ./libs/core/, and
 * finally starts them. Each install gets a start level: 2 for system bundles, 3 for core bundles
 * and 6 for the initializer jar. Bundle ids are collected while installing and started only after
 * all jars are installed, and the initializer bundle is started last. Every framework call goes
 * through the static context, which start sets and stop clears.
 */
package com.cydalia.starter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.startlevel.BundleStartLevel;

public class Activator implements BundleActivator {
	
	/**
	 * These paths are relative, so they resolve against the process working directory and not
	 * against the bundle's own location.
	 */
	public static final String STORAGE_BUNDLES = "./libs/bundles/";
	public static final String STORAGE_CORE = "./libs/core/";
	public static final String STORAGE_LIBS = "./libs/";
	public static final String STORAGE_UPDATE = "./libs/update/"; 
	public static final String STORAGE_BACKUP = "./libs/backup/"; 


	/**
	 * Static so that getContext and every install, start and uninstall helper share the context;
	 * it is null before start and after stop.
	 */
	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}
	
	/**
	 * Set by installBundle when an installed jar's name starts with com.cydalia.initializer; if
	 * several match, the last one installed wins.
	 */
	long initializerId = 0;

	/**
	 * Ids to start, gathered during the install loops so that every jar is installed before any of
	 * them is started.
	 */
	List<Long> bundleIds = new ArrayList<>();
	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {

		Activator.context = bundleContext;
		
		
		System.out.println("CHECK_UPDATE_FOLDER...");
        // The update runs first because it moves new jars into libs/bundles and libs/core, which
        // the scans below then install.
        checkUpdateFolder();
         
        
        
        // load bundles from bundles and core dir
		
		
		System.out.println("LOAD_SYSTEM_BUNDLES...");
		
		File file = new File(STORAGE_BUNDLES);
		List<File> files = getFiles(file, ".jar");
		
		for (File f : files) {
			//install
			long id = installBundle(STORAGE_BUNDLES, f.getName(), 2);
			// Jars named javax.transaction are installed but not started.
			if(!f.getName().startsWith("javax.transaction")) {
				//starting
				bundleIds.add(id);
			}
		}
		
		System.out.println("LOAD_CORE_BUNDLES...");
		file = new File(STORAGE_CORE);
		files = getFiles(file, ".jar");
		
		for (File f : files) {
			
			int startLevel = 3;
			
			// The initializer gets level 6, so the framework activates it after the core bundles
			// at level 3 and the system bundles at level 2.
			if(f.getName().startsWith("com.cydalia.initializer")) {
				startLevel = 6;
			}
			
			//install
			long id = installBundle(STORAGE_CORE, f.getName(), startLevel);
			//starting
			if(id != initializerId) {
				bundleIds.add(id);
			}
		}
		
		
		System.out.println("START_SYSTEM_AND_CORE_BUNDLES...");
		
		// start
		for (long id : bundleIds) {
			// start with options 0 records the bundle as persistently started; the framework
			// activates it once its start level is reached.
			startBundle(id, 0);
		}
		
		List<Bundle> bundles = getInstalledBundles();
		for (Bundle b : bundles) {
			System.out.println("bundle:" + b.getSymbolicName() + ", state:" + b.getState());
		}
		
		System.out.println("Start Initializer:" + initializerId);
		// If no initializer jar was installed, initializerId stays 0 and startBundle skips it.
		startBundle(initializerId, 0);
	}
	
	/**
	 * check if a bundle is installed
	 * @param bInfo
	 * @param installed
	 * @return if installed returns a reference to the Bundle otherwise null
	 */
	private Bundle getBundleInstalled(BundleInfo bInfo, List<Bundle> installed) {
		
		// Null input means there is nothing to compare, so the method reports the bundle as not
		// installed.
		if(installed == null || bInfo == null) {
			return null;
		}
		
		// Returns the first bundle whose symbolic name equals the one from BundleInfo; bundles
		// with no symbolic name never match.
		for(Bundle b : installed) {
			String symbolicName = b.getSymbolicName();
			String infoName = bInfo.getSymbolicName();
			if(symbolicName != null && symbolicName.equals(infoName)) {
				System.out.println("-->found BundleInstalled:" + b.getBundleId());
				return b;
			}
		}
		
		return null;
	}
	

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}
	
	public void uninstallBundle(long bundleId) {
		try {
			Bundle bundle = context.getBundle(bundleId);
			System.out.println("stop:" + bundleId + ", bundle:" + bundle.getSymbolicName());
			bundle.uninstall();
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the location as "file:" + path + name, so path must end with a separator. For
	 * example, path "./libs/core/" and name "app" give "file:./libs/core/app.jar".
	 */
	public long installBundle(String path, String name, int startlevel) {
		// Returns 0 when install fails; callers still add that id to their lists, and startBundle
		// skips id 0.
		long bundleId = 0;
		
		try {
			
			if(!name.endsWith(".jar")) {
				name = name + ".jar";
			}
			
			
			Bundle bundle = Activator.context.installBundle("file:" + path + name);
			// The start level is set right after install and before any start, so the framework
			// knows when to activate the bundle.
			bundle.adapt(BundleStartLevel.class).setStartLevel(startlevel);
			
			bundleId = bundle.getBundleId();
			
			// The name checked here already has ".jar" appended.
			if(name.startsWith("com.cydalia.initializer")) {
				initializerId = bundleId;
			}
			
			System.out.println("Bundle installed:" + name + ", id=" + bundleId + " startLevel=" + startlevel);
			
		} catch (BundleException e) {
			e.printStackTrace();
		}
		
		return bundleId;
	}
	
	
	public void startBundle(long bundleId, int options) {
		// id 0 is the system bundle, the framework that is still starting: never start it here
		if(bundleId == 0) {
			return;
		}
		try {
			Bundle bundle = Activator.context.getBundle(bundleId);
			bundle.start(options);			
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists only the direct children of basePath, without recursion, and keeps files whose name
	 * ends with endsWith; a null endsWith keeps all files. A path that is not a directory gives an
	 * empty list, and listFiles returns entries in no guaranteed order.
	 */
	public List<File> getFiles(File basePath, String endsWith) {
		List<File> files = new ArrayList<>();
		
		if(basePath.isDirectory()) {
			File[] children = basePath.listFiles();
			for(File f : children) {
				if(!f.isDirectory()) {
					if(endsWith != null) {
						if(f.getName().endsWith(endsWith)) {
							files.add(f);
						}
					} else {
						files.add(f);
					}
				}
			}
		}
		
		
		return files;
	}
	
	/**
	 * Same scan as getFiles but keeps only subdirectories; these are the update folders named
	 * system, bundles and core.
	 */
	public List<File> getDirectories(File basePath) {
		List<File> files = new ArrayList<>();
		
		if(basePath.isDirectory()) {
			File[] children = basePath.listFiles();
			for(File f : children) {
				if(f.isDirectory()) {
					files.add(f);
				}
			}
		}
		
		
		return files;
	}
	
	/**
	 * Copies the framework's bundle array into a list that callers take as a snapshot.
	 */
	private List<Bundle> getInstalledBundles() {
		Bundle[] bundles = context.getBundles();
		
		if(bundles == null) {
			return null;
		}
		
		
		List<Bundle> bList = new ArrayList<>();
		
		for(Bundle b : bundles) {
			bList.add(b);
		}
		
		return bList;
	}
	
	/**
	 * Runs the update script from libs/update/system/, then loads system bundles 
	 * from libs/update/bundles/ and core bundles from update/core 
	 * and updates installed bundles
	 */
	private void checkUpdateFolder() {
		// Handles the update in a fixed order: first the system script, then the bundles folder at
		// level 2, then the core folder at level 3. An absent or empty update folder means there
		// is nothing to do.
		File file = new File(STORAGE_UPDATE); 
		List<File> files = getDirectories(file);
		
		
		boolean isWindOS = false;
		
		// check if there are files for system, bundles and core
		if(files == null || files.isEmpty()) {
			return;
		}
		
		// check if there is an update script
		for(File d : files) {
			String name = d.getName();
			
			if("system".equals(name)) {
				
				String os = System.getProperty("os.name");
				// Any os.name beginning with "win" in one of the three casings chooses the .bat
				// script; all other systems run update.sh through sh.
				if(os.startsWith("win") || os.startsWith("WIN") || os.startsWith("Win")) {
					isWindOS = true;
				}
				
				List<File> sysfiles = null;
				if(isWindOS) {
					sysfiles = getFiles(d, ".bat");
				} else {
					sysfiles = getFiles(d, ".sh");
				}
				
				for(File f : sysfiles) {
					
					if(isWindOS) {
						if("update.bat".equals(f.getName())) {
							System.out.println("execute ubdate.bat");
							try {
								// waitFor blocks startup until the script ends; its output is discarded so a
								// full pipe can't stall it. The script is deleted after it runs so it executes once.
								Process p = new ProcessBuilder(f.getAbsolutePath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
								p.waitFor();
								
								f.delete();
								System.out.println("update.bat done.");
							}catch(Exception e) {
								e.printStackTrace();
							}
							// Only the first file named update.bat is run, and the loop stops
							// there.
							break;
						}
					} else {
						if("update.sh".equals(f.getName())) {
							System.out.println("execute update.sh...");
							try {
								Process p = new ProcessBuilder("sh", f.getAbsolutePath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
								p.waitFor();
								
								f.delete();
								System.out.println("update.sh done.");
								
							}catch(Exception e) {
								e.printStackTrace();
							}
							break;
						}
					}
					
				}
				// Only the first directory named system is processed.
				break;
			}
		}

		// update bundles
		for(File d : files) {
			
			String name = d.getName();
			if("bundles".equals(name)) {
				updateSystemBundles(d, 2);
				break;
			}
		}
		
		// update core bundles
		for(File d : files) {
			
			String name = d.getName();
			if("core".equals(name)) {
				updateSystemBundles(d, 3);
				break;
			}
		}
		
	}
	
	/**
	 * For each jar that BundleInfo accepts, this uninstalls any installed bundle with the same
	 * symbolic name and moves its jar to the backup folder. It then moves the new jar into
	 * ./libs/<dir name> and installs it at startLevel. The installed list is read once before the
	 * loop.
	 */
	private void updateSystemBundles(File dir, int startLevel) {
		
		List<Long> systemBundles = new ArrayList<>();
		
		System.out.println("check for System update, DIR:" + dir.getName());
		
		// get bundles to check if bundle is installed
		List<Bundle> installed = getInstalledBundles();
		
		List<File> files = getFiles(dir, ".jar");
		if(files == null || files.isEmpty()) {
			return;
		}
		
		System.out.println("Files to update:");
		
		for(File f : files) {
			System.out.println("file:"+ f);
			
			// When fromFile returns null, that jar is left in the update folder untouched.
			BundleInfo bInfo = BundleInfo.fromFile(f);
			
			System.out.println("bInfo:"+ bInfo);
			
			if(bInfo != null) {
				
				// check if bundle is already installed
				System.out.println("check if bundle is installed...");
				
				// matched by symbolic name only
				Bundle bInst = getBundleInstalled(bInfo, installed);
				System.out.println("name:"+ bInfo.getSymbolicName() + ", installed as:" + (bInst != null ? bInst.getBundleId() : "-"));
				
				// if installed we must uninstall the bundle
				if(bInst != null) {
					System.out.println("Uninstall bundle:"+ bInst.getBundleId() + ", (" + bInfo.getSymbolicName() +")");
					uninstallBundle(bInst.getBundleId());
					
					// and move the old bundle to backup
					File backupDir = new File(STORAGE_BACKUP);
					if(!backupDir.exists()) {
						boolean bMkDir = backupDir.mkdirs();
						if (bMkDir) {
							System.out.println("Backup folder created");
						} else {
						  System.out.println("Backup folder could not be created!");
						}
					}
					
					// substring(5) strips the five-character "file:" prefix that installBundle put
					// on the location. For example, "file:./libs/core/a.jar" becomes
					// "./libs/core/a.jar".
					File oldFile = new File(bInst.getLocation().substring(5));
					if(oldFile != null) {
						try {
							System.out.println("backup " + oldFile.getName());
							Files.move(oldFile.toPath(), backupDir.toPath().resolve(oldFile.getName()),
								 StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 
				} 
				
				try {
					// and move the new bundle to destination
					 File destDir = new File(STORAGE_LIBS + dir.getName());
					 if(destDir != null) {
						 Path newPath = Files.move(f.toPath(), destDir.toPath().resolve(f.getName()),
								 StandardCopyOption.REPLACE_EXISTING);
						 System.out.println("moved new bundle to: " + newPath); 
						 
						 System.out.println("install bundle:=" + destDir.toPath() + "/");
						 
						 // A "/" is appended because installBundle joins path and name directly.
						 long bId = installBundle(destDir.toPath().toString() + "/", f.getName(), startLevel);
						 System.out.println("installed bundleId:" + bId);
						 systemBundles.add(bId);
						 
					 }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		for(Long bId : systemBundles) {
			System.out.println("starting:" + bId);
		}
	}
	
	

}
