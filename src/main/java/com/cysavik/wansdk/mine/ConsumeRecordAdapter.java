/*
 * Adapter that binds ConsumeRecord items to list rows for the consumption record screen. It reads
 * the list it was given directly, so the owner's additions or clears show after
 * notifyDataSetChanged. Rows are inflated only when no recycled view is offered, and the child
 * views are found by resource name through ViewHolder.
 */
package com.cysavik.wansdk.mine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysavik.wansdk.utils.DateUtils;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.ViewHolder;

import java.util.List;

public class ConsumeRecordAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied; getCount and getView always reflect the caller's current
     * list.
     */
    private List<ConsumeRecord> consumeRecords;

    public ConsumeRecordAdapter(Context context, List<ConsumeRecord> consumeRecords) {
        this.context = context;
        this.consumeRecords = consumeRecords;
    }

    @Override
    public int getCount() {
        return consumeRecords.size();
    }

    @Override
    public ConsumeRecord getItem(int position) {
        return consumeRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is cleared and
        // refilled.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every row makes them neither clickable nor selectable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is built only when the list has no recycled view to reuse.
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context, "wan_consume_record_item"), null);
        }

        TextView dateTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "dateTextView"));
        TextView amountTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "amountTextView"));
        TextView gameTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "gameTextView"));
        TextView goodsTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "goodsTextView"));
        TextView payMethodTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "payMethodTextView"));

        ConsumeRecord consumeRecord = consumeRecords.get(position);
        dateTextView.setText(DateUtils.format(consumeRecord.getAddTime(), "yyyy-MM-dd HH:mm"));
        // The amount is shown as a spend with a minus sign in front, e.g. 6 is shown as -6.
        amountTextView.setText("-" + consumeRecord.getAmount());
        gameTextView.setText(consumeRecord.getGameName());
        goodsTextView.setText(consumeRecord.getProductName());
        payMethodTextView.setText(consumeRecord.getPayName());

        return convertView;
    }
}
