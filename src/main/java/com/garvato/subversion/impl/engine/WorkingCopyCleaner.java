package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IExternDocument;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * This class manages actions to clean up a working copy.
 */
class WorkingCopyCleaner {

    /**
     * Clean the working copy.
     * @param workingCopy The working copy to clean (it is fully deleted)
     * @param coreSession The modelio session in which the project is opened.
     * @throws IOException If the workingCopy could not be cleaned.
     */
    public static void cleanWorkingCopy(File workingCopy, IModelingSession coreSession) throws IOException {
        // Save rich nodes to recreate after
        List <IElement> richNotes = coreSession.getModel().findByClass (IExternDocument.class);

        // Documents are backed up under the project's tmp/work. It is emptied first so copies from
        // an earlier run are not restored.
        Path projectPath = coreSession.getProjectSpacePath().toPath ();
        Path bakDir = projectPath.resolve("tmp").resolve("work");
        
        if (Files.isDirectory(bakDir))
            SubversionUtils.delete(bakDir) ;

        
        for (IElement el : richNotes ) {
            IExternDocument d = (IExternDocument) el ;
            // Document paths are relative to the project space, and the backup mirrors that
            // relative path.
            Path path = projectPath.resolve(d.getFile().getPath ()) ;
            Path bakFile = bakDir.resolve(d.getFile().getPath ()) ;
            Files.createDirectories(bakFile.getParent ());
            // Documents whose file is missing are not backed up, and the restore loop skips them.
            if (Files.isRegularFile(path))
                Files.copy(path, bakFile, StandardCopyOption.REPLACE_EXISTING) ;
        }

        // Delete and create an empty working copy
        SubversionUtils.delete(workingCopy.toPath());
        // The result of mkdirs is not checked.
        workingCopy.mkdirs();
        
        // Recreate rich nodes
        for (IElement el : richNotes) {
            IExternDocument d = (IExternDocument) el ;
            Path path = projectPath.resolve(d.getFile().getPath ()) ;
            Path bakFile = bakDir.resolve(d.getFile().getPath ()) ;
            if (Files.isRegularFile(bakFile)) {
                Files.createDirectories(path.getParent ());
                // A file outside the deleted working copy still exists and is replaced. The backups
                // are left in tmp/work afterwards.
                Files.copy(bakFile, path, StandardCopyOption.REPLACE_EXISTING) ;
            }
        }
    }

}
