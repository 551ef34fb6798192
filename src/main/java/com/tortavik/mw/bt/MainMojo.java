/*
 * A Maven goal that runs during process-resources and stamps build details into properties files.
 * execute reads the git branch, start time and build key from system properties into fields.
 * addIntegrationData then uses collectFiles to gather every file under the build output directory
 * and rewrites each one whose name contains "app.properties". Files without an app.name value are
 * logged and left unchanged.
 */
package com.tortavik.mw.bt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.PropertyUtils;

@Mojo(name = "integration", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class MainMojo extends AbstractMojo{

	private File basedir;
	private File sourcedir;
	private List<Resource> resources;
	@Parameter(defaultValue = "${project.build.outputDirectory}")
	private File outPutPath;
	
	private String appGitBranch;
	private String appBuildStartTime;
	private String appBuildKey;
	
	
	@Override
	public void execute() throws MojoExecutionException {
		
		appGitBranch = System.getProperty("build.git.branch", "");
		// When build.starttime is unset, the current time is used as a 17-digit string running
		// from year down to milliseconds.
		appBuildStartTime = System.getProperty("build.starttime", DateFormatUtils.format(new Date(), "yyyyMMddHHmmssSSS"));
		appBuildKey = System.getProperty("build.key", "");
		
		try {
			addIntegrationData(outPutPath);
		} catch (IOException e) {
			throw new MojoExecutionException("",e);
		}
		
	}
	
	private void addIntegrationData(File outPutPath) throws IOException, MojoExecutionException {

		// A missing output directory ends the goal quietly instead of failing the build.
		if (outPutPath == null || !outPutPath.exists()) {
			return;
		}
		List<File> children = new ArrayList<File>();
		collectFiles(children,outPutPath);
		
		for (File file : children) {
			// This is a substring match, so names like "test-app.properties" are rewritten too.
			if (file.getName().contains("app.properties")) {
				getLog().info("set integration info ");
				getLog().info("gitBranch: " + appGitBranch);
				getLog().info("buildStartTime: " + appBuildStartTime);
				getLog().info("appBuildKey: " + appBuildKey);

				Properties p = PropertyUtils.loadProperties(file);
				String appName = p.getProperty("app.name");
				if (StringUtils.isEmpty(appName)) {
					getLog().info("app.properties must contain app.name's value");
					continue;
				}

				p.put("app.build.starttime", appBuildStartTime);
				p.put("app.build.gitbranch", appGitBranch);
				p.put("app.build.key", appBuildKey);

				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				// The whole file is rebuilt from the loaded properties, so its original comments
				// and key order are lost and a new header comment is written.
				p.store(bo, "after maven integration bt");
				FileUtils.fileWrite(file, bo.toString());
			}
		}
	}
	
	/**
	 * Walks the tree depth-first, adding only plain files to the shared list and descending into
	 * everything else.
	 */
	private void collectFiles(List<File> files,File path) throws IOException{
		if(path.isFile()){
			files.add(path);
		}else{
			File[] childPaths = path.listFiles();
			for (File childPath : childPaths) {
				collectFiles(files,childPath);
			}
		}
	}
	
	
}
