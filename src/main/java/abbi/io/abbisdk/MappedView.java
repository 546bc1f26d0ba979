package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import androidx.annotation.IdRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the @ViewHierarchyMapper class.
 * Represents state of one object that is part of the overall view-hierarchy
 */
public final class MappedView {

    /**
     * Not part of JSON or equals; it selects the dialog as the search scope.
     */
    private boolean useRootView = false;
    private int viewId;

    private int suspectType;
    private String idName;

    /**
     * -1 means no index was recorded; the JSON constructor does not enforce the lower bound.
     */
    @IntRange(from=-1)
    private int indexOfChild;
    private String className;

    private int listType;

    /**
     * Create a @MappedView for the given view with -1 as index
     *
     * @param parent the view to map
     */
    public MappedView(View parent) {
        // -1 marks the view as having no recorded child index.
        this(parent,-1);
    }

    /**
     * Construct a MappedView for a view-target or just any parentView.
     *
     * @param parent the view to map
     * @param child view.indexOfChild() or adapterItemPosition or -1
     */
    public MappedView(View parent, int child) {

        // viewId must be assigned before the check below, because findViewInView reads it. idName
        // and className are still null at that point, so the check uses only the int id: first the
        // root view, then the current activity's decor view. Only an id whose first match from the
        // root is this very view gets suspectType 0. An id shared with an earlier view gives 1.
        viewId = parent.getId();

        //The id is valid and finds this very view from its root view
        if(viewId!=-1 && findViewInView(parent.getRootView()) == parent && viewId > 1000) {
            //Mark view as safe.
            suspectType = 0;

            //cache the name of this viewId.
            idName = getResourceName(parent.getContext(),viewId);
        }
        //This view is suspect. we can't use getViewById() or indexOfChild()
        else
            suspectType = 1;


        //set the indexOfChild as reference
        indexOfChild = child;

        //set classname
        className = parent.getClass().getCanonicalName();

    }

    /**
     * Initialize a view from the given json
     *
     * @param input must be valid view json
     */
    public MappedView(JSONObject input) {

        //identify this view as listViewType
        listType = input.optInt("listType",-1);
        //index of view as part of child/parent chain
        indexOfChild = input.optInt("indexOfChild",0);
        //name of view used in getResourceById method
        idName = input.optString("idName","");

        //The android resource id or adapter id
        viewId = input.optInt("id",-1);

        //savety value to check if ids of view were verified
        suspectType = input.optInt("suspectType",viewId!=-1?0:1);

        //optional class-name of the view
        className = input.optString("viewClassCanonicalName",null);

        AbbiLog.debug("findViewById() initialized MappedView with data: %s",toString());
    }

    /**
     * get the id-int of a string matching the given resource
     *
     * @param ctx context used for the resource lookup
     * @param name the resource name of the id
     * @return the id or -1
     */
    private static int resolveResourceId(Context ctx,String name) {

        int id;

        try {

            if(name==null) {
                AbbiLog.debug("resource name returned null. stopping.");
                // Thrown on purpose so the catch below turns a missing name into -1.
                throw new NullPointerException("ID name is null.");
            }

            // getIdentifier returns 0 when the name is unknown, so app ids are tried first and
            // framework ids from the "android" package second.
            id = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
            if(id == 0)
                id = Resources.getSystem().getIdentifier(name, "id", "android");

        } catch (Exception e) {
            AbbiLog.error("ERR  getResourceInt , Couldn't find id of resource name");
            id = -1;
        }

        return id;
    }

    /**
     * get the resource-name for the given id as string
     *
     * @param ctx context used for the resource lookup
     * @return the resource name or an empty string
     */
    private static String getResourceName(Context ctx,@IdRes int id) {
        String name = "";

        try {
            // An unknown id throws, and the catch keeps the initial value.
            name = ctx.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            AbbiLog.error("ERR getResourceName ,Couldn't find id of resource name"+e.getLocalizedMessage());
        }

        return name;

    }

    /**
     * Convert a JSONArray to a list of MappedView objects
     *
     * @param array JSON array of mapped views
     * @return list of objects
     */
    public static List<MappedView> listFromJson(JSONArray array) throws JSONException {
        List<MappedView> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Throws JSONException when an element is not an object. The list keeps the array's
            // order.
            JSONObject itemObject = array.getJSONObject(i);
            list.add(new MappedView(itemObject));
        }
        return list;
    }

    /**
     * Convert a list of MappedView objects to JSONArray
     *
     * @param list array of mappedView objects
     * @return a json array with one object per view
     */
    public static JSONArray toJsonArray(List<MappedView> list)  throws JSONException {
        JSONArray array = new JSONArray();
        for (MappedView tmp : list) {
            array.put(tmp.toJson());
        }
        return array;
    }

    /**
     * Find this view inside the root view of the given activity.
     *
     * @param activity the activity to search for this view .
     * @return the view or null
     */
    public View findViewInActivity(@NonNull final Activity activity) {

        View topView = ViewUtils.getActivityRootView(activity);
        return findViewInView(topView);
    }

    /**
     * this method will TRY AND FIND the parent of the view and use that to scope the search for the view
     * there is one exception . if useRootView is true this parent will be dialogs view .
     *
     * @param activity the activity to search in
     * @param targetFragment the fragment to search in first, may be null
     * @return the view or null
     */
    public View findViewInScope(@NonNull final Activity activity, @Nullable Fragment targetFragment) {

        View viewParent = null;
        //if we use this as an Activity-OnTouchListener this rootView is the dialog when it's visible
        if(useRootView) {
            // With useRootView set and no dialog showing, the result is null with no fallback to
            // the activity or fragment.
            viewParent = findInCurrentRoot();
        }
        //The fragment the view should be located to
        else if(targetFragment!=null && targetFragment.getView()!=null) {
            viewParent = findViewInView(targetFragment.getView());

            //the fragment was already removed from the stack and maybe the view from the previous fragment is still visible
            if(viewParent == null) {
                // Falls back to the whole activity when the fragment's view does not contain the
                // target.
                viewParent = findViewInActivity(activity);
            }
        }
        else {
            viewParent = findViewInActivity(activity);
        }

        return viewParent;
    }

    /**
     * Find this view inside the given parent by its int id and by its id name.
     * When both lookups return different views, the recorded class and index decide.
     *
     * @param parent the view to search in
     * @return the view or null
     */
    public View findViewInView(@NonNull View parent) {

        try {

            View viewFromInt;
            View viewFromString = null;

            //look the view up by its int id
            viewFromInt = parent.findViewById(viewId);

            //the view has a different name. We need to make sure this is also findable to ensure we
            //don't get different views
            if (idName != null){
                try {
                    // A name that resolves to -1 yields no view here, since findViewById returns
                    // null for that id.
                    viewFromString = parent.findViewById(
                            resolveResourceId(
                                    parent.getContext(),
                                    idName));
                } catch (Exception ignore) {
                    AbbiLog.debug("ERR findViewById(getResourceInt "+ignore.getLocalizedMessage());
                    viewFromString = null;
                }
            }

            //we can't find view based on id. try and get the gecorView
            if(viewFromInt == null) {
                AbbiLog.debug("findViewById()  viewFromInt is null try getDecorView");
                // Only the int id gets this second search; the name lookup stays within parent. If
                // any call in this chain throws, the outer catch returns null.
                viewFromInt = AppInspector.getInstance().getCurrentActivity().getWindow().getDecorView().findViewById(viewId);
            }

            //The int id found nothing, neither in the parent nor in the decor view
            if(viewFromInt==null) {
                AbbiLog.debug("findViewById() viewFromInt is null.");
                // The name-based view may itself be null here, in which case nothing was found.
                return viewFromString;
            }

            if(viewFromString == null){
                AbbiLog.debug("findViewById() viewFromInt and viewFromString are null." );
                return viewFromInt;
            }


            //both views are the same. it's safe to just return any
            if(viewFromInt == viewFromString) {
                AbbiLog.debug("findViewById() both view options are the same. found view: %s",viewFromString.toString() );
                return viewFromInt;
            }

            //calls to getViewById did not return the same view, lets hope we recorded the view instead of wrong view
            try {

                // A null or unloadable className throws here, and the catch below returns
                // viewFromString.
                Class viewClass = Class.forName(className);
                if (viewClass != null) {
                    boolean classFromString = viewClass.isAssignableFrom(viewFromString.getClass());
                    boolean classFromInt = viewClass.isAssignableFrom(viewFromInt.getClass());

                    /*
                        we got 2 types of viewobjects. lets check if any of them have the recorded type
                        if it's the recorded type we use that one.
                        If we get 2 times the recorded type we check if the index is the one we recorded

                            view.getParent() == viewGroup && index.of view is the one we are looking for
                    */

                    AbbiLog.debug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s",viewFromString.getClass().getCanonicalName(),viewFromInt.getClass().getCanonicalName(),className);

                    //One of the views has the right index
                    if( classFromString ) {
                        if (!classFromInt) {
                            AbbiLog.debug("findViewById() view-string has the same class, view-int doesn't." );
                            return viewFromString;
                        }

                        AbbiLog.debug("findViewById() both views had the same classes. searching via index" );

                        //safety check.
                        // indexOfChild is a negative value
                        if(indexOfChild==-1)
                            return viewFromString;

                        if (viewFromString.getParent() instanceof ViewGroup
                                && ((ViewGroup)viewFromString.getParent()).indexOfChild(viewFromString) == indexOfChild) {
                            AbbiLog.debug("findViewById() view-string has the right index of %s",indexOfChild);
                            return viewFromString;
                        }

                        if (viewFromInt.getParent() instanceof ViewGroup
                                && ((ViewGroup)viewFromInt.getParent()).indexOfChild(viewFromInt) == indexOfChild) {
                            AbbiLog.debug("findViewById() view-int has the right index of",indexOfChild);
                            return viewFromInt;
                        }

                        AbbiLog.debug("findViewById() no view had the right index. returning default view-string."  );

                        // Whenever both views are found but differ, the name-based view is the
                        // default answer.
                        return viewFromString;
                    }

                    if (classFromInt) {
                        AbbiLog.debug("findViewById() view-int has the right class." );
                        return viewFromInt;
                    }

                    //We got 2 views, 0 could be the right one
                    else
                    {
                        AbbiLog.debug("findViewById() both views have the wrong type of class. returning view-string" );
                        return viewFromString;
                    }
                }
            } catch (Exception ignore) {
                AbbiLog.error("Failed to get proper view in findViewById#1. error: %s",ignore.getMessage());
                return viewFromString;
            }
        } catch (Exception ignore) {
            AbbiLog.error("Failed to get proper view in findViewById#2. error: %s",ignore.getMessage());
        }
        return null;
    }

    /**
     * Convert this object to JSON
     *
     * @return the json representation of this view
     */
    public JSONObject toJson() throws JSONException {
        // useRootView is not written, so a view read back from JSON must have it set again. Since
        // put with a null value stores no key, a null className reads back as null. A null idName
        // reads back as the JSON constructor's default.
        JSONObject o = new JSONObject();
        //suspect-type is readonly and may be used later

        o.put("suspectType", suspectType);
        o.put("listType", listType);
        o.put("indexOfChild", indexOfChild);
        o.put("idName", idName);
        o.put("id", viewId);
        o.put("viewClassCanonicalName", className);

        return o;
    }

    /**
     * When set, the view is searched inside the showing dialog instead of the activity or fragment.
     *
     * @param useRootView true to search inside the dialog
     */
    public void setUseRootView(boolean useRootView) {
        this.useRootView = useRootView;
    }

    /**
     * check if the this view has the same Id as parentId. This is for users that validate an mappedView object
     *
     * @param parentId the id to compare
     * @return true if the ids match
     */
    public boolean matchesId(int parentId) {
        return parentId == viewId;
    }

    public boolean matchesId(String name) {
        // A null name never matches, even when idName is null.
        return name != null && name.equals(idName);
    }

    /**
     * Find this view inside the showing dialog.
     *
     * @return view inside the Dialog, or null when no dialog is showing
     */
    public View findInCurrentRoot() {
        return (ViewUtils.isDialogShowing()) ? findViewInView(ViewUtils.getDialogView()) : null;
    }


    public void setListType(int newListType) {
        listType = newListType;
    }

    public final boolean isSuspect() {
        return suspectType == 0;
    }
    public final boolean isAdapterItem() {
        return (listType == 20 || listType == 10 );
    }

    public int getListType() {
        return listType;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof MappedView) {
            MappedView o2 = (MappedView)o;
            // listType must be equal on both sides, so the adapter-item test answers the same from
            // either side. For adapter items, and when either index is -1, the child index is
            // ignored. useRootView takes no part in equality.
            return   viewId == o2.viewId
                    && suspectType == o2.suspectType
                    && listType == o2.listType
                    && ( isAdapterItem() || indexOfChild == o2.indexOfChild || o2.indexOfChild == -1 || indexOfChild == -1)
                    && (idName == null ? o2.idName == null : idName.equals(o2.idName))
                    && (className == null ? o2.className == null : className.equals(o2.className));
        }
        else
            return false;
    }

    public int getIndexOfChild() {
        return indexOfChild;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return "MappedView{" +
                "type="+suspectType+
                ", listType="+listType+
                ", indexOfChild=" + indexOfChild +
                ", id=" + viewId +
                ", idName='" + idName + '\'' +
                ", className='" + className + '\'' +
                '}';
    }

}
