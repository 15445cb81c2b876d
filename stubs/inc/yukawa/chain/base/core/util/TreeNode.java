/* Stand-in for the chain library's TreeNode (the real one can't be had): a node of a tree and its children. */
package inc.yukawa.chain.base.core.util;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {

    private final T data;
    private final List<TreeNode<T>> children = new ArrayList<>();

    public TreeNode(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    public void addChild(TreeNode<T> child) {
        children.add(child);
    }
}
