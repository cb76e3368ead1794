package jet.server.intf.resource;

import java.util.Vector;

/**
 * A folder of the resource tree, or a resource holding its versions.
 */
public interface Folder extends Node {
	void addChild(Node node);

	boolean removeChild(Node node);

	boolean hasChild(String name);

	Node getChild(String name);

	Vector getChildren();

	void replaceChildName(String oldName, String newName);

	String getRealPath();

	void setRealPath(String realPath);

	boolean isShared();

	int getMaxVersionAmount();

	void setMaxVersionAmount(int amount);
}
