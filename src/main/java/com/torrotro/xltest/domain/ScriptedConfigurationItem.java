/*
 * Base for configuration items whose behaviour is a script evaluated by a process-wide
 * ScriptExecutor. Callers normally get a context from newScriptContext, which binds the item as
 * self, then add their own bindings and call execute. execute binds a result holder and a logger,
 * sends script output and errors line by line to the invoker type's logger, evaluates the script,
 * and returns whatever the script put in the holder.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.repository.ScriptExecutor;
import com.torrotro.xltest.repository.ScriptExecutorHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(
        description = "Base type for configuration items using Jython scripts.",
        versioned = false, virtual = true)
public class ScriptedConfigurationItem extends BaseConfigurationItem {
    /**
     * Optional. This class only stores it and does not read it itself.
     */
    @Property(required = false, description = "location of the script on the class path.")
    private String scriptLocation;

    private static final Logger LOG = LoggerFactory.getLogger(ScriptedConfigurationItem.class);

    public void setScriptLocation(String scriptLocation) {
        this.scriptLocation = scriptLocation;
    }

    public String getScriptLocation() {
        return scriptLocation;
    }

    /**
     * T is unchecked and is inferred from the caller's assignment. invoker is the item handed to
     * the executor, and its type names the loggers; Report passes itself.
     */
    public <T> T execute(final ScriptContext scriptContext, final BaseConfigurationItem invoker) throws ScriptExecutionException, FileNotFoundException {
        final ScriptExecutor executor = ScriptExecutorHolder.getScriptExecutor();

        // The executor must already be set in the static holder. Otherwise this fails before the
        // context is touched.
        if (executor == null) {
            throw new IllegalStateException("Script execution has not been initialized");
        }

        // The script returns a value by calling setResult on this holder. If it never does,
        // execute returns null.
        final ResultHolder<T> result_holder = new ResultHolder<>();
        scriptContext.setAttribute("result_holder", result_holder, ScriptContext.ENGINE_SCOPE);

        // Output and error share one writer, so both streams end up interleaved in the same logger
        // at info level.
        final Writer executionLog = new LogWriter(invoker.getType().toString());
        scriptContext.setWriter(executionLog);
        scriptContext.setErrorWriter(executionLog);

        // python code can reference "logger" to write full log messages
        scriptContext.setAttribute("logger", LoggerFactory.getLogger(invoker.getType().toString()), ScriptContext.ENGINE_SCOPE);

        // The finally block writes out any partial last line even when evaluation throws. The
        // exception then propagates and no result is returned.
        try {
            executor.evalScriptedCi(invoker, scriptContext);
        } finally {
            LOG.trace("{}: Script executed, result: {}", invoker.getType().toString(), result_holder.result);
            try {
                executionLog.close();
            } catch (IOException e) {
            }
        }
        return result_holder.result;
    }

    public ScriptContext newScriptContext() {
        ScriptContext context = new SimpleScriptContext();
        context.setAttribute("self", this, ScriptContext.ENGINE_SCOPE);
        return context;
    }

    /**
     * A mutable box the script fills, because evaluation itself yields no value here.
     */
    public static class ResultHolder<T> {

        private T result;

        public void setResult(T result) {
            this.result = result;
        }

        public T getResult() {
            return result;
        }
    }

    public static class ProcessHolder<T> {

        private T process;

        public void setProcess(T process) {
            this.process = process;
        }

        public T getProcess() {
            return process;
        }
    }

    /**
     * Buffers characters and logs each completed line as one info message.
     */
    public static class LogWriter extends Writer {

        private final Logger log;
        private final StringBuilder buffer;

        public LogWriter(String type) {
            log = LoggerFactory.getLogger(type);
            buffer = new StringBuilder(512);
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            // Each carriage return or newline ends a line, and empty lines are dropped. For
            // example, writing ab, CR, LF, cd logs ab at the CR, nothing at the LF, and keeps cd
            // buffered until the next line break or close.
            for (int i = off; i < off + len; i++) {
                char c = cbuf[i];
                if (c == '\n' || c == '\r') {
                    log();
                } else {
                    buffer.append(c);
                }
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            log();
        }

        private void log() {
            if (buffer.length() > 0) {
                log.info(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("scriptLocation", scriptLocation)
                .toString();
    }
}
