/*
 * Feeds a list of content elements to a RecyclerView and builds each item's view once from its
 * element, the promotion, shared layout params and a call-to-action listener. Every position is
 * its own view type, so onCreateViewHolder receives the position as viewType and uses it to pick
 * the element. As a result, binding has nothing left to do.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PromotionItemAdapter extends RecyclerView.Adapter {

    private Context context;
    private WMPromotionObject promotion;
    private List<ContentElement> items;
    private RelativeLayout.LayoutParams layoutParams;
    private PromotionLayout.CtaListener listener;

    public PromotionItemAdapter(Context context, List<ContentElement> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, PromotionLayout.CtaListener listener) {
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;
    }

    @NonNull
    public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int position) {
        View view = ViewFactory.createView(context, promotion, items.get(position), layoutParams, false, listener);
        return new ItemViewHolder(view);
    }

    // Left empty because the view already shows its element from creation, and unique view types
    // keep a holder from being reused for another position.
    public void bindItemViewHolder(@NonNull ItemViewHolder holder, final int position) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each type unique. For example, position 3 yields type 3, so
        // onCreateViewHolder builds the view for items.get(3).
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public View itemView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
