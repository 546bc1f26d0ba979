package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import androidx.core.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Pair<String,String>> rows;//key/value pairs
    private RelativeLayout rowView;
    private TextView titleView;
    private TextView valueView;
    private ListActionListener actionListener;

    public SettingsListAdapter(Context context, ArrayList<Pair<String, String>> rows, ListActionListener actionListener) {
        this.context = context;
        this.rows = rows;
        this.actionListener = actionListener;
    }

    private RelativeLayout buildInfoRow() {

        int spacing = ViewUtils.dpToPx(5);
        int margin = ViewUtils.dpToPx(8);

        rowView = new RelativeLayout(context);
        rowView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rowView.setPadding(margin, spacing, margin, spacing);

        // Container holds two elements: title and value
        LinearLayout stepContainer = new LinearLayout(context);
        ViewGroup.LayoutParams containerLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        stepContainer.setOrientation(LinearLayout.VERTICAL);
        stepContainer.setPadding(spacing, spacing, spacing, spacing);
        stepContainer.setLayoutParams(containerLp);

        // Build Title
        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("App Info title");

        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        }catch (Throwable t){
            AbbiLog.error(t.getMessage());
        }

        titleView.setTextColor(Color.parseColor(ThemeColors.darkTextColor));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(titleParams);
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);

        stepContainer.addView(titleView);

        // Build value
        valueView = new TextView(context);
        valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        valueView.setPadding(0, spacing / 2, 0, 0);
        valueView.setText("App Info value");
        valueView.setTextColor(Color.parseColor(ThemeColors.translucentTextColor));
        valueView.setTextSize(12);
        LinearLayout.LayoutParams stepInfoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(stepInfoParams);
        stepContainer.addView(valueView);

        rowView.addView(stepContainer);
        return rowView;
    }

    private RelativeLayout buildHeaderRow() {

        int padding = ViewUtils.dpToPx(15);
        rowView = new RelativeLayout(context);
        rowView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        titleView = new TextView(context);
        titleView.setText("User Attributes");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        titleView.setId(R.id.abbi_walk_power_mode_list_header_view);
        titleView.setPadding(padding, padding, padding, padding);
        rowView.addView(titleView);

        return rowView;
    }

    private RelativeLayout buildSeparatorRow() {

        rowView = new RelativeLayout(context);
        rowView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
        view.setBackgroundColor(Color.parseColor("#f6f6f6"));

        rowView.addView(view);
        return rowView;
    }

    @Override
    public int getCount(){
        return rows.size();
    }

    @Override
    public Object getItem(int i){
        return  rows.get(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Pair<String,String> row = rows.get(position);

        String rowType = row.first;

        switch (rowType){
            case "User Attributes":
                convertView = buildHeaderRow();
                break;
            case "separator":
                convertView = buildSeparatorRow();
                break;
            default:
                convertView = buildInfoRow();
                titleView = (TextView) convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                valueView = (TextView) convertView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
                titleView.setText(row.first);
                valueView.setText(row.second);

                //add ons to row - by title
                switch (rowType){
                    case "WalkMe Logs":
                        if(convertView.findViewById(R.id.abbi_walk_power_mode_send_logs_button)==null)
                        {
                            Button logsButton = new Button(context);
                            logsButton.setId(R.id.abbi_walk_power_mode_send_logs_button);
                            logsButton.setBackgroundColor(Color.TRANSPARENT);
                            logsButton.setTextColor(Color.parseColor(ThemeColors.deepBlueColor));
                            logsButton.setText("Send Logs");

                            RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if (Build.VERSION.SDK_INT > 17) {
                                buttonLp.setLayoutDirection((View.LAYOUT_DIRECTION_LTR));  // for RTL OS
                            }

                            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            if(row.second.equals("Start Tracking SDK Logs")){
                                logsButton.setText("Track Logs");
                                logsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(actionListener!=null)
                                        {
                                            actionListener.onTrackLogs();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                logsButton.setText("Send Logs");
                                logsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(actionListener!=null)
                                        {
                                            actionListener.onSendLogs();
                                        }
                                    }
                                });
                            }


                            ((RelativeLayout)convertView).addView(logsButton,buttonLp);
                        }
                        break;

                    case "Sync app":
                        if(convertView.findViewById(R.id.abbi_walk_power_mode_sync_button)==null)
                        {
                            Button syncButton = new Button(context);
                            syncButton.setId(R.id.abbi_walk_power_mode_sync_button);
                            syncButton.setBackgroundColor(Color.TRANSPARENT);
                            syncButton.setTextColor(Color.parseColor(ThemeColors.deepBlueColor));
                            syncButton.setText("Sync");

                            RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if (Build.VERSION.SDK_INT > 17) {
                                buttonLp.setLayoutDirection((View.LAYOUT_DIRECTION_LTR));  // for RTL OS
                            }

                            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


                            syncButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(actionListener!=null)
                                    {
                                        actionListener.onSync();
                                    }
                                }
                            });

                            ((RelativeLayout)convertView).addView(syncButton,buttonLp);
                        }
                        break;
                    default:
                        // remove add-on buttons that do not belong to this row
                        View logsButton = convertView.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                        if(logsButton!=null)
                        {
                            ((ViewGroup)logsButton.getParent()).removeView(logsButton);
                        }

                        View syncButton = convertView.findViewById(R.id.abbi_walk_power_mode_sync_button);
                        if(syncButton!=null)
                        {
                            ((ViewGroup)syncButton.getParent()).removeView(syncButton);
                        }
                        break;

                }


                break;
        }


        return convertView;
    }

    public interface ListActionListener{
        void onSendLogs();
        void onSync();
        void onTrackLogs();
    }
}
