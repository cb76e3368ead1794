package jet.server.util.ui;

/**
 * The aliases of one principal as a tree: the tree, named by its id, holds the root alias node,
 * whose children are the aliases below it.
 */
public class AliasTree extends UITree {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final AliasNode root;

	/** A tree whose root node is the alias at aliasPath, shown as aliasName. */
	public AliasTree(String id, String name, String aliasPath, String aliasName, String resourcePath,
			String nodeType, String hidden) {
		super(name, aliasPath);
		this.id = id;
		this.root = new AliasNode(aliasPath, aliasName, resourcePath, nodeType, hidden);
		addChild(root);
	}

	public AliasNode getRoot() {
		return root;
	}
}
