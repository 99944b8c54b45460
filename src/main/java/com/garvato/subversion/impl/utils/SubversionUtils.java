package com.garvato.subversion.impl.utils;

import com.garvato.modelio.api.model.analyst.IAnalystProject;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.i18n.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;

/**
 * This class gives static methods for utilities for Subversion module.
 */
public class SubversionUtils {

    /**
     * Constructor.
     */
    private SubversionUtils() {
    }

    /**
     * Returns if element has a link to cms node.
     * 
     * @param element
     *            the considered element.
     * @return true if it has a link, false otherwise.
     */
    public static boolean isCmsNode(IElement element) {
	return element.getElementStatus().isCmsNode();
    }

    /**
     * Deletes the given file, or the given directory with all its files and
     * subdirectories.
     * 
     * @param file
     *            file or directory to delete
     * @throws IOException
     *             when a directory cannot be deleted
     */
    @Deprecated
    public static void delete(File file) throws IOException {
	if (file.isFile()) {
	    file.delete();
	} else if (file.isDirectory()) {
	    // Children are deleted first so the directory is empty before its own delete.
	    for (final File subFile : file.listFiles()) {
		delete(subFile);
	    }
	    if (!file.delete()) {
		throw new IOException(Messages.getString("Error.CannotDeleteFile", file.getPath()));
	    }
	}
    }

    /**
     * Deletes the given path with all its files and subdirectories. Does
     * nothing if the path does not exist.
     * 
     * @param aPath
     *            directory to delete
     * @throws IOException
     *             when a file cannot be deleted
     * @throws FileSystemException
     *             when a file cannot be deleted
     */
    public static void delete(final Path aPath) throws FileSystemException, IOException {
	// A missing path returns silently instead of failing when the walk reaches the start path.
	if (!Files.exists(aPath)) {
	    return;
	}
	// Files are deleted as they are visited and a directory only after its entries, so it is empty
	// by the time it is deleted.
	final FileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
	    @Override
	    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
		Files.delete(file);
		return FileVisitResult.CONTINUE;
	    }

	    @Override
	    public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
		// Only a directory whose entries were all listed is deleted; otherwise the superclass call
		// rethrows exc and the walk stops there.
		if (exc == null) {
		    Files.delete(dir);
		}
		return super.postVisitDirectory(dir, exc);
	    }
	};
	// Links are not followed, so a link is deleted itself and not its target; a plain file path
	// deletes just that file.
	Files.walkFileTree(aPath, visitor);
    }

    /**
     * Tells whether a given element is at a visible root level (ie: it has no
     * composition owner, or its owner is a project).
     * 
     * @param el
     *            the element to check
     * @return <code>true</code> if it is a root owner, <code>false</code>
     *         otherwise.
     */
    public static boolean isVisibleRoot(IElement el) {
	final IElement parent = el.getCompositionOwner();

	if (parent == null) {
	    return true;
	}
	if (parent instanceof IProject) {
	    return true;
	}
	if (parent instanceof IAnalystProject) {
	    return true;
	}
	return false;
    }

    /**
     * Internationalize exception message.
     * 
     * @param e
     *            error to internationalize.
     * @return internationalized message.
     */
    public static String getLocalizedMessage(Throwable e) {
	if (e instanceof FileSystemException) {
	    FileSystemException ee = (FileSystemException) e;

	    // The message key is the exception class name, for example
	    // "java.nio.file.NoSuchFileException", given file, other file and reason, any of which may
	    // be null.
	    return Messages.getString(e.getClass().getName(), ee.getFile(), ee.getOtherFile(), ee.getReason());
	} else {
	    // Falls back to toString() when there is no localized message.
	    String msg = e.getLocalizedMessage();

	    if (msg == null) {
		msg = e.toString();
	    }

	    if (msg == null) {
		msg = "No message";
	    }

	    return msg;
	}

    }

    /**
     * Says if at least one element is visible root.
     * 
     * @see #isVisibleRoot(IElement)
     * @param elements
     *            the elements to check.
     * @return true if at least one element is a visible root.
     */
    public static boolean hasAVisibleRoot(Collection<IElement> elements) {
	// An empty collection gives false; the loop stops at the first root found.
	for (IElement el : elements) {
	    if (isVisibleRoot(el)) {
		return true;
	    }
	}
	return false;
    }
}
