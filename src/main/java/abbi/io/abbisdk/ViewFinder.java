/*
 * Finds the live view described by a FeatureElement inside an activity. The search runs once in
 * the constructor, and getFoundView exposes the result. It stops early if the activity is gone or
 * the view path is empty. It then needs one of three things: a matching attached fragment, an
 * ignore-screen flag, or a matching activity name. After that it follows the recorded view path
 * from its last entry down through child indexes, or, for list items, finds the list container and
 * then the item at the recorded position. Adapter views and RecyclerViews are handled separately,
 * the latter through reflection. Either kind may start a scroll toward the position when the item
 * is not laid out, and the search then yields null. A final optional regex on the view's text
 * decides whether the result is kept.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewFinder extends ViewClassLookup {

    private final WeakReference<Activity> activityRef;
    private FeatureElement viewSpec;
    private Fragment fragment;
    private View foundView;
    /**
     * Set by getItemAtPosition from the path entry at the list index: 10 for adapter views, 20 for
     * RecyclerViews.
     */
    private int listType;
    private ViewGroup listView;
    private boolean scrollEnabled;
    /**
     * Set by findAdapterItem when it posts a scroll, and cleared by that posted task on the UI
     * thread.
     */
    private boolean scrollPending;

    public ViewFinder(Activity activity, FeatureElement spec, boolean useScrollToLoadData) {
        this.activityRef = new WeakReference<>(activity);
        this.scrollPending = false;
        this.viewSpec = spec;
        this.scrollEnabled = useScrollToLoadData;
        AbbiLog.verbose("JsonToView() starting search for: %s", this.viewSpec.getDescription().toString());
        // Any exception thrown by the search leaves foundView null, which getFoundView then
        // reports as not found.
        try {
            this.foundView = calcFindView2();
        } catch (Exception e) {
            AbbiLog.error("JsonToView() error: %s", e.getMessage());
        }
    }

    /**
     * Gets the item container at the recorded position, then descends into it with the
     * description's focus path. Returns null when no item is available, for example while a scroll
     * is still pending.
     */
    private View findItemView(ViewGroup list) {
        final View mehicha = this.getItemAtPosition(list);
        if (null == mehicha) {
            AbbiLog.warn("Couldn't find item at position %s inside of list. data: %s", viewSpec.getDescription().getPosition(), viewSpec.getDescription().toString());
            return null;
        }

        View foundChild = ActivityHelper.findViewByFocusPath(mehicha, viewSpec.getDescription());
        return foundChild;
    }

    /**
     * Calls findViewHolderForAdapterPosition and reads the holder's public itemView field through
     * reflection, so the list is used through whatever class declares those members.
     */
    @Nullable
    private View findRecyclerItem(ViewGroup list, int position) {

        try {
            Method findViewHolderForAdapterPositionMethod = list.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            findViewHolderForAdapterPositionMethod.setAccessible(true);
            Object invoke = findViewHolderForAdapterPositionMethod.invoke(list, position);
            Field itemViewField = null;
            View mehicha;
            // Field.getField throws NoSuchFieldException rather than returning null, so a holder
            // without a public itemView ends in the catch below and yields null.
            if (invoke != null && (itemViewField = invoke.getClass().getField("itemView")) != null) {
                mehicha = (View) itemViewField.get(invoke);
            } else {
                mehicha = null;
            }

            // Unless the native flags say to ignore text, a recorded text that the positioned item
            // does not contain triggers a search of the whole list for a view with that text. The
            // positioned item is kept if that search finds nothing.
            if ((viewSpec.getFlags() == null || viewSpec.getFlags().getNative() == null || !viewSpec.getFlags().getNative().isIgnoreText()) &&
                    !TextUtils.isEmpty(viewSpec.getDescription().getText()) && !ViewUtils.containsText(mehicha, viewSpec.getDescription().getText())) {

                View innerItem = ViewUtils.findViewByText(viewSpec.getDescription().getText(), list);
                if (innerItem != null) {
                    mehicha = innerItem;
                }
            }

            if (mehicha != null) return mehicha;

            // A scroll is started only when nothing was found, and this call still returns null; a
            // later search may then find the item once the list has moved.
            if (scrollEnabled) {
                scrollRecyclerTo(list, position);
            }

        } catch (Exception e) {
            AbbiLog.error("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }

        return null;
    }

    @Nullable
    private View findAdapterItem(final AdapterView list, final int finalPosition) {
        View mehicha = ViewUtils.getViewAtPosition(finalPosition, list);

        // Applies the same text override as findRecyclerItem, here on the adapter view's children.
        if ((viewSpec.getFlags() == null || viewSpec.getFlags().getNative() == null || !viewSpec.getFlags().getNative().isIgnoreText()) &&
                !TextUtils.isEmpty(viewSpec.getDescription().getText()) && !ViewUtils.containsText(mehicha, viewSpec.getDescription().getText())) {

            View innerItem = ViewUtils.findViewByText(viewSpec.getDescription().getText(), list);
            if (innerItem != null) {
                mehicha = innerItem;
            }
        }

        if (mehicha == null) {
            // When the position is the current selection, getSelectedView is used even though the
            // positioned lookup found nothing.
            if (list.getSelectedItemPosition() == finalPosition) {
                mehicha = list.getSelectedView();
            } else {
                // scrollPending keeps repeated searches from posting more than one scroll. It is
                // cleared as soon as the scroll call is made, not when the scroll finishes.
                if (!scrollPending && scrollEnabled) {
                    scrollPending = true;
                    activityRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // AbsListView subclasses animate to the position; other adapter views
                            // jump there with setSelection.
                            if (list instanceof AbsListView)
                                ((AbsListView) list).smoothScrollToPosition(finalPosition);
                            else
                                list.setSelection(finalPosition);
                            scrollPending = false;
                        }
                    });
                }

                return null;
            }
        }

        return mehicha;
    }

    /**
     * Pattern.matches needs the whole text to match, so a regex of Buy rejects the text Buy now. A
     * null view always fails, and any non-null view passes when no native flags or regex are set.
     */
    private boolean matchesPattern(View view) {
        if (view == null)
            return false;

        if (viewSpec.getFlags() != null && viewSpec.getFlags().getNative() != null) {
            ElementFilter.NativeMatchConfig nc = viewSpec.getFlags().getNative();
            if (!TextUtils.isEmpty(nc.getTextMatchRegex())) {
                String text = ViewUtils.getText(view);

                Pattern pattern = Pattern.compile(nc.getTextMatchRegex());
                Matcher matcher = pattern.matcher(text);

                boolean matches = matcher.matches();
                if (!matches)
                    return false;
            }
        }

        return true;
    }

    private View getItemAtPosition(ViewGroup list) {

        // The list type comes from the same path entry that findListGroup resolved as the
        // container.
        this.listType = this.viewSpec.getDescription().getViewPath().get(this.viewSpec.getDescription().getListIndex()).getListType();
        int position = this.viewSpec.getDescription().getPosition();
        View mehicha = null;
        // 10: AdapterView based list, 20: RecyclerView
        switch (this.listType) {
            case 10:
                mehicha = findAdapterItem((AdapterView) list, position);
                break;
            case 20:
                mehicha = findRecyclerItem(list, position);
                break;
            // Any other type yields null, so the list item is reported as not found.
            default:
                AbbiLog.error("getItemAtPosition: not handled listType received: " + this.listType);
                mehicha = null;
                break;
        }

        return mehicha;
    }

    /**
     * Reflection failures propagate to the catch in findRecyclerItem, where they are logged.
     */
    private void scrollRecyclerTo(ViewGroup list, int position) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method smoothScrollToPositionMethod = list.getClass().getMethod("smoothScrollToPosition", int.class);
        smoothScrollToPositionMethod.setAccessible(true);
        smoothScrollToPositionMethod.invoke(list, position);
    }

    private View calcFindView2() {

        if (activityRef.get() == null) {
            AbbiLog.debug("calcFindView() stopped. activity reference returned null. data: %s", viewSpec.getDescription().toString());
            return null;
        }

        if (viewSpec.getDescription().getViewPath() == null || viewSpec.getDescription().getViewPath().isEmpty()) {
            AbbiLog.debug("calcFindView() stopped. wrapper is empty or null. data: %s", viewSpec.getDescription().toString());
            return null;
        }
        View result = null;
        fragment = findFragment();
        // The screen check passes in any of three ways: an attached fragment of the recorded class
        // was found, the spec asks to ignore the screen, or the activity's canonical class name
        // equals the recorded activity name.
        if ((fragment != null) || (viewSpec.getFlags() != null && viewSpec.getFlags().isIgnoreScreen()) || activityRef.get().getClass().getCanonicalName().equals(viewSpec.getDescription().getActivityName())) {

            View foundView;
            if (this.viewSpec.getDescription().isListItem()) {
                foundView = this.findViewOfList2();
            } else {
                foundView = this.findViewByPath();
            }

            // A branch that ends in null also ends as null here, because matchesPattern rejects
            // null.
            result = matchesPattern(foundView) ? foundView : null;
        } else {
            AbbiLog.warn("calcFindView() View had no fragment/activity. data: %s", viewSpec.getDescription().toString());
        }

        return result;
    }

    /**
     * Returns the first attached support-library fragment that is an instance of the recorded
     * class, subclasses included. Returns null when no name is recorded, the activity is not a
     * FragmentActivity, the class cannot be loaded, or no attached fragment matches.
     */
    private Fragment findFragment() {
        Class<?> desiredFragmentClass;
        Fragment mehicha;
        if (viewSpec.getDescription().getFragmentName() != null && !viewSpec.getDescription().getFragmentName().isEmpty() && activityRef.get() instanceof FragmentActivity) {

            try {
                desiredFragmentClass = Class.forName(viewSpec.getDescription().getFragmentName());
            } catch (ClassNotFoundException e) {
                AbbiLog.error("calcFindView() failed to find fragment named %s. error: %s", viewSpec.getDescription().getFragmentName(), e.getMessage());
                return null;
            }

            List<Fragment> fragmentList = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().getFragments();

            if (fragmentList == null || fragmentList.isEmpty()) {
                mehicha = null;
            } else {
                //try to find the desired fragment
                for (Fragment f : fragmentList) {
                    if (desiredFragmentClass.isInstance(f)) {
                        mehicha = f;
                        return mehicha;
                    }
                }

                return null;

            }

        } else {
            mehicha = null;
        }

        return mehicha;
    }

    private View findViewByPath() {
        // The last path entry is the one located directly in the activity or fragment, honouring
        // the dialog flag; the loop then descends from it.
        int startFromIndex = this.viewSpec.getDescription().getViewPath().size() - 1;
        MappedView key = this.viewSpec.getDescription().getViewPath().get(startFromIndex);
        key.setUseRootView(this.viewSpec.getDescription().isOnDialog());

        View foundView = key.findViewInScope(activityRef.get(), fragment);
        //jump down the chain if there are more views to verify up the path
        if (startFromIndex != 0) {
            // Moves i from the last index down to 1 and applies each entry's child index. With
            // three entries, the indexes of entries 2 and then 1 are applied. If a view that is
            // not a group is reached early, it is returned as it is.
            for (int i = startFromIndex; i > 0; i--) {
                MappedView value = this.viewSpec.getDescription().getViewPath().get(i);

                if (!(foundView instanceof ViewGroup)) {
                    return foundView;
                }
                ViewGroup vg = (ViewGroup) foundView;

                int childIndex = value.getIndexOfChild();
                // getChildAt returns null for an out-of-range index, and the instanceof check on
                // the next step then returns that null.
                foundView = vg.getChildAt(childIndex);
            }
        }

        return foundView;
    }

    private View findViewOfList2() {
        this.listView = this.findListGroup();
        View foundView;
        if (listView != null) {
            AbbiLog.debug("findViewOfList() found list. diving in.");
            foundView = this.findItemView(listView);

        } else {
            AbbiLog.debug("findViewOfList() couldn't find list instance. data: %s", viewSpec.getDescription().toString());
            foundView = null;
        }

        return foundView;
    }

    /**
     * Tries three ways to find the list container at the recorded list index, in order: a direct
     * lookup when that entry is marked suspect, a popup-window search for drop-down lists, and a
     * walk down the path entries above the list index.
     */
    private ViewGroup findListGroup() {

        MappedView mappedListView = this.viewSpec.getDescription().getViewPath().get(this.viewSpec.getDescription().getListIndex());
        View foundView;
        ViewGroup foundViewGroup;

        // If the direct lookup gives a ViewGroup, the other two strategies are skipped; any other
        // result falls through to them.
        if (mappedListView.isSuspect()) {
            mappedListView.setUseRootView(viewSpec.getDescription().isOnDialog());
            foundView = mappedListView.findViewInScope(activityRef.get(), fragment);
            if (foundView instanceof ViewGroup)
                return (ViewGroup) foundView;
        }
        // drop-down lists live in a separate popup window
        if (mappedListView.getClassName().endsWith("DropDownListView")) {
            try {
                mappedListView.setUseRootView(true);
                foundView = mappedListView.findViewInScope(activityRef.get(), fragment);
                if (null != foundView) {
                    // A result that is not a ViewGroup makes this cast throw, which the catch
                    // below logs before falling through to the path walk.
                    return (ViewGroup) foundView;
                }
                if (ViewUtils.hasFloatingWindow()) {
                    ViewGroup floatingRoot = (ViewGroup) ViewUtils.getDialogRootView();
                    if (null != floatingRoot) {
                        foundViewGroup = (ViewGroup) floatingRoot.getChildAt(0);
                        if (null != foundViewGroup) {
                            List<MappedView> mappedViewList = this.viewSpec.getDescription().getViewPath();
                            int i = this.viewSpec.getDescription().getListIndex();
                            // lastIndex starts at the child index of the entry after the list, or
                            // 0 when the list is the last entry. Each step descends one level and
                            // then loads entry j's index. With four entries and list index 1, the
                            // loop runs for j = 3, 2 and 1, descending three levels from the
                            // popup's first child.
                            int lastIndex = i == mappedViewList.size() - 1 ? 0 : mappedViewList.get(i + 1).getIndexOfChild();
                            int j = mappedViewList.size() - 1;
                            while (j >= this.viewSpec.getDescription().getListIndex()) {
                                foundViewGroup = (ViewGroup) foundViewGroup.getChildAt(lastIndex);
                                lastIndex = mappedViewList.get(j).getIndexOfChild();
                                j--;
                            }
                            if (null != foundViewGroup) {
                                // getClass().toString() has the form "class " plus the full name,
                                // so only the suffix is checked.
                                if (foundViewGroup.getClass().toString().endsWith("DropDownListView")) {
                                    return foundViewGroup;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AbbiLog.error(e.getMessage());
            }
        }
        ViewGroup finalFoundViewGroup = null;
        MappedView soughtLast = null;
        foundView = null;
        // Walks from the root-most entry down to the entry right after the list index. Each
        // suspect entry re-anchors the walk with a lookup in the activity; other entries descend
        // by a child index only once an anchor exists.
        for (int i = viewSpec.getDescription().getViewPath().size() - 1; i > this.viewSpec.getDescription().getListIndex(); i--) {
            soughtLast = viewSpec.getDescription().getViewPath().get(i);
            if (soughtLast.isSuspect()) {
                soughtLast.matchesId(viewSpec.getDescription().getIdName());
                foundView = soughtLast.findViewInActivity(activityRef.get());
            } else {
                if (null != foundView) {
                    foundView = ((ViewGroup) foundView).getChildAt(viewSpec.getDescription().getViewPath().get(i + 1).getIndexOfChild());
                }
            }
        }
        // The list is the child of the last view reached, at the child index of soughtLast. When
        // the list is the last path entry the loop never runs, both values stay null, and null is
        // returned.
        if (null != foundView) {
            finalFoundViewGroup = (ViewGroup) ((ViewGroup) foundView).getChildAt(soughtLast.getIndexOfChild());
        }

        return finalFoundViewGroup;
    }

    /**
     * Null when the search failed, threw an exception, rejected the view by its text pattern, or
     * is waiting on a scroll.
     */
    public final View getFoundView() {
        return this.foundView;
    }
}
