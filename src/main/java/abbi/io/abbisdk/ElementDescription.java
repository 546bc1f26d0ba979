/*
 * Describes one captured UI element so it can be found again later: by a view path through the
 * hierarchy and a list position, by resource id, class name, parent index and node path, or by an
 * attached web element. Instances are built from live Activity and Fragment objects, from explicit
 * fields, by copying another instance, or from JSON, and toJson writes the same keys back so the
 * JSON constructor can restore them. Equality compares the serialized JSON text. A nested listDesc
 * describes the enclosing list with this same structure and is serialized recursively.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementDescription {

    /**
     * JSON key names shared by toJson and the JSON constructor; renaming one changes the stored
     * format, and older data will no longer load into that field.
     */
    private final String screenKey = "screen";

    private final String activityKey = "activity";

    private final String inputKey = "isInput";

    private final String fragmentKey = "fragment";

    private final String pathKey = "path";

    private final String indexOfListInPathKey = "indexOfListInPath";

    private final String viewPositionInListKey = "viewPositionInList";

    private final String textKey = "text";

    private final String webElemDescKey = "webElemDesc";

    private final String isOnDialogKey = "isOnDialog";

    private final String versionKey = "version";

    private final String idKey = "id";

    private final String idNameKey = "id_name";

    private final String classNameKey = "class_name";

    private final String indexOnParentKey = "index_on_parent";

    private final String xpathKey = "xpath";

    private final String listDescKey = "list_desc";

    private final String orientationKey = "orientation";

    private String screen;

    private String activityName;

    private String fragmentName;

    private List<MappedView> path;

    /**
     * Index of the list inside path; -1 means the element is not in a list, as tested by
     * hasListIndex.
     */
    private int indexOfListInPath;

    private int viewPositionInList;

    private String text;

    /**
     * Resource id; the JSON constructor uses -1 when the key is absent.
     */
    private int id;

    private String idName;

    private String className;

    private int indexOnParent;

    private ElementInfo webElemDesc;

    private NodePath xpath;

    private ElementDescription listDesc;

    /**
     * Raw flag kept for serialization; isInput prefers the web element's answer when one is
     * attached.
     */
    private boolean input = false;

    private boolean onDialog;

    /**
     * 1 for path-based descriptions, 2 for the id and node-path form built by the explicit-field
     * constructor.
     */
    private int version;

    private int orientation;

    /**
     * A new empty description is tagged as version 1; all other fields keep their Java defaults.
     */
    public ElementDescription() {
        version = 1;
    }

    /**
     * Copies field by field through the getters. path, webElemDesc, xpath and listDesc are
     * assigned as references, so the copy shares those objects with dsc. input is taken from
     * isInput(), so if dsc has a web element, that element's answer is stored. A null dsc leaves
     * every field at its default, including version 0.
     */
    public ElementDescription(ElementDescription dsc) {
        if (dsc != null) {
            screen = dsc.getScreen();
            activityName = dsc.getActivityName();
            input = dsc.isInput();
            fragmentName = dsc.getFragmentName();
            path = dsc.getPath();
            indexOfListInPath = dsc.getIndexOfListInPath();
            viewPositionInList = dsc.getViewPositionInList();
            text = dsc.getText();
            webElemDesc = dsc.getWebElemDesc();
            onDialog = dsc.isOnDialog();
            version = dsc.getVersion();
            idName = dsc.getIdName();
            id = dsc.getId();
            className = dsc.getClassName();
            indexOnParent = dsc.getIndexOnParent();
            xpath = dsc.getXpath();
            listDesc = dsc.getListDesc();
            orientation = dsc.getOrientation();
        }
    }

    /**
     * Reads each key with opt methods, so missing keys fall back to empty strings, false or 0. The
     * exceptions are version, which defaults to 1, and id, which defaults to -1. A missing
     * indexOfListInPath therefore reads as 0, which hasListIndex counts as a list index. An
     * exception is logged and stops reading, leaving later fields at their defaults. A null j
     * leaves version at 0.
     */
    public ElementDescription(JSONObject j) {
        if (j != null) {
            try {
                screen = j.optString(screenKey);
                activityName = j.optString(activityKey);
                input = j.optBoolean(inputKey);
                fragmentName = j.optString(fragmentKey);
                JSONArray _path = j.optJSONArray(pathKey);
                if (_path != null) {
                    path = MappedView.listFromJson(_path);
                }
                indexOfListInPath = j.optInt(indexOfListInPathKey);
                viewPositionInList = j.optInt(viewPositionInListKey);
                text = j.optString(textKey);
                onDialog = j.optBoolean(isOnDialogKey);
                version = j.optInt(versionKey, 1);
                id = j.optInt(idKey, -1);
                idName = j.optString(idNameKey);
                className = j.optString(classNameKey);
                indexOnParent = j.optInt(indexOnParentKey);
                // The web element is stored as JSON text (see toJson) and rebuilt by passing that
                // text to ElementInfo; an empty or missing value leaves webElemDesc null.
                String webElem = j.optString(webElemDescKey);
                if (!TextUtils.isEmpty(webElem)) {
                    webElemDesc = new ElementInfo(webElem, null);
                }
                JSONObject _xpath = j.optJSONObject(xpathKey);
                xpath = (_xpath != null ? new NodePath(_xpath) : null);
                // listDesc is parsed by recursing into this constructor, so nested list
                // descriptions of any depth are restored.
                _xpath = j.optJSONObject(listDescKey);
                listDesc = (_xpath != null ? new ElementDescription(_xpath) : null);
                orientation = j.optInt(orientationKey);
            } catch (Exception e) {
                AbbiLog.error(e.toString());
            }
        }
    }

    /**
     * Builds a version 2 description keyed by id, idName, className, parent index and node path.
     * path is left null and indexOfListInPath stays 0, while position fills viewPositionInList.
     */
    public ElementDescription(String activityName, String fragmentName, String text, int id, String idName, String className, int indexOnParent, boolean isOnDialog, NodePath xpath, ElementDescription listDesc, int position) {
        this.id = id;
        this.idName = idName;
        this.className = className;
        this.text = text;
        this.onDialog = isOnDialog;
        this.activityName = activityName;
        this.fragmentName = fragmentName;
        this.indexOnParent = indexOnParent;
        this.version = 2;
        this.xpath = xpath;
        this.listDesc = listDesc;
        this.viewPositionInList = position;
    }

    /**
     * Builds a version 1 path-based description; activity must not be null. Class names come from
     * getCanonicalName, which returns null for anonymous or local classes.
     */
    public ElementDescription(Activity activity, @Nullable Fragment fragment, List<MappedView> path, int indexOfListInPath, int viewPositionInList, @Nullable String text, boolean isOnDialog) {
        this.activityName = activity.getClass().getCanonicalName();
        this.fragmentName = fragment != null ? fragment.getClass().getCanonicalName() : null;
        this.path = path;
        this.indexOfListInPath = indexOfListInPath;
        this.viewPositionInList = viewPositionInList;
        this.text = text;
        this.onDialog = isOnDialog;
        this.version = 1;
    }

    public String getScreen() {
        return screen;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setWebElemDesc(ElementInfo webElemDesc) {
        this.webElemDesc = webElemDesc;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    /**
     * True when every element of b's path appears somewhere in this path, ignoring order; for
     * example, a path [A, B, C] contains [C, A]. A null b, or a null path on either side, yields
     * false.
     */
    public boolean containsPathOf(ElementDescription b) {
        return b != null && b.path != null && path != null && path.containsAll(b.path);
    }

    public String getActivityName() {
        return activityName;
    }

    public void applyWebFilter(ElementFilter.WebMatchConfig config) {
        if (webElemDesc != null)
            webElemDesc.applyOptions(config);
    }

    /**
     * The web element wins: when webElemDesc is set, its isInput result is returned and the input
     * field is ignored.
     */
    public boolean isInput() {
        return webElemDesc != null ? webElemDesc.isInput() : input;
    }

    public boolean hasWebElemDesc() {
        return webElemDesc != null;
    }

    public ElementInfo getWebElemDesc() {
        return webElemDesc;
    }

    /**
     * Two descriptions are equal when their toJson strings match exactly, so every serialized
     * field must agree, including nested xpath and listDesc. If either serialization fails and
     * returns null, the result is false, even when an object is compared with itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof ElementDescription) {
            ElementDescription e = (ElementDescription) obj;
            JSONObject j1 = toJson();
            JSONObject j2 = e.toJson();
            if (j1 != null && j2 != null) {
                equal = j1.toString().equals(j2.toString());
            }
        }
        return equal;
    }

    public NodePath getXpath() {
        return xpath;
    }

    public String getText() {
        return text;
    }

    public List<MappedView> getPath() {
        return path;
    }

    public int getIndexOfListInPath() {
        return indexOfListInPath;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public int getViewPositionInList() {
        return viewPositionInList;
    }

    /**
     * -1 marks "not in a list"; any other value, including 0, counts as a list index.
     */
    public boolean hasListIndex() {
        return indexOfListInPath != -1;
    }

    public boolean isOnDialog() {
        return onDialog;
    }

    // Configuration.ORIENTATION_* of the screen the element was captured on
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isInDialog() {
        return onDialog;
    }

    public int getVersion() {
        return version;
    }

    public String getClassName() {
        return className;
    }

    public int getId() {
        return id;
    }

    public String getIdName() {
        return idName;
    }

    public int getIndexOnParent() {
        return indexOnParent;
    }

    /**
     * Writes every field under its key, omitting path, webElemDesc, xpath and listDesc when they
     * are null. Also adds sdk_ver from UserData, which the JSON constructor does not read back.
     * Any exception discards the partial object and returns null, which callers such as equals
     * must handle.
     */
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(screenKey, screen);
            json.put(activityKey, activityName);
            // The raw input field is written, not isInput(), so a web element's input state is not
            // stored under this key.
            json.put(inputKey, input);
            json.put(fragmentKey, fragmentName);
            if (path != null) {
                json.put(pathKey, MappedView.toJsonArray(path));
            }
            json.put(indexOfListInPathKey, indexOfListInPath);
            json.put(viewPositionInListKey, viewPositionInList);
            json.put(textKey, text);
            if (webElemDesc != null) {
                // webElemDesc is embedded as a string rather than a nested object, matching the
                // optString read in the JSON constructor.
                json.put(webElemDescKey, webElemDesc.toJsonIdentity().toString());
            }
            json.put(isOnDialogKey, onDialog);
            json.put("sdk_ver", UserData.getInstance().getSdkVersion());
            json.put(versionKey, version);
            json.put(idKey, id);
            json.put(idNameKey, idName);
            json.put(classNameKey, className);
            json.put(indexOnParentKey, indexOnParent);
            if (xpath != null) {
                json.put(xpathKey, xpath.toJson());
            }
            if (listDesc != null) {
                json.put(listDescKey, listDesc.toJson());
            }
            json.put(orientationKey, orientation);
        } catch (Exception e) {
            json = null;
            AbbiLog.error(e.toString());
        }
        return json;
    }

    public ElementDescription getListDesc() {
        return listDesc;
    }

    public List<MappedView> getViewPath() {
        return path;
    }

    public int getListIndex() {
        return indexOfListInPath;
    }

    public int getPosition() {
        return viewPositionInList;
    }

    /**
     * Follows the same rule as hasListIndex: any index other than -1 counts.
     */
    public boolean isListItem() {
        return hasListIndex();
    }

    public String getScreenName() {
        return screen;
    }

    /**
     * isVisible, isTracked and isReady all reduce to whether a web element is attached.
     */
    public boolean isVisible() {
        return hasWebElemDesc();
    }

    // the web element is tracked through the JS bridge
    public boolean isTracked() {
        return hasWebElemDesc();
    }

    public boolean isReady() {
        return hasWebElemDesc();
    }

    /**
     * Stricter than hasWebElemDesc: the attached web element must also report a frame.
     */
    public boolean isValid() {
        return webElemDesc != null && webElemDesc.getFrame() != null;
    }

    public ElementInfo getElementInfo() {
        return webElemDesc;
    }

    public void setElementInfo(ElementInfo info) {
        webElemDesc = info;
    }

    @Override
    public String toString() {
        // Uses the raw input field, not isInput(), and leaves out path, xpath, the web element,
        // the dialog flag and orientation.
        return "WMElementDescription {" +
                "mScreen=" + screen +
                ", mActivityCanonicalName=" + activityName + '\'' +
                ", mIsInput='" + input + '\'' +
                ", mFragmentCanonicalName='" + fragmentName + '\'' +
                ", mIndexOfListInPath='" + indexOfListInPath + '\'' +
                ", mViewPositionInList='" + viewPositionInList + '\'' +
                ", mText='" + text + '\'' +
                ", mId='" + id + '\'' +
                ", mIdName='" + idName + '\'' +
                ", mClassName='" + className + '\'' +
                ", mVersion='" + version + '\'' +
                ", mViewIndexOnParent='" + indexOnParent + '\'' +
                '}';
    }

}
