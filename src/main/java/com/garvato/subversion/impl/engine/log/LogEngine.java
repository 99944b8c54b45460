/*
 * Opens the log dialog for a model selection. It keeps the selected elements that are CMS-managed
 * and not flagged by isRamcObject, turns them into ObRefs and asks the driver for their log. It
 * then creates and opens a LogDialog on the UI thread. When the selection has a visible root it
 * passes null instead of a list. Driver errors are logged and shown in an error dialog.
 */
package com.garvato.subversion.impl.engine.log;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.utils.IObListFilter;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsLog;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class LogEngine {
	private SubversionEngine engine;
	private IModelingSession mdaSession;
	private ICmsDriver driver;

	/**
	 * The session and driver are read once, when the engine is constructed.
	 */
	public LogEngine(SubversionEngine engine) {
		this.engine = engine;
		this.mdaSession=engine.getMdaSession();
		this.driver=engine.getDriver();
	}
	
	public void execute(final Collection<IElement> selectedElements, 
			            IProgressMonitor aMonitor) {

		// Accepts only CMS-managed elements for which isRamcObject is false.
		IObListFilter filter = new IObListFilter() {
			@Override
			public boolean select(IElement e) {
				IElementStatus elementStatus = e.getElementStatus();
				if (!elementStatus.isRamcObject() && elementStatus.isCmsManaged()) {
					return true;
				}
				return false;
			}
		};		
		
		List<ObRef> all = null;
        if (!SubversionUtils.hasAVisibleRoot(selectedElements)) {
            // If every element is filtered out, an empty list is passed, which is distinct from
            // the null used for a visible root.
            all = new ArrayList<ObRef>(selectedElements.size());
            for (IElement el : selectedElements) {
                if (filter.select(el)) {
                    all.add(new ObRef(el));
                }
            }
        }
        
        try {
        	final ICmsLog log = driver.getLog(aMonitor, all);
        	Display display = Display.getDefault();
        	// The dialog must be created on the UI thread; since LogDialog does not block on open,
        	// syncExec returns once it is shown.
        	display.syncExec(new Runnable() {
        		@Override
        		public void run() {
        			ISymbolService symbolService = engine.createSymbolService();
        			Shell parentShell = MessageDialogManager.getTopShell();
        			LogDialog dialog = new LogDialog(parentShell,mdaSession, log, selectedElements,  symbolService, engine.getResources(),engine.getDiffMergeEngine());
        			dialog.open();
        		}
        	});
        } catch (CmsDriverException e1) {
        	// Only failures from getLog land here; errors raised inside the dialog are handled by
        	// the dialog itself.
        	engine.getLogger().error(e1);
        	MessageDialogManager.openError(Messages
        			.getString("Error"), e1.getLocalizedMessage());
        }
	}
}
