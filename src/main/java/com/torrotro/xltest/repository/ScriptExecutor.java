/*
 * Runs Jython scripts through javax.script, given either as text or loaded from the class path,
 * within a restricted access control context. The constructor merges a fixed set of permissions
 * Jython needs with caller-supplied ones into a single protection domain. Every evaluation goes
 * through eval, which runs the engine under that context. Scripted configuration items find their
 * script through a property or, when it is empty, through a path derived from their type. Script
 * failures are rethrown as ScriptExecutionException.
 */
package com.torrotro.xltest.repository;

import com.google.common.io.CharStreams;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.python.core.codecs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecutor {
	private static final Logger LOG = LoggerFactory.getLogger(ScriptExecutor.class);

	public static final String ENGINE = "python";
	public static final String SCRIPT_EXTENSION = ".py";
	public static final String SCRIPT_LOCATION_PROPERTY = "scriptLocation";

	/**
	 * The engine is created when the instance is built, before the constructor body runs; every
	 * evaluation runs within the access control context built there.
	 */
	private ScriptEngine scriptEngine = initScriptEngine();
	/**
	 * Holds only the single protection domain built in the constructor.
	 */
	private AccessControlContext accessControlContext;

	/**
	 * Permissions may be null, which leaves only the minimal set.
	 */
	public ScriptExecutor(final PermissionCollection permissions) {
		this.accessControlContext = initAccessControlContext(permissions);
	}

	/**
	 * The message includes the full script text. The ScriptException itself is dropped, and its
	 * cause becomes the new cause.
	 */
	public void evalScript(final String script, final ScriptContext scriptContext) throws ScriptExecutionException {
		try {
			eval(script, scriptContext);
		}
		catch (ScriptException e) {
			throw new ScriptExecutionException("Unable to evaluate script <<<" + script + ">>>", e.getCause());
		}
	}

	/**
	 * When a security manager is installed, doPrivileged with this context limits the evaluation
	 * to permissions held by both the caller and the script domain. Only ScriptException can leave
	 * run as a checked exception, so the cast of the wrapped exception holds.
	 */
	private Object eval(final String script, final ScriptContext scriptContext) throws ScriptException {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws ScriptException {
					return scriptEngine.eval(script, scriptContext);
				}
			}, accessControlContext);
		}
		catch (PrivilegedActionException e) {
			throw (ScriptException) e.getException();
		}
	}

	/**
	 * Initialize and configure the jython ScriptEngine.
	 */
	private ScriptEngine initScriptEngine() {
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName(ENGINE);
		// setDefaultEncoding is static, so UTF-8 becomes the Jython default for the whole JVM, not
		// only for this engine.
		codecs.setDefaultEncoding(StandardCharsets.UTF_8.name());
		return engine;
	}

	/**
	 * Initialize the AccessControlContext using the minimal permissions needed for Jython script
	 * execution along with the provided permissions.
	 */
	private AccessControlContext initAccessControlContext(final PermissionCollection permissions) {
		// Dummy CodeSource without location or certificates.
		ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
				extendsMinimalPermissionsWith(permissions));
		return new AccessControlContext(new ProtectionDomain[] { domain });
	}

	/**
	 * The base set allows reading user.dir, creating class loaders, getting protection domains,
	 * and reading the Jython jar plus os.name and os.arch. Each element of the given collection is
	 * added on top of that.
	 */
	private Permissions extendsMinimalPermissionsWith(PermissionCollection permissions) {
		Permissions minimalPermissions = new Permissions();
		minimalPermissions.add(new PropertyPermission("user.dir", "read"));
		minimalPermissions.add(new RuntimePermission("createClassLoader"));
		minimalPermissions.add(new RuntimePermission("getProtectionDomain"));
		addJythonLibrariesReadPermission(minimalPermissions);

		if (permissions != null) {
			Enumeration<Permission> permissionEnumeration = permissions.elements();
			while (permissionEnumeration.hasMoreElements()) {
				minimalPermissions.add(permissionEnumeration.nextElement());
			}
		}
		return minimalPermissions;
	}

	private void addJythonLibrariesReadPermission(Permissions minimalPermissions) {
		addReadPermissionOnJar("jython-standalone", minimalPermissions);
		minimalPermissions.add(new PropertyPermission("os.name", "read"));
		minimalPermissions.add(new PropertyPermission("os.arch", "read"));
	}

	private void addReadPermissionOnJar(String jarName, Permissions minimalPermissions) {
		String classPath = System.getProperty("java.class.path");
		String classPathSeparator = System.getProperty("path.separator");

		// The pattern matches any class path entry that contains the jar name, bounded by the path
		// separator. For a path of /lib/a.jar:/lib/jython-standalone.jar with separator ':', it
		// finds only /lib/jython-standalone.jar.
		Pattern pattern = Pattern.compile("([^" + classPathSeparator + "]*" + jarName + "[^" + classPathSeparator + "]*)");
		Matcher matcher = pattern.matcher(classPath);

		// Every matching entry gets its own read permission, so several copies of the jar on the
		// path are all covered.
		while (matcher.find()){
			String group = matcher.group();
			minimalPermissions.add(new FilePermission(group, "read"));
			LOG.debug("Minimal permission added on: {}", group);
		}
	}

	/**
	 * Runs the python script of a CI, resolved by its script location property.
	 */
	public void evalScriptedCi(final ConfigurationItem ci,final ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
		evalScriptedCi( ci, SCRIPT_LOCATION_PROPERTY, scriptContext );
	}

	/**
	 * Runs the python script of a CI, resolved by the given property, or by the CI type when the property is empty.
	 */
	public void evalScriptedCi(final ConfigurationItem ci, String scriptLocationPropertyName, final ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
		// A non-empty property names the script resource, and a missing file there is wrapped in
		// ScriptExecutionException. A missing file at the default path is thrown as
		// FileNotFoundException instead.
		String scriptLocation = ci.getProperty(scriptLocationPropertyName);
		if( scriptLocation != null && !scriptLocation.equals("")) {
			try {
				evalScriptFile(scriptLocation, scriptContext);
			} catch (FileNotFoundException e) {
				throw new ScriptExecutionException("Can not execute script: " + e.getMessage(), e);
			}
		}
		else {
			String defaultPath = getDefaultPath( ci );
			LOG.info("falling back to default location: " + defaultPath);
			evalScriptFile(defaultPath, scriptContext);
		}
	}

	/**
	 * Builds prefix/name.py from the CI type. For example, a type with prefix xlt and name Check
	 * gives xlt/Check.py.
	 */
	private String getDefaultPath(final ConfigurationItem ci) {
		Type type = ci.getType();
		String prefix = type.getPrefix();
		String name = type.getName();
		return prefix + "/" + name + SCRIPT_EXTENSION;
	}

	private String readScript(String scriptName) throws ScriptExecutionException, FileNotFoundException {

		// The script is looked up through the context class loader, so the name is a class path
		// resource path without a leading slash.
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(scriptName);
        if (null == stream) {
			throw new FileNotFoundException("Unable to find script '" + scriptName
				+ "' in class path."
			);
        }

		try {
			// Content is decoded as UTF-8. The stream is closed in finally, and a failure to close
			// is only logged.
			return CharStreams.toString(new InputStreamReader(stream, StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw new ScriptExecutionException("Unable to read script file '" + scriptName + "'", e);
		}
		finally {
			try {
				stream.close();
			}
			catch (IOException e) {
				LOG.warn("Exception while closing stream for script '{}'", scriptName, e);
			}
		}
	}

	public void evalScriptFile(String scriptName, final ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
		LOG.debug("Will execute script {} in context {}", scriptName, scriptContext);
		// Reading happens outside eval, so it runs with the caller's permissions rather than the
		// restricted context.
		String script = readScript(scriptName);
		try {
			eval(script, scriptContext);
		}
		catch (ScriptException e) {
			throw new ScriptExecutionException("Failed to evaluate script '" + scriptName + "':", e.getCause());
		}
		LOG.debug("Script {} executed successfully.", scriptName);
	}
}
