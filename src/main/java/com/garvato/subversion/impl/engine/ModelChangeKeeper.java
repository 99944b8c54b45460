/*
 * Tracks which CMS node elements were moved and which were deleted, so that later steps can act on
 * them. Moves are indexed three ways: by moved element, by old parent and by new parent. Deletions
 * are kept as a parent-to-deleted-children map with a reverse child-to-parent index. Record
 * methods feed these indexes as changes arrive, and pop methods remove entries and hand them back
 * so a caller handles each one once. save writes the whole state as line-oriented text into a
 * local note through the nested Saver, and load rebuilds a keeper from that note by resolving
 * stored references against the session's model.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.api.utils.exceptions.ObElementNotFoundException;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.model.IModel;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

public class ModelChangeKeeper {

    /**
     * Carries the raw note content and the line the reader had reached when a saved state could
     * not be parsed, so callers can report or discard it.
     */
    public static class LoadingFailedException extends Exception {
        private static final long serialVersionUID = 1L;
        public String failedNoteContent;
        public int lineNumber;

        public LoadingFailedException(Throwable e, String content, int line) {
            super(e);
            this.failedNoteContent = content;
            this.lineNumber = line;
        }

    }

    /**
     * Deleted CMS node references keyed by the reference of the parent they were deleted from; a
     * deleted child can itself be a key, so popAllDeleted and removeDeleted walk this map as a
     * tree.
     */
    private Map<ObRef, Set<ObRef>> deletions = new HashMap<ObRef, Set<ObRef>>();
    /**
     * Moves keyed by the parent they left; an entry is only made when that parent is CMS managed.
     */
    private Map<IElement, Set<IElementMove>> movesFromMap = new HashMap<IElement, Set<IElementMove>>();
    private Map<IElement, Set<IElementMove>> movesToMap = new HashMap<IElement, Set<IElementMove>>();
    /**
     * At most one move per element, holding its first origin; recordMove consults it to merge
     * successive moves of the same element.
     */
    private Map<IElement, IElementMove> moveMap = new HashMap<IElement, IElementMove>();
    /**
     * Note whose content save replaces; getSaveLocation exposes it so handlers can detect its
     * invalidation or update.
     */
    private transient ILocalNote savePoint;

    /**
     * Reverse index from each deleted child to its parent, read only by isDeleted.
     */
    private Map<ObRef, ObRef> deletedElements = new HashMap<ObRef, ObRef>();

	private IModelingSession session;

	private LogService logger;

    private ModelChangeKeeper(IModelingSession session, ILocalNote note, LogService logger) {
    	this.savePoint = note;
    	this.session = session;
    	this.logger = logger;
    }

    /**
     * Updates both deletion indexes; a child added twice under one parent stays a single set
     * entry, and the reverse map keeps the latest parent.
     */
    private void addDeleted(ObRef deletedChild, ObRef parent) {
        Set<ObRef> set = deletions.get(parent);
        if (set == null) {
            set = new HashSet<ObRef>();
            deletions.put(parent, set);
        }
        set.add(deletedChild);
        this.deletedElements.put(deletedChild, parent);
    }

    /**
     * Used only when loading, so it indexes an already-built move without the merge and cancel
     * logic of recordMove. The old-parent index is skipped when the old parent is null or not CMS
     * managed, and the destination index is skipped when the new parent is null.
     */
    private void addMove(IElementMove move) {
        IElement oldParent = move.getOldParent();
        IElement newParent = move.getNewParent();
        IElement moved = move.getMoved();
        if (oldParent != null && oldParent.getElementStatus().isCmsManaged()) {
            this.addMoveFrom(oldParent, move);
        }
        if (newParent != null) {
            this.addMoveTo(newParent, move);
        }
        moveMap.put(moved, move);
    }



    /**
     * Declare a deleted element
     * 
     * @param deleted
     *            a CMS managed element just deleted
     */
    public void recordDeleted(IElement deleted, IElement parent) {
    	ObRef oldParentRef;
        // When the element was moved earlier, the deletion is filed under its first old parent,
        // because that is its parent as the repository knows it.
        IElementMove move = moveMap.get(deleted);
        if (move != null && move.getOldParent() != null) {
        	oldParentRef = new ObRef(move.getOldParent()); // cms managed parent from the cms point of view
            // in case of
            // composition moved and delete of a composition moved containing another
            // composition move..., keep only the oldest info
            Collection<IElementMove> dummy = new ArrayList<IElementMove>();
            // These pops drop every move leaving that old parent and every move into the new
            // parent, not only this element's move; the collected moves are discarded.
            this.popMovesFrom(move.getOldParent(), dummy);
            this.popMovesTo(move.getNewParent(), dummy);
            moveMap.remove(deleted);
			} else {
				if (parent != null) {
					oldParentRef = new ObRef(parent);
				} else {
					// If building the message with toString throws, the warning is retried with
					// only the identifier and metaclass name.
					try {
						logger.warn(
								"ModelChangeKeeper.recordDeleted(): " + deleted.toString() + " had no CMS node parent.");
					} catch (Exception e) {
						logger.warn("ModelChangeKeeper.recordDeleted(): {" + deleted.getIdentifier() + "} "
								+ deleted.getMetaclassName() + " had no CMS node parent.");
					}
					oldParentRef = null;
				}
        }
        // get the reference before the delete

    	if(oldParentRef != null) {
    		// Only CMS nodes are recorded; a deletion with no known parent is dropped after the
    		// warning.
    		if(SubversionUtils.isCmsNode(deleted)) {
        		ObRef delRef = new ObRef(deleted);
				this.addDeleted(delRef, oldParentRef);
    		}
        }
    }

    /**
     * Pop all the deleted child elements recorded under a parent element.
     * 
     * @param parentNode
     *            a CMS managed parent
     * @param ret
     *            receives the elements deleted just before
     */
    public void popAllDeleted(ObRef parentNode, Set<ObRef> ret) {
        // Recurses into each deleted child's own entry, so a deleted subtree comes back flat.
        // Example: P holds deleted A and A holds deleted B; popping P adds A and B to ret and
        // removes both entries.
        Set<ObRef> deletedChildren = deletions.get(parentNode);
        // A parent with nothing recorded leaves ret unchanged.
        if(deletedChildren != null) {
        	ret.addAll(deletedChildren);
        	for(ObRef deletedChild : deletedChildren) {
        		popAllDeleted(deletedChild, ret);
        	}
        	deletions.remove(parentNode);
        }
    }

    /**
     * Record a move. The recorded moves can be retrieved for a dependency
     * update or a commit. The move concerns a composition children.
     * 
     * @param moved
     *            the moved CMS managed children element (lock)
     * @param oldParent
     *            the CMS managed old parent (lock)
     * @param newParent
     *            the new parent (no lock)
     */
    public void recordMove(IElement moved, IElement oldParent, IElement newParent) {
        IElement firstParent = oldParent;

        // A second move of the same element replaces the first and keeps its original old parent.
        // Example: X moved from P to Q, then from Q to R, is stored as one move from P to R. If X
        // is instead moved from Q back to P, firstParent P equals the new parent, and the method
        // returns with nothing recorded.
        IElementMove oldMove = moveMap.get(moved);
        if (oldMove != null) {
            this.removeMove(oldMove);
            firstParent = oldMove.getOldParent(); // set oldparent to the first
            // origin
            if (firstParent.equals(newParent)) {// revert of the first move ->
                // move is canceled
                return;
            }
        }
        IElementMove move = new ElementMove(moved, firstParent, newParent);

        // oldParent must be non-null here; the old-parent index is filled only for a CMS managed
        // parent, while the destination index is always filled.
        if (oldParent.getElementStatus().isCmsManaged()) {
            this.addMoveFrom(oldParent, move);
        }
        this.addMoveTo(newParent, move);
        moveMap.put(moved, move);
    }



    /**
     * Clears a move from all three indexes; a set emptied this way stays in its map as an empty
     * set.
     */
    private void removeMove(IElementMove oldMove) {
        moveMap.remove(oldMove.getMoved());
        Set<IElementMove> set = movesToMap.get(oldMove.getNewParent());
        if (set != null) {
            set.remove(oldMove);
        }
        set = movesFromMap.get(oldMove.getOldParent());
        if (set != null) {
            set.remove(oldMove);
        }
    }

	

	/**
     * pop all the tracked moves for an element.
     * 
     * @param moved
     * @param moves
     */
    public void popMoves(IElement moved, Collection<IElementMove> moves) {
        // Hands back and forgets this element's pending move, if it has one.
        IElementMove move = moveMap.get(moved);
        if (move != null) {
            this.removeMove(move);
            moves.add(move);
        }
    }

    /**
     * Remove and get all the moves towards a node.
     * 
     * @param node
     *            the new parent node
     * @param moveDependencies
     *            receives the moves having this node as destination
     */
    public void popMovesTo(IElement node, Collection<IElementMove> moveDependencies) {
        Set<IElementMove> set = movesToMap.get(node);
        if (set != null) {
            moveDependencies.addAll(set);
            // The key is removed before the loop so that removeMove's lookup in movesToMap finds
            // nothing and the set being iterated is not modified. removeMove still clears each
            // move from moveMap and movesFromMap.
            movesToMap.remove(node);
            // clean the inverse map
            for (IElementMove move : set) {
                this.removeMove(move);
            }
            return;
        }
    }

    /**
     * Remove and get all the moves leaved from a node.
     * 
     * @param oldParent
     *            the old parent node.
     * @param moves
     *            receives the moves having this node as old parent.
     */
    public void popMovesFrom(IElement oldParent, Collection<IElementMove> moves) {
        Set<IElementMove> set = movesFromMap.get(oldParent);
        if (set != null) {
            moves.addAll(set);
            // The key is removed first for the same reason as in popMovesTo: removeMove then
            // leaves the iterated set alone and clears the other indexes.
            movesFromMap.remove(oldParent);
            // clean the move map
            for (IElementMove move : set) {
                this.removeMove(move);
            }
            return;
        }
    }

    public void save() {
    	StringWriter stringWriter  = new StringWriter();
    	PrintWriter writer = new PrintWriter(stringWriter);
    	new Saver().write(this, writer);
    	// The note content is replaced, not appended to, so each save holds the complete current
    	// state.
    	savePoint.setContent(stringWriter.toString());
    }

    /**
     * Removes the deletion record of a re-created element from under its composition owner, then
     * walks the element's own deleted children. Each child that resolves again in the model is
     * undeleted recursively, while children still missing stay recorded under it. Iterating over a
     * copy lets children be removed from the live set inside the loop.
     */
    public void removeDeleted(IElement elToUndelete) {
    	ObRef createdRef = new ObRef(elToUndelete);
    	ObRef parent = new ObRef(elToUndelete.getCompositionOwner());
    	Set<ObRef> parentChilds = deletions.get(parent);
    	if(parentChilds != null) {
    		parentChilds.remove(createdRef);
    	}
    	Set<ObRef> deletedChilds = deletions.get(createdRef);
    	if(deletedChilds != null) {
    		for(ObRef child : new ArrayList<ObRef>(deletedChilds)) {
    			IElement childEl = session.getModel().findByRef(child);
    			if(childEl != null) {
    				deletedChilds.remove(child);
    				removeDeleted(childEl);
    			}
    		}
    	}

    }

    /**
     * Reads the note's current content; a parse or lookup failure surfaces as
     * LoadingFailedException and no keeper is returned.
     */
    static ModelChangeKeeper load(IModelingSession session, ILocalNote note, LogService logger) throws LoadingFailedException {
        ModelChangeKeeper ret = new ModelChangeKeeper(session, note, logger);
        new Saver().read(ret, session, note);
        return ret;
    }

    /**
     * Starts with no recorded changes; the note is first written on the next save.
     */
    static ModelChangeKeeper createEmpty(IModelingSession session, ILocalNote note, LogService logger) {
        return new ModelChangeKeeper(session, note, logger);
    }

    public IElement getSaveLocation() {
        return savePoint;
    }

    private void addMoveTo(IElement newParent, IElementMove move) {
        Set<IElementMove> set = movesToMap.get(newParent);
        if (set == null) {
            set = new HashSet<IElementMove>();
            movesToMap.put(newParent, set);
        }
        set.add(move);
    }

    private void addMoveFrom(IElement oldParent, IElementMove move) {
        Set<IElementMove> set = movesFromMap.get(oldParent);
        if (set == null) {
            set = new HashSet<IElementMove>();
            movesFromMap.put(oldParent, set);
        }
        set.add(move);
    }

    /**
     * Answers from the child-to-parent index, using a reference built from the element.
     */
    public boolean isDeleted(IElement element) {
        return deletedElements.containsKey(new ObRef(element));
    }
    
    /**
     * Immutable triple that does not override equals or hashCode, so the move sets compare moves
     * by identity and two moves with the same elements are distinct entries.
     */
    static class ElementMove implements IElementMove {

        private IElement moved;

        private IElement oldParent;

        private IElement newParent;

        public ElementMove(IElement moved, IElement oldParent, IElement newParent) {
            this.moved = moved;
            this.oldParent = oldParent;
            this.newParent = newParent;
        }

        public IElement getMoved() {
            return moved;
        }

        public IElement getNewParent() {
            return newParent;
        }

        public IElement getOldParent() {
            return oldParent;
        }
    }
    
    /**
     * Writes one value per line: the move count, then three element records per move, each either
     * a metaclass name and identifier or the single word null. Next come the count of deletion
     * parents and, for each parent, its reference, its child count and the child references.
     * Example: one move of X from P to Q with no deletions gives eight lines: 1, two lines each
     * for X, P and Q, then 0.
     */
    private static class Saver {
    	/**
    	 * Model used to resolve references; read sets it before any element is read.
    	 */
    	private IModel imodel;

    	public Saver() {
    	}
    	

    	public void write(ModelChangeKeeper keeper, PrintWriter writer) {
    		writer.println(keeper.moveMap.size());
    		for(IElementMove m : keeper.moveMap.values()) {
    			write(m, writer);
    		}
    		writer.println(keeper.deletions.size());
    		for(Map.Entry<ObRef, Set<ObRef>> e : keeper.deletions.entrySet()) {
    			write(e.getKey(), writer);
    			write(e.getValue(), writer);
    		}
    	}

    	private void write(Collection<ObRef> set, PrintWriter writer) {
    		writer.println(set.size());
    		for( ObRef ref : set) {
    			write(ref, writer);
    		}
    	}

    	/**
    	 * Unlike element records, references have no null form when written.
    	 */
    	private void write(ObRef ref, PrintWriter writer) {
    		writer.println(ref.mc);
    		writer.println(ref.uuid);
    	}


    	private void write(IElement element, PrintWriter writer) {
		    if(element == null) {
    			writer.println("null");
    		} else {
    			writer.println(element.getMetaclassName());
        		writer.println(element.getIdentifier());
    		}
    	}

    	private void write(IElementMove move, PrintWriter writer) {
    		write(move.getMoved(), writer);
    		write(move.getOldParent(), writer);
    		write(move.getNewParent(), writer);
    	}


    	/**
    	 * Scanner.next returns the next whitespace-separated token, so a written value must
    	 * contain no whitespace to read back as one line. Scanner keeps IO failures to itself,
    	 * hence the explicit check.
    	 */
    	private String readLine(Scanner scanner) throws IOException {
    		String s = scanner.next();
    		if(scanner.ioException() != null){
    			throw scanner.ioException();
    		}
    		return s;
    	}
    	
    	/**
    	 * Metaclass names whose references are read past and returned as null instead of being
    	 * looked up.
    	 */
    	private final static Collection<String> OBSOLETE_CLASSES = Arrays.asList(new String[] {
    			"DiagramContainer"
    	});
    	private ObRef readObRef(Scanner scanner) throws IOException {
    		String mc = readLine(scanner);
    		if(mc.equals("null")) {
    			return null;
    		}
    		
    		// The identifier line is consumed so the next read starts at the next record.
    		if(OBSOLETE_CLASSES.contains(mc)) {
    			readLine(scanner);
    			return null;
    		}
    		
    		// A name unknown to the metamodel service aborts loading with an IOException.
    		Class<? extends IElement> loadedMetaclass = Modelio.getInstance().getMetamodelService().getMetaclass(mc);
			if(loadedMetaclass == null) {
    		    throw new IOException("Invalid class name: '" + mc + "'");
    		}
			String uuid = readLine(scanner);
    		return new ObRef(mc, uuid);
    	}

    	private IElement readElement(Scanner scanner) throws IOException {
    		ObRef ref = readObRef(scanner);
    		if(ref == null) {
    			return null;
    		}
    		return imodel.findByRef(ref);
    	}

    	private IElementMove readMove(Scanner scanner) throws IOException {
    		IElement moved = readElement(scanner);
    		IElement oldParent = readElement(scanner);
    		IElement newParent = readElement(scanner);
    		// All three records are read before the check so the stream stays aligned even when
    		// the move is dropped.
    		if(moved == null) {
    			return null;
    		}
    		return new ElementMove(moved, oldParent, newParent);
    	}

    	private int readInt(Scanner scanner) throws InputMismatchException, IOException, NoSuchElementException {
			int ret = scanner.nextInt();
    		if(scanner.ioException() != null){
    			throw scanner.ioException();
    		}
    		return ret;
    	}

    	/**
    	 * Empty content leaves the keeper empty. Each failure is wrapped with the content and the
    	 * reader's line count, which is -1 when no reader exists yet. Scanner reads ahead in
    	 * blocks, so that count can be past the failing token.
    	 */
    	public void read(ModelChangeKeeper keeper, IModelingSession session, ILocalNote note) throws LoadingFailedException {
    		String content = null;
			LineNumberReader lineReader = null;
    		int line = -1;
			try {
				content = note.getContent();
    			if(! content.isEmpty()) {
    				lineReader = new LineNumberReader(new StringReader(content));
    				Scanner scanner = new Scanner(lineReader);
    				this.read(scanner, keeper);
    			}
			} catch (ObElementNotFoundException e) {
				if(lineReader != null) {
					line = lineReader.getLineNumber();
				}
				throw new LoadingFailedException(e, content, line);
			} catch (RuntimeException e) {
				if(lineReader != null) {
					line = lineReader.getLineNumber();
				}
				throw new LoadingFailedException(e, content, line);
			} catch (IOException e) {
    			// IO errors arise only on the scanner path, so the reader is already set here.
    			line = lineReader.getLineNumber();
				throw new LoadingFailedException(e, content, line);
			}
    	}

		private void read(Scanner scanner, ModelChangeKeeper keeper) throws InputMismatchException, IOException, NoSuchElementException {
			IElementMove move;
			// Set first because readElement resolves references through it.
			this.imodel = keeper.session.getModel();
    		int nbMoves = readInt(scanner);
    		for(int i = 0 ; i < nbMoves ; i++) {
    			move = readMove(scanner);
    			if(move != null) {
        			// Loaded moves go through addMove, so no merging or cancelling happens on
        			// reload.
        			keeper.addMove(move);
    			}
    		}
    		int nbDel = readInt(scanner);
    		for(int i = 0 ; i < nbDel ; i++) {
    			// The parent reference is read once and shared by all the child references that
    			// follow its count.
    			ObRef parent = readObRef(scanner);
    			int nbDeletedChildren = readInt(scanner);
    			for(int j = 0 ; j < nbDeletedChildren ; j++) {
    				ObRef deletedChild = readObRef(scanner);
        			keeper.addDeleted(deletedChild, parent);
    			}
    		}
    	}
    }
}
