package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.api.ICodeReverser;
import com.garvato.subversion.api.ReverseFailedException;
import com.garvato.subversion.impl.LogService;

import java.util.ArrayList;
import java.util.List;

/**
 * invoke several reverser through a single ICodeReverser implementation.
 *
 */
public class CodeReversers implements ICodeReverser {
	/**
	 * Reversers run in insertion order, so the RichNoteReverser added by the constructor always
	 * runs first.
	 */
	private List<ICodeReverser> reversers = new ArrayList<>();
	private LogService log;

	public CodeReversers(LogService log) {
		this.log = log;
		addReverser(new RichNoteReverser());
	}

	/**
	 * add a code reverser that will be taken into account when reverseCode method is called.
	 *
	 * @param reverser an ICodeReverser
	 * @throws IllegalArgumentException if reverser is null
	 */
	public void addReverser(ICodeReverser reverser) throws IllegalArgumentException {
		if (reverser == null)
			throw new IllegalArgumentException("reverser must not be null.");
		reversers.add(reverser);
	}

	/**
	 * removes a code reverser from the list
	 *
	 * @param reverser an ICodeReverser
	 * @throws IllegalArgumentException if parameter is null
	 */
	public void removeReverser(ICodeReverser reverser) throws IllegalArgumentException {
		if (reverser == null)
			throw new IllegalArgumentException("reverser must not be null.");
		reversers.remove(reverser);
	}

	/**
	 * The first reverser that throws stops the loop, so the reversers after it never begin a
	 * session.
	 */
	@Override
	public void beginReverseSession() throws RuntimeException {
		for (ICodeReverser reverser : reversers) {
			reverser.beginReverseSession();
		}
	}

	@Override
	public void endReverseSession() {
		// Every reverser is ended even if an earlier one fails: runtime failures are logged and
		// the loop continues.
		for (ICodeReverser reverser : reversers) {
			try {
				reverser.endReverseSession();
			} catch (RuntimeException e) {
				log.warn(e);
			}
		}
	}

	@Override
	public void reverseCode(IElement cmsNode) throws ReverseFailedException {
		try {
			// Stops at the first failing reverser, so the reversers after it do not see this node.
			for (ICodeReverser reverser : reversers) {
				reverser.reverseCode(cmsNode);
			}
		} catch (ReverseFailedException e) {
			// A location already set by an inner reverser is kept; the node is filled in only when
			// none was recorded.
			if (e.getFailureLocation() == null)
				e.setFailureLocation(cmsNode);
			throw e;
		} catch (RuntimeException e) {
			throw new ReverseFailedException(e).setFailureLocation(cmsNode);
		} catch (LinkageError e) {
			// A LinkageError, such as a reverser class that fails to load, is reported as a
			// reverse failure on this node instead of escaping as an Error.
			throw new ReverseFailedException(e).setFailureLocation(cmsNode);
		}
	}

}
