package abbi.io.abbisdk;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a view and its chain of parents to a list of @MappedView objects
 * and wraps the result in an @ElementDescription.
 */
public final class ViewHierarchyMapper extends ViewClassLookup {

    //The description built from the mapped views
    private final ElementDescription mapper;

    private List<MappedView> mappedViews;


    /**
     * Create a new viewHierarchy state for the given view.
     *
     * @param ignoreSuspects true to resolve the index through resolveIndex, false to use findLastMatchIndex
     */
    public ViewHierarchyMapper(View view, Activity activity, boolean ignoreSuspects) {
        mappedViews=new ArrayList<>();
        MappedView targetView = new MappedView(view);
        mappedViews.add(targetView);
        //We walk up the view hierarchy
        int index = inspectParentView2(view);
        int resolvedIndex = ignoreSuspects ? resolveIndex(targetView,index) : findLastMatchIndex();
        Fragment oFragment = findFragment(activity);
        String key = ViewUtils.getViewKey(view);
        boolean onDialog = view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog)==null ? false : (boolean) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
        mapper = new ElementDescription(activity, oFragment, mappedViews, resolvedIndex, index, key, onDialog);
    }

    /**
     * Resolve the mapper index for the given view.
     * This method takes into account the index found while walking up the parents.
     *
     * @param noSuspect the target view
     * @param index the index returned by inspectParentView2
     * @return the resolved index or -1
     */
    private int resolveIndex(MappedView noSuspect, int index) {
        boolean hadGoodIndex = index != -1;

        if(noSuspect.isSuspect()) {
            if (!hadGoodIndex) {
                //This view is suspect and has no good index.
                //We need to clear the suspect-chain
                mappedViews.clear();
                //and add the target view back which us: Suspect and without an index.
                mappedViews.add(noSuspect);
                //this index is bad to prevents us from trying to convert it
                index = -1;
            } else {
                //we have a good index. no need for suspects.
                index = findLastMatchIndex();
            }
        }
        //target view does has no suspect in it's view
        else if(!hadGoodIndex) {
            //we found a target view with no index. we need to use one of the parents as root.
            /*
                [0] TARGET_VIEW
                [1] PARENT
                [2] PARENT-PARENT
                [3] PARENT#3 <-- index 01, we know this has no suspects, so we will make it the new root
                [X] othres default
            */
            for (int i = 1; i < mappedViews.size(); i++) {
                if (mappedViews.get(i).isSuspect()) {
                    //process last item in array
                    //We have to move +1 so the last item of both arrays is equivalent.
                    mappedViews = mappedViews.subList(0, i + 1);
                    break;
                }
            }
            //make sure the new root does not use an index
            index = -1;
        }

        //we found a proper index-path where no suspects existed
        else {
            index =  findLastMatchIndex();
        }
        return index;
    }

    /**
     * Add a @MappedView for the parent of the given child view ( @ViewGroup , @AdapterView , @RecyclerView ...)
     * and keep walking up until a list parent or the top of the hierarchy is reached.
     *
     * @param child the view whose parent is inspected
     * @return the index found for the view or -1
     */
    private int inspectParentView2(View child) {


        //Try and get the parent of this view
        ViewParent parent = child.getParent();

        //If we couldn't do it, this view has no valid parent.
        if(!(parent instanceof ViewGroup)) {
            return -1;
        }

        ViewGroup group = (ViewGroup)parent;
        int index = group.indexOfChild(child);
        MappedView mappedView = new MappedView(group,index);

        //Add the mapped view to the list of mappedViews
        mappedViews.add(mappedView);

        //The view is an adapter, get the position using getPositionForView
        if(group instanceof AdapterView) {
            mappedView.setListType(10);
            //Get the index-position of the adapter view
            int position = ((AdapterView<?>)group).getPositionForView(child);
            return adjustIndex(position,mappedView,group);
        }

        else if(getRecyclerViewClass().isAssignableFrom(group.getClass())) {
            int position;
            try {
                mappedView.setListType(20);
                position = reflectChildPosition(child,group);
                AbbiLog.debug("inspectParentView() position of view inside recycler-adapter: %s",position);
                return adjustIndex(position,mappedView,group);
            } catch (Exception e) {
                //Calling getChildLayoutPosition failed for some reason
                AbbiLog.error("inspectParentView() reflection error: "+e.getMessage());
            }
        }
        //bottomNav
        else if(getBottomNavClass().isAssignableFrom(group.getClass())) {
            mappedView.setListType(30);

            //remove wrong suspect
            if(!mappedViews.get(0).getClassName().equals("com.google.android.material.internal.BaselineLayout") && mappedViews.get(1).getClassName().equals("com.google.android.material.internal.BaselineLayout")) {
                mappedViews.remove(0);
            }
            //for bottomNav DONT use getParent of group
            return group.indexOfChild(child);

        }
        //Not an adapter, walk further up the list
        return inspectParentView2((View)group);
    }



    /**
     * Calls RecyclerView.getChildLayoutPosition(View) through reflection, as the RecyclerView class isn't imported.
     *
     * @param child the child of the RecyclerView
     * @param group the RecyclerView
     * @return the layout position of the child
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private int reflectChildPosition(View child, ViewGroup group) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException  {

        Method method = group.getClass().getMethod("getChildLayoutPosition", android.view.View.class);
        Object returnValue = method.invoke(group, child);
        return (Integer) returnValue;

    }

    /**
     * Decides whether the position found inside a list parent is kept, searched further up or dropped.
     *
     * @param index the position of the child inside the list
     * @param adapterView the mapped list parent
     * @param parent the list parent
     * @return the index to use or -1
     */
    private int adjustIndex(int index, MappedView adapterView, ViewGroup parent) {


        boolean notAdapterButLooksLikeOne = parent.getClass().toString().contains("DropDownListView");
        boolean notAdapterAndCanBeOne = adapterView.isAdapterItem() && index != -1 && adapterView.isSuspect();

        //otherwise the index is kept as it is
        if(!(notAdapterButLooksLikeOne || notAdapterAndCanBeOne)) {
            //apparently this view is not a suspect , but  still we want to know the index
            if(!adapterView.isSuspect() && adapterView.isAdapterItem() ) {
                index = inspectParentView2(parent);
            }
            else {
                index = -1;
            }
        }


        return index;

    }

    /**
     * Helper method that finds the last mappedView which is an adapterItem.
     * Once a later parent is suspect, the list is cut right after that parent.
     *
     * One thing that needs consideration: This method will only check PARENT-VIEWS , so PARENT and up.
     * This view will never consider the TARGET_VIEW
     *
     * @return the index of the last adapter item or -1
     */
    private int findLastMatchIndex() {
        int index = -1;

        for (int i = 1; i < mappedViews.size(); i++) {
            MappedView tmpView = mappedViews.get(i);

            //we found a good index and the element had suspects, no more point to continue checking for suspects
            if (tmpView.isAdapterItem() ) {
                index = i;
            }
            else if(index != -1 && tmpView.isSuspect())
            {
                //process last item in array aswell. so we add + 1 to our position
                mappedViews = mappedViews.subList(0, i + 1);
                return index;
            }
        }
        return index;
    }
    /**
     * Helper method to check which fragment we are on. This fragment will be used as root-view to search for the saved views.
     *
     * @return the fragment that contains the last mapped view or null
     */
    private Fragment findFragment(Activity in) {

        //support-librarys fragments only exist inside a FragmentActivity
        if(in instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity)in;
            //get the list of attached fragments

            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                MappedView mappedView = mappedViews.get(mappedViews.size() - 1);

                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null && fragment.getView() != null
                            && mappedView.findViewInScope(in, fragment) != null) {

                        return fragment;

                    }
                }
            }
        }
        return null;
    }

    public ElementDescription getMapper() {
        return mapper;
    }
}
