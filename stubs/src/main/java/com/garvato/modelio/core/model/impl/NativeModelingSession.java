// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.core.ModelingSession;
import com.garvato.modelio.core.jni.IAudit;
import com.garvato.modelio.core.jni.INativeModelingSession;

/**
 * The native session of a core session.
 */
public class NativeModelingSession implements INativeModelingSession {

	private final ModelingSession session;

	private final IAudit audit = new IAudit() {
		@Override
		public void enable() {
			// the stand-in has no audit to run
		}

		@Override
		public void disable() {
			// the stand-in has no audit to run
		}
	};

	public NativeModelingSession(ModelingSession session) {
		this.session = session;
	}

	/** Stand-in own: the core session. */
	public ModelingSession getSession() {
		return this.session;
	}

	@Override
	public boolean hasLock() {
		return this.session.getModel().isInTransaction();
	}

	@Override
	public IAudit getAudit() {
		return this.audit;
	}

}
