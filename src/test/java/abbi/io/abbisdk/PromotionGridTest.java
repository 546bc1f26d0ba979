/*
 * Tests the grid layout of a tour's step graph and the two views that show it. A five-step tour
 * with a yes/no split and a linked campaign is built from JSON, and PromotionGrid is checked cell
 * by cell. EditingPanel is checked for where it places its cells and for how taps on step nodes
 * select, dim, open or dismiss them through its listener. Its save and discard buttons are checked
 * too. PreviewBarView is checked to show the connected campaign's name and grid, and a twelve-step
 * chain checks scrolling and that selecting a step brings it to the top.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromotionGridTest {

    // 1 -> 2 (split: no -> 3, yes -> 4); 3 -> 5; 4 (a linked campaign) -> 5
    private static Tour tour(String split) throws Exception {
        // The split text is spliced in as step 2's next_step_map, so each test chooses which
        // branches exist.
        return new Tour(new JSONObject("{\"_id\":201,\"name\":\"Signup\",\"cls\":\"SWT\",\"initial_step_id\":1,\"steps\":["
                + "{\"step_uuid\":1,\"stepType\":0,\"text\":\"Open menu\",\"next_step_id\":2},"
                + "{\"step_uuid\":2,\"stepType\":5,\"text\":\"New user?\",\"next_step_map\":" + split + "},"
                + "{\"step_uuid\":3,\"stepType\":0,\"text\":\"Tap scan\",\"next_step_id\":5},"
                + "{\"step_uuid\":4,\"stepType\":7,\"text\":\"Linked survey\",\"next_step_id\":5},"
                + "{\"step_uuid\":5,\"stepType\":0,\"text\":\"Done\"}]}"), 1);
    }

    /**
     * Renders the grid row by row. Cells are indexed [column][row], so the row count is taken from
     * column 0. A node is written as id#number and any other cell as its connector type; cells in
     * a row are separated by spaces and each row ends with a bar.
     */
    private static String layout(PromotionGrid grid) {
        StringBuilder sb = new StringBuilder();
        GridItem[][] cells = grid.getCells();
        for (int r = 0; r < cells[0].length; r++) {
            for (int c = 0; c < grid.getColumns(); c++) {
                GridItem g = cells[c][r];
                sb.append(g instanceof NodeItem ? ((NodeItem) g).getNodeId() + "#" + ((NodeItem) g).getNumber() : ((ConnectorItem) g).getConnectorType()).append(c + 1 < grid.getColumns() ? " " : "|");
            }
        }
        return sb.toString();
    }

    @Test
    public void tourIsLaidOutAsAGrid() throws Exception {
        Tour tour = tour("{\"no\":3,\"yes\":4}");
        PromotionGrid grid = new PromotionGrid(tour.getStepsById(), tour.getInitialStepId(), 1, false);
        grid.setSelected(tour.getCurrentStepIndex());
        // the "no" branch goes on down its column, the "yes" branch opens the next column; nodes numbered row by row
        assertEquals("blank blank|1#1 blank|2#2 horizontal_vertical|3#3 4#4|5#5 blank|", layout(grid));
        // Node ids come back in the same order as the node numbers in the layout.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), grid.getNodeIds());
        // A Point is (column, row): step 4 sits in column 1, row 3, beside step 3, as the layout
        // string shows.
        assertEquals(new Point(1, 3), grid.getPointOf(4));
        // Cell (0,1) holds step 1, which is the current step after setSelected is given the tour's
        // current index, so it starts active; selecting 3 moves the active mark to (0,3).
        assertTrue(grid.getCellAt(new Point(0, 1)).isActive());
        grid.setSelected(3);
        assertFalse(grid.getCellAt(new Point(0, 1)).isActive());
        assertTrue(grid.getCellAt(new Point(0, 3)).isActive());
        // In the layout, (1,2) holds a horizontal_vertical connector, yet getCellAt is expected to
        // give null there. It also gives null at (5,5), which is outside the two columns and six
        // rows.
        assertEquals(null, grid.getCellAt(new Point(1, 2)));
        assertEquals(null, grid.getCellAt(new Point(5, 5)));

        // a split without a "yes" step in the last column still gets a column for its branch connector
        tour = tour("{\"no\":3}");
        grid = new PromotionGrid(tour.getStepsById(), tour.getInitialStepId(), 1, false);
        // Still two columns; the branch connector sits in column 1, row 2, next to the split step.
        assertEquals(2, grid.getColumns());
        assertEquals("horizontal_vertical", ((ConnectorItem) grid.getCells()[1][2]).getConnectorType());
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        return WMPromotionsActivityTest.find(root, type);
    }

    /**
     * Returns the first StepView bound to an object with that node id, skipping views with nothing
     * bound; if none matches, an AssertionError fails the test.
     */
    private static StepView node(View root, int nodeId) {
        for (StepView v : find(root, StepView.class)) {
            if (v.getCurrentObject() != null && v.getCurrentObject().getNodeId() == nodeId) return v;
        }
        throw new AssertionError("no node " + nodeId);
    }

    /**
     * Collects the text of every TextView under root, so assertions can look for labels without
     * knowing which view holds them.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (android.widget.TextView t : find(root, android.widget.TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    @Test
    public void editingPanelNodeTapsSelectOrDismiss() throws Exception {
        // Each callback appends a line to calls, so the assertions check both which callbacks ran
        // and their order; onDismissed records nothing.
        final List<String> calls = new ArrayList<>();
        EditingPanel.EditingListener listener = new EditingPanel.EditingListener() {
            public void onSaveAllEdits() { calls.add("save"); }
            public void onDiscardEdits() { calls.add("discard"); }
            public void onNodeSelected(Integer nodeId) { calls.add("selected " + nodeId); }
            public void onNodeDismissed(Integer nodeId) { calls.add("dismissed " + nodeId); }
            public void onDismissed() { }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditingPanel panel = new EditingPanel(activity, tour("{\"no\":3,\"yes\":4}"), listener);
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();

        // the fixed grid: every cell of a row side by side, rows below each other
        RecyclerView recycler = find(panel, RecyclerView.class).get(0);
        assertEquals(10, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        RecyclerView.LayoutManager lm = recycler.getLayoutManager();
        int w = lm.getDecoratedMeasuredWidth(first), h = lm.getDecoratedMeasuredHeight(first); // a cell and its connector gaps
        assertTrue(w > 0 && h > 0);
        View four = node(panel, 4);
        // Node 4 is in column 1, row 3, so it lies one cell width right of the first cell and
        // three cell heights below it; node 5, in row 4, is four heights down. This pins the cells
        // to a fixed grid of equal cells.
        assertEquals(first.getLeft() + w, four.getLeft());
        assertEquals(first.getTop() + 3 * h, four.getTop());
        assertEquals(first.getTop() + 4 * h, node(panel, 5).getTop());

        node(panel, 3).performClick(); // first tap: focus it, dim the others
        assertTrue(node(panel, 3).getCurrentObject().isSelected());
        assertTrue(node(panel, 1).getCurrentObject().isDimmed());
        shadowOf(Looper.getMainLooper()).idle(); // the grid is bound again
        assertTrue(texts(node(panel, 3)).contains("GO TO THIS STEP"));
        node(panel, 3).performClick(); // second tap: go to that step
        // The first tap only focused node 3, so only the second one reached the listener.
        assertEquals(Arrays.asList("selected 3"), calls);

        node(panel, 4).performClick(); // a linked campaign can't be picked here: like a tap beside the nodes
        assertFalse(node(panel, 4).getCurrentObject().isSelected());
        assertFalse(node(panel, 1).getCurrentObject().isDimmed());
        node(panel, 4).performClick();
        // Neither tap on node 4 called the listener, so calls still holds only the earlier
        // selection.
        assertEquals(1, calls.size());

        // Node 1 is the tour's current step, so its focused label offers re-capture instead of
        // going to the step.
        node(panel, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(node(panel, 1)).contains("RE-CAPTURE STEP"));
        node(panel, 1).performClick(); // the current step: dismissed (capture it again)
        assertEquals(Arrays.asList("selected 3", "dismissed 1"), calls);

        // selectStep moves the active mark from node 1 to node 5; idling lets the rebind run
        // before the flags are read.
        panel.selectStep(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(node(panel, 5).getCurrentObject().isActive());
        assertFalse(node(panel, 1).getCurrentObject().isActive());

        // Each label is a TextView inside a clickable parent, so the click goes to the parent. The
        // expected order, discard before save, is the order in which find visits the two labels.
        for (android.widget.TextView t : find(panel, android.widget.TextView.class)) {
            if (t.getText().toString().matches("SAVE ALL EDITS|DISCARD EDITS")) ((View) t.getParent()).performClick();
        }
        assertEquals(Arrays.asList("selected 3", "dismissed 1", "discard", "save"), calls);
    }

    @Test
    public void previewBarShowsAConnectedSmartWalkThruWithItsSteps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tour tour = tour("{\"no\":3,\"yes\":4}");
        // The bar gets the tour and a null third argument; the connected campaign is set
        // separately, and its label puts the name after a line break.
        PreviewBarView bar = new PreviewBarView(activity, tour, null);
        activity.setContentView(bar);
        bar.setConnectedPromotion(tour);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(bar).contains("CONNECTED CAMPAIGN:\nSignup"));
        // The bar's grid has the same ten cell views as the editing panel shows for this tour.
        assertEquals(10, find(bar, RecyclerView.class).get(0).getChildCount());
    }

    @Test
    public void longTourScrollsWithinItsGrid() throws Exception {
        // Builds a straight chain of twelve plain steps, each pointing to the next and the last to
        // none, so the grid has a single column.
        StringBuilder steps = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            steps.append(i > 1 ? "," : "").append("{\"step_uuid\":").append(i).append(",\"stepType\":0,\"text\":\"Step ").append(i).append("\"")
                    .append(i < 12 ? ",\"next_step_id\":" + (i + 1) : "").append("}");
        }
        Tour tour = new Tour(new JSONObject("{\"_id\":202,\"name\":\"Long\",\"cls\":\"SWT\",\"initial_step_id\":1,\"steps\":[" + steps + "]}"), 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditingPanel panel = new EditingPanel(activity, tour, null);
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = find(panel, RecyclerView.class).get(0);
        RecyclerView.LayoutManager lm = recycler.getLayoutManager();
        assertEquals(13, recycler.getChildCount()); // a column of 13 rows (the first one empty)

        recycler.scrollBy(5000, 5000); // only as far as the last row, and not sideways (one column fits)
        View last = node(panel, 12);
        // After the oversized scroll, the last node's bottom rests on the inner bottom edge and
        // its left stays at the left padding, so both directions were clamped; scrolling back up
        // returns the first row to the top padding.
        assertEquals(recycler.getHeight() - recycler.getPaddingBottom(), lm.getDecoratedBottom(last));
        assertEquals(recycler.getPaddingLeft(), lm.getDecoratedLeft(last));
        recycler.scrollBy(0, -5000);
        assertEquals(recycler.getPaddingTop(), lm.getDecoratedTop(recycler.getChildAt(0)));

        panel.selectStep(6); // the current step is scrolled to the top
        // Two seconds of idling lets the scroll to the selected step finish before its position is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(recycler.getPaddingTop(), lm.getDecoratedTop(node(panel, 6)));
        assertTrue(node(panel, 6).getCurrentObject().isActive());
    }
}
