/*
 * Describes a view's place in a hierarchy as a list of PathNode entries plus an integer index
 * path. It is built directly or parsed from JSON, and toJson writes it back. toPathString renders
 * the index path as slash-separated numbers, and getDepth is the path's length. Equality compares
 * the node lists position by position. When checkIndex is set on the receiving instance, nodes
 * with matching index fields also count as equal.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodePath {
    private List<PathNode> nodes;
    private List<Integer> indexPath;
    /**
     * Only affects equals called on this instance, so a.equals(b) and b.equals(a) can differ.
     * Defaults to false.
     */
    private boolean checkIndex;

    public NodePath(List<PathNode> nodes, List<Integer> indexPath) {
        this.nodes = nodes;
        this.indexPath = indexPath;
    }

    public NodePath(JSONObject from) {
        try {
            // After parsing, nodes is a list even when the key is missing, while indexPath stays
            // null without its key.
            nodes = new ArrayList<>();
            JSONArray jsonNodes = from.optJSONArray("nodes");
            if (jsonNodes != null) {
                for (int index = 0; index < jsonNodes.length(); index++) {
                    JSONObject node = jsonNodes.optJSONObject(index);
                    if (node != null) {
                        PathNode pathNode = new PathNode(node);
                        nodes.add(pathNode);
                    }
                }
            }
            JSONArray indexArray = from.optJSONArray("indexPath");
            if (indexArray != null) {
                indexPath = new ArrayList<>();
                for (int index = 0; index < indexArray.length(); index++) {
                    // Entries that are not numbers read as 0.
                    indexPath.add(indexArray.optInt(index));
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            if (nodes != null) {
                JSONArray nodesArray = new JSONArray();
                for (PathNode node : nodes) {
                    nodesArray.put(node.toJson());
                }
                result.put("nodes", nodesArray);
            }
            // A null list is left out of the output, so an object parsed without indexPath is
            // written back without it.
            if (indexPath != null) {
                JSONArray indexArray = new JSONArray();
                for (Integer integer : indexPath) {
                    indexArray.put(integer);
                }
                result.put("indexPath", indexArray);
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
            result = null;
        }
        return result;
    }

    public void setCheckIndex(boolean checkIndex) {
        this.checkIndex = checkIndex;
    }

    /**
     * For indexPath [0, 3, 1] this gives "/0/3/1", and an empty list gives "". It needs a non-null
     * indexPath, as getDepth does.
     */
    @SuppressLint("DefaultLocale")
    public String toPathString() {

        StringBuilder builder = new StringBuilder();
        for (Integer integer : indexPath) {
            builder.append(String.format("/%d", integer));
        }
        return builder.toString();
    }

    public int getDepth() {
        return indexPath.size();
    }

    public List<PathNode> getNodes() {
        return nodes;
    }

    public List<Integer> getIndexPath() {
        return indexPath;
    }

    @Override
    public boolean equals(Object obj) {

        boolean result = false;
        // Lists of different length never match. Otherwise each pair is compared, and the first
        // mismatch ends the loop.
        if (obj instanceof NodePath) {
            List<PathNode> targetNodes = ((NodePath) obj).getNodes();
            if (targetNodes.size() == getNodes().size()) {
                result = true;
                for (int i = 0; i < targetNodes.size(); i++) {
                    // With checkIndex, an equal index alone is enough, even when class names
                    // differ. Otherwise PathNode.equals requires both index and class name to
                    // match.
                    boolean isEqual =
                            (checkIndex && nodes.get(i).getIndex() == targetNodes.get(i).getIndex())
                                    || targetNodes.get(i).equals(nodes.get(i));
                    if (!isEqual) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

}
