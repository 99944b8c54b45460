// Stand-in for the host's workbench: running long operations with progress feedback.
package org.eclipse.ui.progress;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs operations while the user interface keeps responding.
 */
public interface IProgressService extends IRunnableContext {

	/**
	 * Runs the operation on another thread, showing progress, and returns when it ends. Must be
	 * called from the user interface thread.
	 */
	void busyCursorWhile(IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException;
}
