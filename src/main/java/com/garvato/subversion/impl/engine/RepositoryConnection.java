package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.analyst.IAnalystProject;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.subversion.impl.utils.ModelUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public class RepositoryConnection {
	/**
	 * The type of Local Note used to record CMS connections.
	 */
	public static final String NOTE_TYPE = "svn.connection";

	/**
	 * The file of the project space that keeps the password, out of the model.
	 */
	private static final String PASSWORD_FILE = ".svnpassword";
	
	private String login;
	private String password;
	private String repository;
	private IModelElement root;
	private File workingcopy;
	private File passwordFile;
	private VersionInfo localFormat;
	
	/**
	 * Reads a connection from this root element.
	 * If it not possible read connection information, {@link NoRepositoryConnectionException} is thrown.
	 * @param projectSpace the root folder of the project.
	 * @param projectRoot the element bound to the model.
	 * @throws NoRepositoryConnectionException if no connection information is available.
	 * @throws IOException if an I/O error occurs
	 */
	public RepositoryConnection(File projectSpace, IModelElement projectRoot) throws NoRepositoryConnectionException, IOException {
		ILocalNote cnxNote = ModelUtils.getFirstLocalNote(projectRoot,NOTE_TYPE);
		this.root = projectRoot;
		if(cnxNote == null) {
			throw new NoRepositoryConnectionException(projectRoot);
		}
		Properties prop = new Properties();
		prop.load(new ByteArrayInputStream(cnxNote.getContent().getBytes()));
		this.repository = prop.getProperty("repository");
		this.login = prop.getProperty("login");
		this.passwordFile = new File(projectSpace, PASSWORD_FILE);
		// A note saved before the password was kept apart still holds it.
		this.password = this.passwordFile.isFile() ? Files.readString(this.passwordFile.toPath()) : prop.getProperty("password");
		this.workingcopy = new File(projectSpace,".projectdata");
		this.localFormat = VersionInfo.read(prop);
	}

	/**
	 * Creates a new connection.
	 * @param projectSpace the root folder of the project.
	 * @param projectRoot the element bound to the model.
	 * @param login the name of the user making the connection.
	 * @param password the password of the user.
	 * @param repository the url of the repository.
	 * @param format information regarding the local format.
	 */
	public RepositoryConnection(File projectSpace,
								IModelElement projectRoot, 
								String login, 
								String password, 
								String repository, 
								VersionInfo format) {
		this.root = projectRoot;
		this.login = login;
		this.password = password;
		this.repository = repository;
		this.workingcopy = new File(projectSpace,".projectdata");
		this.passwordFile = new File(projectSpace, PASSWORD_FILE);
		this.localFormat = format;
	}

	/**
	 * Saves changes to the model, and the password to a file of the project space that only its
	 * owner may read.
	 * @throws IOException an I/O error occurs 
	 */
	public void save() throws IOException {
		ILocalNote cnxNote = ModelUtils.getFirstLocalNote(root,NOTE_TYPE);
		
		if(cnxNote == null){
			throw new IllegalArgumentException("\'" + root.getName() + "\' " + root.getMetaclassName()  + " is not connected to a repository");
		}
		Properties prop = new Properties();
		prop.setProperty("repository", this.repository);
		if (this.login != null) {
			prop.setProperty("login", this.login);
		}
		this.localFormat.write(prop);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		prop.store(stream, "");
		cnxNote.setContent(stream.toString());
		Files.deleteIfExists(this.passwordFile.toPath());
		if (this.password != null) {
			Files.createFile(this.passwordFile.toPath());
			this.passwordFile.setReadable(false, false);
			this.passwordFile.setReadable(true, true);
			Files.writeString(this.passwordFile.toPath(), this.password);
		}
	}

	/**
	 * Gets the user name.
	 * @return the user name
	 */
	public String getLogin() {
		return login;
	}

    /**
     * Gets the user password.
     * @return the password of the user.
     */
	public String getPassword() {
		return password;
	}

	/**
	 * Gets the url of the repository.
	 * @return the url of the resporitory.
	 */
	public String getRepository() {
		return repository;
	}

	
	/**
	 * Gets the element bound to the model.
	 * @return the element bound to the model.
	 */
	public IModelElement getRoot() {
		return root;
	}
	
	
	/**
	 * Gets the cms folder of the model.
	 * @return the working copy.
	 */
	public File getWorkingCopy() {
		return workingcopy;
	}


	/**
	 * Gets the local information regarding the local format of the cms driver.
	 * @return the local format information.
	 */
	public VersionInfo getLocalFormat() {
		return this.localFormat;
	}

	
	/**
	 * Sets the local information regarding the local format of the cms driver.
	 * @param localFormat the new local format information.
	 */
	public void setLocalFormat(VersionInfo localFormat) {
		this.localFormat = localFormat;
	}

	/**
	 * Looks for a model element with connection.
	 * The element should be either given or be parent of the given element.
	 * For instance, this is designed to test if a model element is an MDA project or an element of project.
	 * @param proj parent element to scan.
	 * @param repositoryRoot element to scan.
	 * @return an element bound to a repository.
	 */
	public static IModelElement findConnection(IProject proj, IModelElement repositoryRoot) {
		ILocalNote cnxNote = ModelUtils.getFirstLocalNote(repositoryRoot, RepositoryConnection.NOTE_TYPE);
		if(cnxNote != null)
			return repositoryRoot;
		cnxNote = ModelUtils.getFirstLocalNote(proj, RepositoryConnection.NOTE_TYPE);
		if(cnxNote != null) {
				// Test if the element is a model root
				if(proj.getModel().equals(repositoryRoot))
					return proj;				
				IAnalystProject rp = proj.getRootRequirement();
				if(rp != null) {
					if(rp.equals(repositoryRoot))
						return proj;
					// Deal with requirement nodes
					if(repositoryRoot.equals(rp.getRequirementRoot()))
						return proj;
					// Deal with dictionary nodes
					if(repositoryRoot.equals(rp.getDictionaryRoot()))
						return proj;
				}
		    
		}
		return null;
	}

	/**
	 * Updates the element bound to the repository.
	 * Warning: be careful to change the elements bound to a repository!
	 * @param newRoot the new element bound to the repository.
	 * @see #RepositoryConnection(File, IModelElement)
	 */
	public void setRoot(IModelElement newRoot) {
		this.root = newRoot;	
	}

	
}
