package abbi.io.abbisdk;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ViewPath class provides methods to build and traverse XPath representations of views
 * within an application's view hierarchy.
 * It is useful for generating paths that describe the location of views within the hierarchy and for
 * finding views based on these paths.
 */
public class ViewPath {

    /**
     * Builds XPath representation of view's location in view tree.
     *
     * @param view instance for which to build the XPath.
     *
     * @return {@link NodePath} instance describing view's location.
     */
    public static NodePath buildXPath(View view) {
        // Nodes run from the outermost level down to the view. The topmost ViewGroup is not a
        // node, so paths are relative to it.
        List<PathNode> down = new ArrayList<>();
        List<Integer> indexPath = new ArrayList<>();
        ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
        while (parent != null) {
            // build down path
            String className = ViewUtils.getClassTag(view.getClass());
            int id = view.getId();
            // The index counts earlier siblings with the same class tag, ignoring case. Untagged
            // siblings count only when this view's tag is empty too. For siblings [TextView,
            // Button, TextView(view)], index = 1.
            int index = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) == view) {
                    break;
                }

                if (ViewUtils.getClassTag(parent.getChildAt(i).getClass()) != null) {
                    if (ViewUtils.getClassTag(parent.getChildAt(i).getClass()).equalsIgnoreCase(className)) {
                        index++;
                    }
                } else if (TextUtils.isEmpty(className)) {
                    index++;
                }
            }

            down.add(0, new PathNode(id, className, index));

            // The raw child index is kept in parallel for index-only lookups.
            indexPath.add(0, parent.indexOfChild(view));

            if (parent.getParent() != null && parent.getParent() instanceof ViewGroup) {
                view = parent;
                parent = (ViewGroup) parent.getParent();
            } else {
                break;
            }

        }

        return new NodePath(down, indexPath);
    }

    private static boolean isUnnamedNode(View child, PathNode node) {
        return ViewUtils.getClassTag(child.getClass()) == null && TextUtils.isEmpty(node.getClassName());
    }

    /**
     * Finds view by its {@link NodePath} representation and returns it.
     *
     * @param root the root {@link View} for search.
     * @param xPath the XPath of target view.
     *
     * @return View described by xPath. <code>null</code> if not found.
     */
    public static View findByXPath(View root, NodePath xPath) {
        // Each step matches children by class tag, or both untagged, until the node's per-class
        // index is reached. Node ids are not checked. Any step that finds no child gives null.
        if (xPath != null && xPath.getNodes() != null && xPath.getNodes().size() != 0) {
            View current = root;
            // loop thru the xPath nodes
            Iterator<PathNode> iterator = xPath.getNodes().iterator();
            while (iterator.hasNext()) {
                PathNode node = iterator.next();
                if (current instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) current;
                    boolean found = false;
                    int index = 0;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);

                        if (isUnnamedNode(child, node) || (ViewUtils.getClassTag(child.getClass()) != null &&
                                ViewUtils.getClassTag(child.getClass()).equalsIgnoreCase(node.getClassName()))) {
                            if (index == node.getIndex()) {
                                found = true;
                                current = child;
                                break;
                            } else {
                                index++;
                            }
                        }
                    }

                    if (!found) {
                        current = null;
                        break;
                    }
                } else {
                    current = null;
                    break;
                }
            }

            return current;
        }

        return null;
    }

    /**
     * Finds the view by its hierarchical path index and returns it.
     *
     * @param root The root {@link View} for the search.
     * @param xPath The XPath of the target view.
     *
     * @return The view described by the XPath, or <code>null</code> if not found.
     */
    public static View findByIndexPath(View root, NodePath xPath) {
        // Follows raw child indexes from the root and ignores class tags. A missing child or a
        // non-group view along the way gives null.
        if (xPath != null && xPath.getIndexPath() != null && xPath.getIndexPath().size() != 0) {
            View current = root;
            // loop thru the index path
            Iterator<Integer> iterator = xPath.getIndexPath().iterator();
            while (iterator.hasNext()) {
                Integer index = iterator.next();
                if (current instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) current;
                    if (index < group.getChildCount()) {
                        current = group.getChildAt(index);
                    }else {
                        current = null;
                        break;
                    }
                } else {
                    current = null;
                    break;
                }
            }

            return current;
        }

        return null;
    }

}
