// Stand-in for the host modeler: a version number.
package com.garvato.modelio.api.modelio;

/**
 * A version "major.minor.build.metamodel"; missing trailing parts read as 0. toString() gives the
 * four parts, which the String constructor reads back.
 */
public class Version {

	private final int major;

	private final int minor;

	private final int build;

	private final int metamodel;

	public Version(String version) {
		String[] parts = version.trim().split("\\.");
		int[] v = new int[4];
		for (int i = 0; i < parts.length && i < 4; i++) {
			v[i] = Integer.parseInt(parts[i]);
		}
		this.major = v[0];
		this.minor = v[1];
		this.build = v[2];
		this.metamodel = v[3];
	}

	public int getMajorVersion() {
		return this.major;
	}

	public int getMinorVersion() {
		return this.minor;
	}

	public int getBuildVersion() {
		return this.build;
	}

	public int getMetamodelVersion() {
		return this.metamodel;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}
		Version o = (Version) obj;
		return this.major == o.major && this.minor == o.minor && this.build == o.build
				&& this.metamodel == o.metamodel;
	}

	@Override
	public int hashCode() {
		return ((this.major * 31 + this.minor) * 31 + this.build) * 31 + this.metamodel;
	}

	@Override
	public String toString() {
		return this.major + "." + this.minor + "." + this.build + "." + this.metamodel;
	}
}
