/*
 * A fully transparent 136 by 96 dp cell (alpha 0) that only carries a ConnectorItem.
 * StepConnectorDecoration reads that item through getCurrentObject to draw connector lines across
 * the cell. A tap on the cell reports a null point to the shared step listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class PlaceholderStepView extends RelativeLayout implements View.OnClickListener{

    private ConnectorItem currentObject;
    private StepView.OnStepClickListener listener;

    public PlaceholderStepView(Context context, StepView.OnStepClickListener l) {
        super(context);
        this.listener = l;

        setLayoutParams(new LayoutParams(ViewUtils.dp(136), ViewUtils.dp(96)));

        setOnClickListener(this);
        setAlpha(0);
    }

    public ConnectorItem getCurrentObject() {
        return currentObject;
    }

    @Override
    public void onClick(View v) {
        // Passes null because a placeholder has no step point of its own, so the listener must
        // accept a null point.
        if (listener != null) listener.onStepClick(null);
    }

    public void setCurrentObject(ConnectorItem object) {
        currentObject=object;
    }
}
