/*
 * Boots an embedded Jetty server for the web application, then brings repository data to a usable
 * state before marking the process as running. main builds an instance from the command-line flag
 * and calls startWebApp. startWebApp builds the thread pool, connector, handlers and web app
 * context, then starts Jetty. After that it either forces upgrades or refuses to start while any
 * are pending, and may then load demo data. Progress is recorded in the shared static state field
 * that isRunning and isUpgrading read, and startWebApp must run before join or stopWebApp because
 * both use the server it creates.
 */
package com.torrotro.xltest;

import ch.qos.logback.access.jetty.RequestLogImpl;

import com.google.common.base.Throwables;
import com.typesafe.config.Config;
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.license.LicenseRegistrationServlet;
import com.torrotro.license.LicenseValidationFilter;
import com.torrotro.xltest.api.AllowAccessWhenDoneBootingFilter;
import com.torrotro.xltest.configuration.BootstrapConfiguration;
import com.torrotro.xltest.configuration.SpringContextHolder;
import com.torrotro.xltest.utils.SecurityUtils;
import com.torrotro.xltest.web.AuthenticatedUserToMdcFilter;
import com.torrotro.xltest.web.SlowdownFilter;

import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

import static com.torrotro.xltest.XlTestState.*;

public class XLTest {
    private static final Logger LOG = LoggerFactory.getLogger(XLTest.class);

    /**
     * Created by startWebApp and null until then, so join and stopWebApp need a prior start.
     */
    private Server server;
    /**
     * When true, startup applies upgrades instead of aborting on pending ones; the constructor
     * always overwrites this initial false.
     */
    private boolean forceUpgrades = false;
    /**
     * Static, so it is shared by every instance; this class writes it only through setState, and
     * isRunning and isUpgrading read it.
     */
    public static XlTestState state = INITIAL;

    /**
     * Read once per instance; every xlt.* key below comes from it, and a missing key makes the
     * Typesafe Config getter throw at the point where it is read.
     */
    private final Config config = SystemProperties.getConfig();


    public XLTest(boolean forceUpgrades) {
        this.forceUpgrades = forceUpgrades;
    }

    /**
     * Starts the server; the only option is -force-upgrades. A failed start exits non-zero.
     */
    public static void main(String[] args) throws Exception {
        // The flag must match an argument exactly, so any other spelling leaves the instance in
        // check-only mode.
        XLTest xlTest = new XLTest(java.util.Arrays.asList(args).contains("-force-upgrades"));
        try {
            // Any Throwable, errors included, ends the JVM with status 1; on success the main
            // thread blocks in join until the server stops.
            xlTest.startWebApp();
        } catch (Throwable e) {
            LOG.error("Start-up failed", e);
            System.exit(1);
        }
        xlTest.join();
    }

    public void startWebApp() throws Exception {
        // Routes RESTEasy's own logging through SLF4J before the web context sets up any RESTEasy
        // classes.
        org.jboss.resteasy.logging.Logger.setLoggerType(org.jboss.resteasy.logging.Logger.LoggerType.SLF4J);
        setState(BOOTING);
        // Uses the configured host and port with the production profile; callers of the overload
        // directly skip the BOOTING state change.
        startWebApp(webAppBindAddress(), webAppPortNumber(), "production");
    }

    public void startWebApp(String host, Integer port, String profile) throws Exception {
        // Installs the Bouncy Castle JCE provider JVM-wide; addProvider ignores a provider already
        // installed under the same name, so a repeated start adds no duplicate.
        Security.addProvider(new BouncyCastleProvider());

        SecurityUtils.configureTrustStore(config);

        // Set as a JVM-wide system property before server.start, because the Spring context is
        // created during start and reads its default profile then.
        System.setProperty("spring.profiles.default", profile);

        // Thread bounds come from configuration and the pool is handed to the Server constructor,
        // which is where Jetty takes its pool.
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMinThreads(config.getInt("xlt.server.threadpool.min"));
        threadPool.setMaxThreads(config.getInt("xlt.server.threadpool.max"));
        server = new Server(threadPool);

        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        connector.setHost(host);

        // Turns off the server version header on each HTTP connection factory of this connector.
        connector.getConnectionFactories().stream()
                .filter(x -> x instanceof HttpConnectionFactory)
                .forEach(x -> ((HttpConnectionFactory) x).getHttpConfiguration().setSendServerVersion(false));

        server.setConnectors(new Connector[]{connector});

        // A HandlerCollection passes every request to each handler in the order added, so the web
        // app is reached first and the statistics handler second.
        HandlerCollection handlers = new HandlerCollection();

        WebAppContext webAppContext = createWebAppContext();
        handlers.addHandler(webAppContext);
        handlers.addHandler(new StatisticsHandler());

        server.setHandler(handlers);
        // Exposes Jetty components over JMX on the platform MBean server; as an event listener it
        // sees components added later, and as a bean it follows the server's lifecycle.
        MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        server.addEventListener(mbContainer);
        server.addBean(mbContainer);
        try {
            server.start();
            // Runs after start, using the session handler that createWebAppContext installed.
            setSessionTimeout(webAppContext);
            // Registers a JVM shutdown hook so Jetty is stopped on process exit.
            server.setStopAtShutdown(true);

            // Called before any SpringContextHolder lookup, since those depend on the context the
            // listener built during server.start.
            DeployitSpringContextLoaderListener.checkCorrectlyInitialized();
            DataLoader dataLoader = new DataLoader(SpringContextHolder.getRepositoryService(), SpringContextHolder.getElasticSearchClient(), SpringContextHolder.getEventRepository());
            // Forced mode runs autoUpgrade in the UPGRADING state; otherwise a pending upgrade
            // aborts startup.
            if (forceUpgrades) {
                LOG.info("Force upgrade flag set. Trying to apply upgrades if applicable.");
                setState(UPGRADING);
                SpringContextHolder.xlTestViewUpgrader().autoUpgrade();
            } else {
                LOG.info("Force upgrade flag *not* set. Checking for pending upgrades first.");
                // isUpgradePending failing with UpgradeException is treated like a pending
                // upgrade, so startup aborts in both cases with the same IllegalStateException,
                // which the outer catch then handles.
                try {
                    setState(CHECKING_FOR_UPGRADES);
                    if (SpringContextHolder.xlTestViewUpgrader().isUpgradePending()) {
                        LOG.error("There are pending upgrades. Please execute the upgrade task first before starting XL TestView");
                        throw new IllegalStateException("There are pending upgrades. Please execute the upgrade task first before starting XL TestView");
                    }
                } catch (UpgradeException e) {
                    LOG.error("There are pending upgrades. Please execute the upgrade task first before starting XL TestView");
                    throw new IllegalStateException("There are pending upgrades. Please execute the upgrade task first before starting XL TestView");
                }
            }
            // && short-circuits: loadBasicData runs every time, and demo data is considered only
            // when it returns true and SpringContextHolder.loadDemoData also returns true.
            if (dataLoader.loadBasicData() && SpringContextHolder.loadDemoData()) {
                setState(GENERATING_DEMODATA);
                dataLoader.loadDemoData("demodata/generate.py");
            }
            // Reached only when every step above finished without an exception.
            setState(RUNNING);
        } catch (RuntimeException e) {
            setState(SHUTTING_DOWN);
            server.stop();
            // Logs the full trace and rethrows, so main logs the failure again and exits with
            // status 1.
            LOG.error("Error while running webapp: {} ", Throwables.getStackTraceAsString(e));
            throw e;
        }
    }

    private void setSessionTimeout(final WebAppContext webAppContext) {
        // getDuration in SECONDS truncates to whole seconds and the long is cast to int; for
        // example a setting of 30 minutes gives a limit of 1800 seconds.
        webAppContext.getSessionHandler().getSessionManager().setMaxInactiveInterval((int) config.getDuration("xlt.server.session-timeout", TimeUnit.SECONDS));
    }

    /**
     * Logs each transition at debug level with the old and new state.
     */
    private void setState(XlTestState desiredState) {
        LOG.debug("XLTestView state updated from {} to {} ", state, desiredState);
        state = desiredState;
    }

    public String webAppBindAddress() {
        return config.getString("xlt.server.host");
    }

    private String getContextPath() {
        return config.getString("xlt.server.root");
    }

    public int webAppPortNumber() {
        return config.getInt("xlt.server.port");
    }

    /**
     * Marks SHUTTING_DOWN, then blocks until Jetty has fully stopped; needs a prior startWebApp.
     */
    public void stopWebApp() throws Exception {
        setState(SHUTTING_DOWN);
        server.stop();
        server.join();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    private WebAppContext createWebAppContext() {
        WebAppContext context = new WebAppContext();

        ErrorHandler handler = new XLTestErrorPageHandler();
        // Stack traces are hidden unless xlt.dev-mode is true.
        handler.setShowStacks(false);
        if (config.getBoolean("xlt.dev-mode")) {
            LOG.info("Running in development mode, showing stack traces in Jetty Error pages");
            handler.setShowStacks(true);
        }
        context.setErrorHandler(handler);

        context.setContextPath(getContextPath());

        // Spring builds an annotation-based context from BootstrapConfiguration instead of reading
        // XML.
        context.setInitParameter("contextConfigLocation", BootstrapConfiguration.class.getName());
        context.setInitParameter("contextClass", AnnotationConfigWebApplicationContext.class.getName());

        // The servlet container calls contextInitialized in registration order, so
        // ResteasyBootstrap runs before the Spring listener.
        context.addEventListener(new ResteasyBootstrap());
        context.addEventListener(new DeployitSpringContextLoaderListener());

        // Static resources resolve against the process's working directory.
        context.setResourceBase(".");

        int slowDownInMs = config.getInt("xlt.filters.slowdown");
        if (slowDownInMs > 0) {
            LOG.warn("Configuring slow down filter with {} milliseconds.", slowDownInMs);
            FilterHolder slowdownFilter = new FilterHolder(SlowdownFilter.class);
            slowdownFilter.setInitParameter("ms", String.valueOf(slowDownInMs));

            context.addFilter(slowdownFilter, "/api/*", EnumSet.of(DispatcherType.REQUEST));
        }


        FilterHolder licenseValidationFilter = new FilterHolder(LicenseValidationFilter.class);
        // A comma-separated list of paths the license filter is given as exempt, including the
        // license endpoints themselves.
        licenseValidationFilter.setInitParameter("whiteListedPaths", "/api/internal/license,/api/internal/license/reload,/api/v1/info");
        context.addFilter(licenseValidationFilter, "/api/*", EnumSet.of(DispatcherType.REQUEST));

        context.addFilter(AllowAccessWhenDoneBootingFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        // DelegatingFilterProxy looks up the Spring bean named after the filter, so renaming this
        // changes which bean handles requests.
        filter.setName("springSecurityFilterChain");
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));

        context.addFilter(AuthenticatedUserToMdcFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

        ServletHolder resteasyServletHolder = new ServletHolder(HttpServletDispatcher.class);
        context.getInitParams().put("resteasy.servlet.mapping.prefix", "/");
        context.getInitParams().put("resteasy.document.expand.entity.references", "false");
        context.addServlet(resteasyServletHolder, "/*");

        ServletHolder registrationServletHolder = new ServletHolder(LicenseRegistrationServlet.class);
        registrationServletHolder.setInitParameter("productName", "XL TestView");
        registrationServletHolder.setInitParameter("productLogoUrl", "images/sprite-icons/xl-test-logo-color.svg");
        registrationServletHolder.setInitParameter("activationUrl", "https://vendor.example/products/xl-testview/trial/activation");
        context.addServlet(registrationServletHolder, "/productregistration/*");

        // The access log handler is the context's inner handler; logback-access loads
        // /logback-access.xml from the classpath, and quiet suppresses its status output.
        context.setHandler(accessLogHandler());

        context.setSessionHandler(sessionHandler());

        return context;
    }

    /**
     * HttpOnly is always set, while the cookie name and secure flag come from configuration.
     */
    private SessionHandler sessionHandler() {
        SessionManager sessionManager = new HashSessionManager();
        HashSessionIdManager idManager = new HashSessionIdManager();

        sessionManager.getSessionCookieConfig().setName(config.getString("xlt.server.session-cookie-name"));
        sessionManager.getSessionCookieConfig().setHttpOnly(true);
        sessionManager.getSessionCookieConfig().setSecure(config.getBoolean("xlt.server.secure-cookie"));

        sessionManager.setSessionIdManager(idManager);

        return new SessionHandler(sessionManager);
    }

    private Handler accessLogHandler() {
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        RequestLogImpl requestLogger = new RequestLogImpl();
        requestLogger.setQuiet(true);
        requestLogger.setResource("/logback-access.xml");
        requestLogHandler.setRequestLog(requestLogger);
        return requestLogHandler;
    }

    /**
     * Reads the shared static state, so it needs no instance.
     */
    public static boolean isRunning() {
        return RUNNING.equals(state);
    }

    public static boolean isUpgrading() {
        return UPGRADING.equals(state);
    }
}
