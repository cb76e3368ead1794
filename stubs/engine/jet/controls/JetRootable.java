/*
 * Stand-in for the report engine's JetRootable: the root object of a saved tree, with a reference
 * count, a cache flag and a format version.
 */
package jet.controls;

public interface JetRootable {
	int getRefCount();

	void refer();

	void free();

	void setCached(boolean cached);

	boolean isCached();

	void setVersion(int version);

	int getVersion();
}
