// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

/**
 * Some locks could not be released; the details are in {@link #getUnlockResult()}.
 */
public class CmsUnlockException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ICmsUnlockResult unlockResult;

	public CmsUnlockException(ICmsUnlockResult unlockResult) {
		super(describe(unlockResult));
		this.unlockResult = unlockResult;
	}

	public ICmsUnlockResult getUnlockResult() {
		return this.unlockResult;
	}

	private static String describe(ICmsUnlockResult r) {
		StringBuilder s = new StringBuilder("Some locks could not be released:");
		for (com.garvato.modelio.api.utils.ObRef ref : r.getLockedElseWhereElements()) {
			s.append("\n - ").append(ref.mc).append(" {").append(ref.uuid).append("}: locked elsewhere");
		}
		for (ICmsResultEntry e : r.getLockFailures()) {
			s.append("\n - ").append(e.getRef().mc).append(" {").append(e.getRef().uuid).append("}: ").append(e.getMessage());
		}
		return s.toString();
	}
}
