package jet.server.util.ui;

/**
 * A node of an AliasTree: an alias with the resource it stands for, the resource's node type and
 * its hidden flag.
 */
public class AliasNode extends UITree {
	private static final long serialVersionUID = 1L;

	private final String resourcePath;
	private final String nodeType;
	private final String hidden;

	/** The node named name at aliasPath. */
	public AliasNode(String aliasPath, String name, String resourcePath, String nodeType, String hidden) {
		super(name, aliasPath);
		this.resourcePath = resourcePath;
		this.nodeType = nodeType;
		this.hidden = hidden;
	}

	/** Appends a child node and returns it. */
	public AliasNode addChild(String aliasPath, String name, String resourcePath, String nodeType, String hidden) {
		AliasNode child = new AliasNode(aliasPath, name, resourcePath, nodeType, hidden);
		addChild(child);
		return child;
	}
}
