/*
 * Checked exception for failed script runs that also implements XltException. Its message appends
 * the text of its cause, and getScriptCause turns a Jython exception cause into a Java Throwable.
 */
package com.torrotro.xltest.repository;

import com.torrotro.xlt.plugin.api.XltException;

import org.python.core.PyBaseException;
import org.python.core.PyException;
import org.python.core.PyInstance;
import org.python.core.PyObjectDerived;

public class ScriptExecutionException extends Exception implements XltException {
	public ScriptExecutionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public String getMessage() {
		if (getCause() != null) {
			// Each line of the cause's text is placed under the message and indented by one tab.
			// For example, a cause text of a and b on two lines yields the message, then tab a,
			// then tab b.
			return super.getMessage() + "\n\t" + getCause().toString().replace("\n", "\n\t");
		}
		else {
			return super.getMessage();
		}
	}

	/**
	 * A Python exception value or instance becomes a plain Exception holding its string form. A
	 * Python object derived from a Java class is converted back to that Java Throwable. Any other
	 * cause gives null.
	 */
	public Throwable getScriptCause() {
		if (getCause() instanceof PyException) {
			PyException pyEx = (PyException) getCause();
			if (pyEx.value instanceof PyBaseException) {
				return new Exception(pyEx.value.toString());
			}
			else if (pyEx.value instanceof PyObjectDerived) {
				return (Throwable) pyEx.value.__tojava__(Throwable.class);
			}
			else if (pyEx.value instanceof PyInstance) {
				return new Exception(pyEx.value.toString());
			}
		}
		return null;
	}

}
