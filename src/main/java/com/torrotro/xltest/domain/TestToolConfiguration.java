/*
 * Builds the result parser for a test tool from this configuration's language property. For "java"
 * it loads the class named in className through the thread's context class loader and instantiates
 * it. For "python" it returns a parser that runs the item's script, using the inherited
 * newScriptContext and execute. Each create call makes one TestRunHistorianImpl and hands it to
 * the parser, either through TestRunHistorianAware or as a script binding. The item also reports
 * its category, its default search pattern and its glob mode, which is parsed from a string
 * property.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.resultparser.ImportException;
import com.torrotro.xlt.plugin.api.resultparser.ImportFailedException;
import com.torrotro.xlt.plugin.api.resultparser.TestResultParser;
import com.torrotro.xlt.plugin.api.resultparser.TestRunHistorianAware;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.service.TestRunHistorianImpl;
import com.torrotro.xltest.utils.glob.Globbit;

import java.io.FileNotFoundException;
import java.util.List;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false, virtual = true, description = "A configuration for a test tool")
public class TestToolConfiguration extends ScriptedConfigurationItem implements TestToolFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TestToolConfiguration.class);


    @Property(description = "The type of test tool: performance or functional", defaultValue = "functional")
    private String category;

    @Property(description = "Default search pattern to find readable files.", defaultValue = "**/*")
    private String defaultSearchPattern;

    @Property(description = "Language which implements the TestTool, either java or python", defaultValue = "python")
    private String language;

    /**
     * Only create reads this, and only when language is java; it must name a class the context
     * class loader can load.
     */
    @Property(description = "If language is Java, name of class i.e. com.torrotro.xltest.testtools.FitNesseGreatPowerTestTool", defaultValue = "")
    private String className;

    /**
     * Stored as free text and parsed case-insensitively in getGlobMode, so a value outside the
     * three listed modes fails there, not when it is set.
     */
    @Property(description = "define the mode for filtering files: files-only, directories-only or files-and-directories", defaultValue = "files-only")
    private String globMode;

    public TestToolConfiguration() {
    }

    @Override
    public TestResultParser create(final BaseTestSpecification testSpecification,
                                   final OverthereFile workingDirectory,
                                   final EventRepository eventRepository) {

        // Made before the language check, so every parser returned by a single create call shares
        // this one historian.
        final TestRunHistorianImpl testRunHistorian = new TestRunHistorianImpl(testSpecification, eventRepository);

        // equalsIgnoreCase also accepts forms such as "Java". A null language matches neither
        // branch and reaches the final throw, whose message then shows 'null'.
        if ("java".equalsIgnoreCase(language)) {
            try {
                final Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
                // Class.newInstance needs an accessible no-argument constructor. If the class does
                // not implement TestResultParser, the cast throws the ClassCastException that is
                // handled below.
                final TestResultParser tool = (TestResultParser) clazz.newInstance();

                // Tools that don't implement TestRunHistorianAware never receive the historian.
                if (tool instanceof TestRunHistorianAware) {
                    final TestRunHistorianAware javaTool = (TestRunHistorianAware) tool;
                    javaTool.setTestRunHistorian(testRunHistorian);
                }

                return tool;
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("Class '" + className + "' is not a TestResultParser");
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Cannot find class for property classPath '" + className + "'");
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("Unable to instantiate classPath '" + className + "'");
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("IllegalAccess to classPath '" + className + "'");
            }
        }

        if ("python".equalsIgnoreCase(language)) {
            return new TestResultParser() {

                @Override
                public List<List<Event>> generateEventsFromFiles(final List<OverthereFile> testResultFiles) throws ImportException {
                    final ScriptContext context = newScriptContext();

                    try {
                        // The script sees its inputs under these four names in engine scope. All
                        // four are captured from create's final parameters and local.
                        context.setAttribute("files", testResultFiles, ScriptContext.ENGINE_SCOPE);
                        context.setAttribute("test_specification", testSpecification, ScriptContext.ENGINE_SCOPE);
                        context.setAttribute("working_directory", workingDirectory, ScriptContext.ENGINE_SCOPE);
                        context.setAttribute("test_run_historian", testRunHistorian, ScriptContext.ENGINE_SCOPE);

                        // The cast is unchecked. A script result that is not a List fails here
                        // with a ClassCastException, which the generic catch below wraps. Wrong
                        // element types only surface later, where the events are used.
                        return (List<List<Event>>) execute(context, TestToolConfiguration.this);
                    } catch (ScriptExecutionException e) {
                        LOG.warn(e.getMessage());
                        // An ImportException raised by the script is rethrown unchanged so callers
                        // see the tool's own import error. Any other script failure is wrapped in
                        // ImportFailedException around e.getCause().
                        if (e.getScriptCause() instanceof ImportException) throw (ImportException) e.getScriptCause();
                        throw new ImportFailedException(e.getCause());
                    } catch (FileNotFoundException fnfe) {
                        LOG.error("Error generating test tool. File not found: {}", fnfe.getMessage());
                        throw new RuntimeException("Error generating test tool.", fnfe);
                    } catch (Exception e) {
                        LOG.error("Error generating import. error: {}", e.getMessage());
                        throw new RuntimeException("Error generating import.", e);
                    }
                }
            };
        }

        // Reached for any language other than java or python, case aside.
        throw new IllegalArgumentException("Language property '" + language + "' is not supported. Choose 'java' or 'python'");
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    @Override
    public String getCategory() {
        return category;
    }

    /**
     * Looks up the type named "xlt" plus this class's simple name and lets its descriptor create
     * an instance with the given id.
     */
    public static TestToolConfiguration newInstance(String id) {
        return Type.valueOf("xlt", TestToolConfiguration.class.getSimpleName()).getDescriptor().newInstance(id);
    }

    /**
     * The name comes from the type descriptor's label, not from a property of this item.
     */
    public String getTestToolName() {
        return this.getType().getDescriptor().getLabel();
    }

    @Override
    public String getDescription() {
        return this.getType().getDescriptor().getDescription();
    }

    @Override
    public String getDefaultSearchPattern() {
        return defaultSearchPattern;
    }

    @Override
    public Globbit.GlobMode getGlobMode() {
        // A null globMode throws NullPointerException here. For example, "Files-Only" lowercases
        // to "files-only" and maps to FILES_ONLY.
        switch (globMode.toLowerCase()) {
            case "files-only": return Globbit.GlobMode.FILES_ONLY;
            case "directories-only": return Globbit.GlobMode.DIRECTORIES_ONLY;
            case "files-and-directories": return Globbit.GlobMode.FILES_AND_DIRECTORIES;
            default: throw new IllegalArgumentException(String.format("Glob mode %s is invalid. Use one of 'files-only', 'directories-only' or 'files-and-directories'", globMode));
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

}
