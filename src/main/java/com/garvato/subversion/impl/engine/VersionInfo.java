package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.modelio.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Handles some of the version information for the plugin. 
 */
public class VersionInfo {
    
    /** Modelio MetamodelVersion */
    private int mmVersion;
    
    /** Modelio Working copy format. */
    private int wcFormat;

    /** Modelio Version used to create or upgrade the working copy */
    private Version modelioVersion;

    /** Subversion plugin version used to create or upgrade the working copy */
    private Version moduleVersion;

    private static final String PROP_MMVERSION = "VersionInfo.mm";
    private static final String PROP_WCVERSION = "VersionInfo.wc";
    private static final String PROP_MODELIOVERSION = "VersionInfo.modelio";
    private static final String PROP_MODULEVERSION = "VersionInfo.module";

    /**
     * Must stay non-zero, because a wcFormat of 0 marks a null info.
     */
    private static final int LATEST_FORMAT = 1;


    /**
     * Constructs an object to handles VersionId.
     */
    private VersionInfo(){
        // Nothing
    }
    
    /**
     * Get the metamodel Version
     * @return the Metamodel version
     */
    public int getMmVersion() {
		return mmVersion;
	}
    
    /**
     * Get the working Copy format.
     * @return the working Copy format
     */
    public int getWcFormat() {
        return wcFormat;
    }
    
    /**
     * Get the modelio version
     * @return the modelio version
     */
    public Version getModelioVersion() {
		return modelioVersion;
	}

    /**
     * Get the subversion plugin version for the working copy
     * @return the subversion plugin version
     */
    public Version getModuleVersion() {
		return moduleVersion;
	}
    
    
    /**
     * Read the version info from a versionInfo file
     * @param versionFile the version file path
     * @return The version info
     * @throws IOException if the file could not be read
     */
    public static VersionInfo read(Path versionFile) throws IOException {
        Properties props = new Properties();
        // A missing file leaves the properties empty, which read(Properties) turns into a null
        // info.
        if (Files.isRegularFile(versionFile)) {
            try(InputStream is = Files.newInputStream(versionFile)) {
                props.load(is);
            }
        }
        return read(props);        
    }
    
    /**
     * Read the version info from a Properties file
     * @param props the version properties to read
     * @return The version Info
     */
    public static VersionInfo read(Properties props) {
        VersionInfo ret = new VersionInfo();
        // The wc key alone decides whether the other keys are read. If it is present, a missing mm
        // key makes parseInt throw NumberFormatException. Only the module version is optional.
        if (props.getProperty(PROP_WCVERSION) != null) {
            ret.mmVersion = Integer.parseInt(props.getProperty(PROP_MMVERSION));

            ret.wcFormat = Integer.parseInt(props.getProperty(PROP_WCVERSION));
            ret.modelioVersion = new Version(props.getProperty(PROP_MODELIOVERSION));
            String p = props.getProperty(PROP_MODULEVERSION);
            ret.moduleVersion = p==null ? null : new Version(p);
        }
        else {
            // empty version id
            ret.mmVersion = 0;
            ret.wcFormat = 0;
            ret.modelioVersion = null;
            ret.moduleVersion = null;
        }
        
        return ret;
    }

    /**
     * Write the version info into a versionInfo file
     * @param to the version file path
     * @throws IOException if the file could not be written
     */
    public void write (Path to) throws IOException {
        Properties props = new Properties();
        write(props);
        try(OutputStream os = Files.newOutputStream(to)) {
            props.store(os, null);
        }
    }
    
    /**
     * Write the version info into version properties
     * @param to the version properties to write into
     */
    public void write (Properties to) {
        // This dereferences modelioVersion, so it needs an info from getLatest or one read from a
        // file that had the version keys.
        to.setProperty(PROP_WCVERSION, Integer.toString(wcFormat));
        to.setProperty(PROP_MMVERSION, Integer.toString(mmVersion));
        to.setProperty(PROP_MODELIOVERSION, modelioVersion.toString());
        // The module key is left out when the version is null, and read() maps its absence back to
        // null.
        if (moduleVersion != null)
            to.setProperty(PROP_MODULEVERSION, moduleVersion.toString());
    }
    
    /**
     * Get the latest version Id
     * @param latestModuleVersion Latest Module version. 
     * @return the latest version ID
     */
    public static VersionInfo getLatest(Version latestModuleVersion) {
        VersionInfo latest = new VersionInfo();
        latest.modelioVersion = Modelio.getInstance().getContext().getVersion();
        latest.mmVersion = latest.modelioVersion.getMetamodelVersion();
        latest.moduleVersion = latestModuleVersion;
        latest.wcFormat= LATEST_FORMAT;
        return latest;
    }
    
    /**
     * Check if this is a version Id ( for an empty working copy )
     * @return <code> true </code> it this version Id does not represent a working copy.
     */
    public boolean isNull() {
        // This is true for infos read without the wc key, or with wc stored as 0.
        if ( wcFormat == 0)
            return true;
        else
            return false;
    }
   
    /**
     * moduleVersion is left out here and in equals, so infos differing only by plugin version are
     * equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mmVersion;
        result = prime * result + ((modelioVersion == null) ? 0 : modelioVersion.hashCode());
        result = prime * result + wcFormat;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VersionInfo other = (VersionInfo) obj;
        if (mmVersion != other.mmVersion)
            return false;
        if (modelioVersion == null) {
            if (other.modelioVersion != null)
                return false;
        }
        else if (!modelioVersion.equals(other.modelioVersion))
            return false;
        if (wcFormat != other.wcFormat)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Absent versions print as "null", for example "null/null/0" for a null info.
        return modelioVersion + "/" + moduleVersion + "/" + wcFormat;
    }
    
    
    /**
     * Utility function to the current location of the version.conf file
     * @param workingCopyPath the working copy repository path.
     * @return The version.conf file path.
     */
    public static Path getRepositoryVersionPath(Path workingCopyPath) {
        // For a working copy at /p/wc this gives /p/wc/admin/version.conf.
        return workingCopyPath.resolve("admin").resolve("version.conf");
    }
    
}
