/*
 * Lays out a graph of promotion steps as a two-dimensional grid of nodes and connector cells for
 * display. The constructor first assigns positions by walking from the initial step: placeNode,
 * findFreeRow, countDepth and shiftDown share the temporary idGrid and the pointsById map. It then
 * moves every position down one row, sizes cells from the largest coordinates, creates a NodeItem
 * per placed step, numbers the nodes row by row and fills empty cells with blank connectors.
 * layoutBranch then walks the links again and draws vertical, horizontal and elbow connectors
 * between steps. The public methods read or update the finished cells, which are indexed
 * [column][row].
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromotionGrid {
    private int rows;
    private int columns;
    /**
     * Indexed [column][row]; once construction completes, every cell holds either a NodeItem or a
     * ConnectorItem.
     */
    private GridItem[][] cells;
    /**
     * Holds step ids during placement only, indexed [column][row] as placeNode writes it; it is
     * square with one slot per step and is set to null once placement ends.
     */
    private Integer[][] idGrid;
    /**
     * Grid position of each placed step, keyed by step id; these Point objects are mutated in
     * place while shifting and are the same objects handed to NodeItem and returned by getPointOf.
     */
    private HashMap<Integer,Point> pointsById;
    /**
     * Number of steps: the size of idGrid and the upper bound of findFreeRow's search.
     */
    private int idCount;

    public PromotionGrid(HashMap<Integer, PromotionStep> steps, Integer initialStepId, int depth, boolean showAll) {
        try {

            pointsById = new HashMap<>();

            idCount = steps.size();

            this.idGrid = new Integer[idCount][idCount];

            // Placement starts at column 0, row 0 and follows next and branch links, so only steps
            // reachable from the initial step get a position.
            placeNode(steps, initialStepId, 0, 0);

            idGrid = null;

            int maxCol = 0;
            int maxRow = 0;

            int terminalCol = -1;

            for ( Integer id : pointsById.keySet() ) {

                Point p = pointsById.get(id);

                // Moves every step down one row, so y - 1, the row above each step that the
                // connector code writes to, always exists; the initial step placed at (0, 0) ends
                // up at (0, 1).
                p.y++;

                maxCol = p.x > maxCol ? p.x: maxCol;
                maxRow = p.y > maxRow ? p.y: maxRow;

                PromotionStep s = steps.get(id);

                // Tracks the rightmost column holding a type 5 step; if that is also the rightmost
                // column overall, one extra empty column is added, e.g. a type 5 step at x = 2
                // with maxCol 2 gives 4 columns instead of 3.
                if ( s != null && s.getStepType() == 5 && p.x > terminalCol )
                    terminalCol = p.x;
            }

            if ( terminalCol == maxCol )
                maxCol++;

            columns = maxCol + 1;
            rows = maxRow + 1;

            cells = new GridItem[columns][rows];

            for ( Integer id : pointsById.keySet() ) {

                PromotionStep s = steps.get(id);
                Point p = pointsById.get(id);

                if ( s != null ) {
                    PromotionResolver.ResolvedPromotion externalPromotion = null;

                    // Type 7 steps take their label and icon key from the resolved campaign rule,
                    // while other steps use their display text and no icon key.
                    if (s.getStepType() == 7)
                        externalPromotion = s.getCampaignRule();

                    cells[p.x][p.y] = new NodeItem(
                            s.getStepType(),
                            externalPromotion == null ? s.getDisplayText() : externalPromotion.getName(),
                            p.x == 0 && p.y == 1,
                            s.isAutomationEnabled(),
                            p,
                            s.getStepUuid(),
                            depth,
                            s.isActive2(),
                            externalPromotion != null ? externalPromotion.getIconKey() : null,
                            showAll,
                            s.hasStartPointSegment()
                    );
                }


            }

            // Numbers nodes from 1 in row-major order; the cast holds because only NodeItems are
            // in cells at this point. Every empty cell gets a blank connector, so the setConnector
            // calls in connectHorizontal find an object in each cell.
            int i = 1;

            for ( int r = 0; r < rows; r++ ) {
                for ( int c = 0; c < columns; c++) {
                    if ( cells[c][r] != null ) {
                        NodeItem n = (NodeItem)cells[c][r];
                        n.setNumber(i);
                        i++;
                    } else
                        cells[c][r] = new ConnectorItem("blank");
                }
            }

            // Connectors are drawn last, replacing blanks, starting from the initial step.
            layoutBranch(steps, initialStepId);

        } catch (Exception e) {
            // Any failure is logged, and the grid keeps whatever state it had reached, e.g. zero
            // columns and rows if it failed before sizing.
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Despite its parameter names, scans the first idGrid index, which placeNode uses as the
     * column. Starting at startRow, it returns the first column whose slots sCol through eCol are
     * all empty. On the starting column, a slot is also rejected when the step in the column to
     * its left has a next-step map without a yes entry. It returns -1 if no column below idCount
     * qualifies, or on an error. Example: startRow 1, sCol 3, eCol 5 checks idGrid[1][3..5], then
     * idGrid[2][3..5], and so on.
     */
    private int findFreeRow(int startRow, int sCol, int eCol, HashMap<Integer, PromotionStep> steps) {
        try {
            for ( int r = startRow; r < idCount; r++ ) {

                boolean isValid = true;

                cl:
                for ( int c = sCol; c <= eCol; c++ ) {

                    if ( idGrid[r][c] != null ) {
                        isValid = false;
                        break;
                    }

                    if ( r == startRow && startRow > 0 ) {

                        if ( idGrid[startRow - 1][c] != null ) {

                            HashMap<String, Integer> map = steps.get(idGrid[startRow - 1][c]).getNextStepMap();

                            if (map != null) {

                                if ( map.get("yes") == null ) {
                                    isValid = false;
                                    break cl;
                                }
                            }
                        }

                    }

                }

                if ( isValid )
                    return r;
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        return -1;
    }

    /**
     * Counts the steps on the chain starting at stepId, following direct next links or else the no
     * entry, and stops after the first step already placed or at the chain's end; depth is then
     * added. placeNode uses the result as the last row a yes branch covers, e.g. row 2 with three
     * unplaced steps gives 5, so rows 3 to 5 are checked.
     */
    private int countDepth(HashMap<Integer, PromotionStep> steps, Integer stepId, int depth) {
        int count = 0;

        try {
            PromotionStep s = steps.get(stepId);

            while ( s != null ) {

                count++;

                if ( pointsById.containsKey(s.getStepUuid()))
                    break;

                if ( s.getNextStepId() != null ) {
                    s = steps.get(s.getNextStepId());
                } else {
                    HashMap<String, Integer> map = s.getNextStepMap();

                    if ( map != null && map.get("no") != null ) {
                        s = steps.get(map.get("no"));
                    } else
                        break;
                }

            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

        return count + depth;
    }

    /**
     * Draws a run in the row above currentPath, from a left corner at currentPath's column to a
     * right corner at noPath's column, only when currentPath lies left of noPath. Example: noPath
     * x = 2 and currentPath (0, 4) set cells[0][3] left, cells[1][3] horizontal and cells[2][3]
     * right.
     */
    private void connectHorizontal(Point noPath, Point currentPath) {

        try {

            if ( currentPath != null && noPath != null && currentPath.x < noPath.x ) {

                //draw the corner
                cells[currentPath.x][currentPath.y - 1].setConnector("left");
                //fill with horizontal until x
                for (int i = currentPath.x + 1; i < noPath.x; i++)
                    cells[i][currentPath.y - 1].setConnector("horizontal");
                //now the other corner
                cells[noPath.x][currentPath.y - 1].setConnector("right");
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

    }

    /**
     * Recursively draws connectors from stepId, first down the next or no link and then along the
     * yes link, by replacing cells with ConnectorItems. It keeps no visited set, so a step reached
     * through several links is drawn from each of them.
     */
    private void layoutBranch(HashMap<Integer, PromotionStep> steps, Integer stepId) {

        try {

            Point elbuePath = null;
            boolean previousYesWasNull = true;

            PromotionStep s = steps.get(stepId);
            Point branchPoint = pointsById.get(stepId);

            HashMap<String, Integer> map = s.getNextStepMap();

            Integer nextId = null;

            if ( s.getNextStepId() != null ) {

                nextId = s.getNextStepId();

            } else if ( map != null && map.get("no") != null) {

                nextId = map.get("no");
            }



            if ( nextId != null ) {

                Point nextPoint = pointsById.get(nextId);

                if ( branchPoint != null && nextPoint != null ) {

                    // When the next step sits in this column or one to its left and more than one
                    // row below, this column's cells between them become vertical connectors, e.g.
                    // rows 2 and 5 fill rows 3 and 4.
                    if ( branchPoint.x >= nextPoint.x && nextPoint.y - branchPoint.y > 1 ) {
                        //fill
                        for (int r = branchPoint.y + 1; r < nextPoint.y; r++) {
                            cells[branchPoint.x][r] = new ConnectorItem("vertical");
                        }
                    }
                }

                layoutBranch(steps, nextId);

                //Connect back horizontally when the next step sits in a column left of this one
                connectHorizontal(branchPoint, nextPoint);
            }

            if ( map != null ) {

                if ( map.get("yes") != null ) {

                    Point noPath = pointsById.get(map.get("yes"));

                    // A yes step to the right gets a horizontal_vertical elbow in the cell above
                    // it, plus horizontal connectors along this step's row up to that column, and
                    // previousYesWasNull stays true. A yes step in this column or to its left sets
                    // it to false instead.
                    if ( noPath != null && noPath.x > branchPoint.x ) {

                        cells[noPath.x][noPath.y - 1] = new ConnectorItem("horizontal_vertical");
                        elbuePath = new Point(noPath.x, noPath.y - 1);


                        for ( int c = branchPoint.x + 1; c < noPath.x; c++ ) {
                            //fill
                            cells[c][branchPoint.y] = new ConnectorItem("horizontal");
                        }

                    } else
                        previousYesWasNull = false;

                    layoutBranch(steps, map.get("yes"));
                } else {
                    elbuePath = null;
                    previousYesWasNull = false;
                }

                // Reached when the yes step is not to the right, or when there is no yes entry:
                // the elbow goes in the cell right of this step, on its row.
                if ( !previousYesWasNull ) {
                    //fill
                    cells[branchPoint.x + 1][branchPoint.y] = new ConnectorItem("horizontal_vertical");
                    elbuePath = new Point(branchPoint.x + 1, branchPoint.y);
                }

                // Fills the elbow's column with vertical connectors from below the elbow to the
                // row above the yes step; this is skipped when the yes step has no position.
                if ( pointsById.get(map.get("yes")) != null ) {
                    for ( int r = elbuePath.y + 1; r < pointsById.get(map.get("yes")).y; r++ ) {
                        cells[elbuePath.x][r] = new ConnectorItem("vertical");
                    }

                    //Connect back horizontally when the yes step sits in a column left of the elbow
                    connectHorizontal(elbuePath, pointsById.get(map.get("yes")));
                }

            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

    }

    /**
     * Assigns positions depth first. A step that is already placed is not placed again; instead
     * shiftDown moves it and its successors down when it is reached from a deeper row.
     */
    private void placeNode(HashMap<Integer, PromotionStep> steps, Integer stepUuid, int col, int row) {
        try {
            PromotionStep step = steps.get(stepUuid);
            if ( step == null )
                return;

            Point sp  = pointsById.get(step.getStepUuid());

            if ( sp != null ) {
                //Already placed: shift it and the steps after it down to this row
                shiftDown(steps, stepUuid, row);
            } else {
                // Written as [col][row], matching findFreeRow's reading of the first index as the
                // column.
                idGrid[col][row] = step.getStepUuid();

                pointsById.put(step.getStepUuid(), new Point(col, row));

                HashMap<String, Integer> nextTo = step.getNextStepMap();


                //A direct next step takes priority over the branch map
                if (step.getNextStepId() != null) {

                    placeNode(steps, step.getNextStepId(), col, row + 1);

                } else if (nextTo != null) {

                    // The no branch stays in this column one row down and is placed before the yes
                    // branch. Its slots are therefore taken in idGrid, and its steps count as
                    // placed, when findFreeRow and countDepth look for room for the yes branch.
                    if ( nextTo.get("no") != null) {

                        placeNode(steps, nextTo.get("no"), col, row + 1);
                    }

                    if (nextTo.get("yes") != null) {

                        // The yes branch goes to the first column right of this one that is free
                        // across rows row + 1 through the end of the branch's chain; the column
                        // returned is passed as placeNode's col.
                        int nextRow = findFreeRow(col + 1, row + 1, countDepth(steps, nextTo.get("yes"), row), steps);

                        placeNode(steps, nextTo.get("yes"), nextRow, row + 1);
                    }
                }

            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

    }

    /**
     * Moves a step down to row if it sits above it, keeping idGrid in step, then pushes each
     * successor to at least one row lower. Steps never move up, and the recursion continues
     * through successors even when this step did not move.
     */
    private void shiftDown(HashMap<Integer, PromotionStep> steps, Integer stepId, int row) {

        try {

            PromotionStep step = steps.get(stepId);

            if ( step != null ) {
                Point p = pointsById.get(step.getStepUuid());

                if ( p != null ) {

                    if ( row > p.y ) {
                        //shift
                        idGrid[p.x][p.y] = null;
                        p.y = row;
                        idGrid[p.x][p.y] = step.getStepUuid();
                    }

                    HashMap<String, Integer> nextTo = step.getNextStepMap();

                    if ( step.getNextStepId() != null ) {
                        shiftDown(steps, step.getNextStepId(), row + 1);
                    } else if ( nextTo != null ) {
                        if ( nextTo.get("no") != null ) {
                            shiftDown(steps, nextTo.get("no"), row + 1);
                        }

                        if ( nextTo.get("yes") != null ) {
                            shiftDown(steps, nextTo.get("yes"), row + 1);
                        }
                    }

                }

            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

    }

    public int getCellCount() {
        // Zero when construction failed before the grid was sized.
        return columns * rows;
    }

    /**
     * Given a point, focuses the node there and dims every other node; given null, clears both
     * flags on every node. Connector cells are left untouched.
     */
    public void setHighlight(Point p) {

        for ( int c = 0; c < columns; c++ ) {
            for ( int r = 0; r < rows; r++ ) {
                if ( cells[c][r] != null && cells[c][r] instanceof NodeItem ) {
                    ((NodeItem)cells[c][r]).setFocused(p != null && p.x == c && p.y == r);
                    ((NodeItem)cells[c][r]).setDimmed(p != null && (p.x != c || p.y != r));
                }

            }
        }

    }

    /**
     * Marks nodes whose id equals nodeId as current and clears the flag on all others, so null
     * clears every node.
     */
    public void setSelected(Integer nodeId) {

        try {

            for (int c = 0; c < columns; c++) {
                for (int r = 0; r < rows; r++) {
                    if (cells[c][r] != null && cells[c][r] instanceof NodeItem) {
                        ((NodeItem) cells[c][r]).setCurrent(((NodeItem) cells[c][r]).getNodeId().equals(nodeId));
                    }

                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

    }

    /**
     * Unlike setSelected, leaves the status of non-matching nodes unchanged.
     */
    public void setStatus(Integer nodeId, int status) {

        try {
            for (int c = 0; c < columns; c++) {
                for (int r = 0; r < rows; r++) {
                    if (cells[c][r] != null && cells[c][r] instanceof NodeItem) {
                        if (((NodeItem) cells[c][r]).getNodeId().equals(nodeId))
                            ((NodeItem) cells[c][r]).setProgressStatus(status);
                    }

                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }

    }

    public int getColumns() {
        return columns;
    }

    /**
     * Returns null for connector cells and for positions past the right or bottom edge.
     */
    public NodeItem getCellAt(Point position) {

        if ( cells != null && position != null && position.x < columns && position.y < rows ) {

            GridItem g = cells[position.x][position.y];

            return g instanceof NodeItem ? (NodeItem)g: null;
        }

        return null;
    }

    /**
     * Returns the stored Point itself, already shifted to display rows, not a copy.
     */
    public Point getPointOf(Integer nodeId) {
        return pointsById != null ? pointsById.get(nodeId): null;
    }

    /**
     * The live array, indexed [column][row], which GridAdapter reads directly.
     */
    public GridItem[][] getCells() {
        return cells;
    }

    /**
     * Ids come out in the same row-major order as the numbers set in the constructor.
     */
    public List<Integer> getNodeIds() {
        List<Integer> nodeIds = new ArrayList<>();

        for (int r = 0; r < rows; r++ ) {
            for (int c = 0; c < columns; c++) {
                if ( cells[c][r] != null && cells[c][r] instanceof NodeItem )
                    nodeIds.add(((NodeItem)cells[c][r]).getNodeId());
            }
        }

        return nodeIds;
    }

}
