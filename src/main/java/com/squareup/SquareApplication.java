/*
 * Base Android Application that lazily builds a single Guice injector from subclass-supplied
 * modules and exposes it for member injection. onCreate installs a crash handler and runs a
 * subclass hook for components outside Guice, but the injector is built only on first use.
 * startActivity consults a HealthMonitor from that injector before launching anything.
 */
package com.squareup;

import android.content.Intent;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.squareup.health.HealthMonitor;
import com.squareup.logging.SquareLog;
import com.squareup.logging.SquareUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class SquareApplication extends android.app.Application {
    /**
     * Null until the first getInjector call.
     */
    private Injector injector;

    static {
        // Calling into StartupProfiler forces its static initializer to run, so its start time is
        // captured when this class loads.
        StartupProfiler.beforeStart();

        // Supress unreleasable object messages.
        Logger.getLogger("com.google.inject.internal.util.$FinalizableReferenceQueue")
                .setLevel(Level.SEVERE);
    }

    /**
     * Builds the injector once: it gathers the subclass modules, creates the injector, runs the
     * guiceInit hook, then logs the elapsed time. guiceInit therefore finishes before the first
     * caller gets the injector.
     */
    public Injector getInjector() {
        if (injector == null) {
            Collection<Module> modules = getModules();
            // SquareBuild.DEBUG is a false constant, so this branch never runs in this build.
            if (SquareBuild.DEBUG) {
                logGuicePerformance();
            }
            injector = Guice.createInjector(modules);
            guiceInit(injector);
            StartupProfiler.afterInjectorCreation(getPackageName());
        }
        return injector;
    }

    private static boolean loggingConfigured = false;

    private static void logGuicePerformance() {
        // The static guard adds the handler only once, even if this method is called again.
        if (loggingConfigured) return;
        loggingConfigured = true;

        Logger logger = Logger.getLogger("com.google.inject.internal.util.$Stopwatch");
        // Raising the level to FINE lets the stopwatch messages reach the handler, which forwards
        // them to SquareLog.info.
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            @Override public void close() {
            }

            @Override public void flush() {
            }

            @Override public void publish(LogRecord record) {
                SquareLog.info(record.getMessage());
            }
        });
    }

    private static Collection<Module> add(Collection<Module> modules, Module module) {
        Collection<Module> modules1 = new ArrayList<Module>(modules);
        modules1.add(module);
        return modules1;
    }

    /**
     * Builds the injector first if it does not exist yet.
     */
    public void inject(Object o) {
        getInjector().injectMembers(o);
    }

    @Override public void onCreate() {
        super.onCreate();

        registerUncaughtExceptionHandler();
        buildNonGuiceComponents();
    }

    protected void buildNonGuiceComponents()  {
        // Base implementation is empty.
    }

    /**
     * Fetching HealthMonitor here builds the injector if needed. When a filesystem issue is
     * present, the intent is dropped with only a log warning, and the caller is not told.
     */
    @Override public void startActivity(Intent intent) {
        HealthMonitor health = getInjector().getInstance(HealthMonitor.class);
        if (health.isFilesystemIssuePresent()) {
            SquareLog.warning("Not starting activity, filesystem error is present");
        } else {
            super.startActivity(intent);
        }
    }

    protected void registerUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler androidHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the existing default handler only when it is non-null and not already ours.
        // Repeated calls therefore never nest wrappers, and with no default handler nothing is
        // installed.
        if (androidHandler != null && !(androidHandler instanceof SquareUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new SquareUncaughtExceptionHandler(this, androidHandler));
        }
    }

    protected void guiceInit(Injector injector) {
        // Base implementation is empty.
    }

    protected abstract List<Module> getModules();
}
