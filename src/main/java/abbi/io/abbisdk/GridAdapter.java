/*
 * Shows a PromotionGrid in a RecyclerView with one item per cell. Adapter positions run row by
 * row: a position is split into col = position % columns and row = position / columns, then read
 * as cells[col][row]. With 4 columns, for example, position 9 is column 1, row 2. getItemViewType
 * picks type 1 for ConnectorItem cells and type 0 for everything else, onCreateViewHolder builds
 * the matching view, and onBindViewHolder hands the cell's item to that view.
 */
package abbi.io.abbisdk;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holder for node cells (view type 0); its StepView receives the cell's NodeItem on bind.
     */
    public class CellHolder extends RecyclerView.ViewHolder {
        private StepView view;
        CellHolder(StepView view) {
            super(view);
            this.view = view;
        }

        StepView getView() {
            return view;
        }
    }

    /**
     * Holder for connector cells (view type 1); its PlaceholderStepView receives the cell's
     * ConnectorItem on bind.
     */
    public class ConnectorHolder extends RecyclerView.ViewHolder {
        private PlaceholderStepView view;
        ConnectorHolder(PlaceholderStepView view) {
            super(view);
            this.view = view;
        }

        PlaceholderStepView getView() {
            return view;
        }
    }

    private Context context;
    private PromotionGrid grid;
    /**
     * Passed to every StepView and PlaceholderStepView this adapter creates.
     */
    private StepView.OnStepClickListener listener;

    public GridAdapter(Context context, PromotionGrid grid, StepView.OnStepClickListener listener) {
        this.context = context;
        this.grid = grid;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With no grid the list is empty, so RecyclerView never asks for the type or binding of
        // any position.
        return grid != null ? grid.getCellCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        int cols = grid.getColumns();
        int col = position % cols;
        int row = position / cols;

        GridItem[][] items = grid.getCells();

        // Null cells, and items that are neither nodes nor connectors, fall through to type 0 and
        // get a StepView.
        GridItem i = items[col][row];
        if ( i != null ) {
            if (!(i instanceof NodeItem)) {
                if (i instanceof ConnectorItem) {
                    return 1;
                }
            }
        }

        return 0;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if ( grid == null )
            return;

        int cols = grid.getColumns();
        int col = position % cols;
        int row = position / cols;

        GridItem[][] items = grid.getCells();

        GridItem i = items[col][row];
        // An item is set only when the holder's view kind matches it, so a null cell leaves the
        // recycled view's previous content as it was.
        if ( i != null ) {
            if (i instanceof NodeItem) {

                NodeItem n = (NodeItem) i;

                if (holder instanceof CellHolder) {
                    ((CellHolder) holder).getView().setObject(n);
                }

            } else if (i instanceof ConnectorItem) {

                ConnectorItem c = (ConnectorItem) i;

                if (holder instanceof ConnectorHolder) {
                    ((ConnectorHolder) holder).getView().setCurrentObject(c);
                }
            }
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 0: {
                holder = new CellHolder(new StepView(context, listener));
                break;
            }
            case 1: {
                holder = new ConnectorHolder(new PlaceholderStepView(context, listener));
                break;
            }
            // Unknown view types also get a node holder, so a holder is returned for every type.
            default: {
                StepView v = new StepView(context, listener);
                holder = new CellHolder(v);
                break;
            }
        }

        return holder;
    }

}
