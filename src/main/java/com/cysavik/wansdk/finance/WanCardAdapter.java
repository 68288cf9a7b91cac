package com.cysavik.wansdk.finance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.ViewHolder;

import java.util.List;

/**
 * List adapter for selectable wan cards: each row shows a card's title beside a check box, plus
 * its balance, and selectedIndex marks the single checked row.
 */
public class WanCardAdapter extends BaseAdapter {

    private Context context;
    private List<WanCard> listOfWanCards;
    /**
     * -1 means no row is checked. setSelectedIndex does not refresh the list, so
     * notifyDataSetChanged must follow for the change to show.
     */
    int selectedIndex = -1;

    public WanCardAdapter(Context context, List<WanCard> list) {
        this.context = context;
        this.listOfWanCards = list;
    }

    @Override
    public int getCount() {
        return listOfWanCards.size();
    }

    @Override
    public WanCard getItem(int position) {
        return listOfWanCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context, "wan_card_item"), null);
        }

        // Ids are resolved by resource name, so wan_card_item must contain views named
        // titleCheckBox and wanCardBalanceTextView.
        CheckBox checkBox = ViewHolder.get(convertView, ResourceUtils.getId(context, "titleCheckBox"));
        TextView textView = ViewHolder.get(convertView, ResourceUtils.getId(context, "wanCardBalanceTextView"));

        WanCard wanCard = listOfWanCards.get(position);
        checkBox.setText("  " + wanCard.getTitle());
        // Integer division by 100 drops the remainder, e.g. a balance of 1250 shows as 12.
        textView.setText(String.valueOf(wanCard.getBalance() / 100));

        // The checked state is set on both branches because recycled rows keep the previous row's
        // state.
        if (selectedIndex == position) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        return convertView;
    }
}
