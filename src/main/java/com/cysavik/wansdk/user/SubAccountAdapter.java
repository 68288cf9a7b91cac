/*
 * Binds a list of SubAccount rows into a ListView in one of two layouts picked by the
 * constructor's type: type 0 shows a title and an enter button driven by account status, any other
 * type shows uid, remark control and amount. Rows are not clickable themselves; taps on inner
 * controls go to one OnItemClickListener as the tapped view plus the row position.
 */
package com.cysavik.wansdk.user;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysavik.wansdk.base.OnItemClickListener;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.ViewHolder;

import java.util.List;

public class SubAccountAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so getCount and getView see changes the owner makes to the list once it
     * calls notifyDataSetChanged.
     */
    private List<SubAccount> listOfSubAccounts;
    private int type;

    private OnItemClickListener onItemClickListener;

    public SubAccountAdapter(Context context, List<SubAccount> listOfSubAccounts, int type) {
        this.context = context;
        this.listOfSubAccounts = listOfSubAccounts;
        this.type = type;
    }

    @Override
    public int getCount() {
        return listOfSubAccounts.size();
    }

    @Override
    public SubAccount getItem(int position) {
        return listOfSubAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflation happens only for a fresh row; a recycled convertView already carries this
        // adapter's layout, since type never changes after construction.
        if (convertView == null) {
            String layoutKey = type == 0 ? "wan_sub_account_item_0" : "wan_sub_account_item_1";
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context, layoutKey), null);
        }

        SubAccount subAccount = listOfSubAccounts.get(position);
        if (type == 0) {
            TextView titleTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "titleTextView"));
            final TextView enterButton = ViewHolder.get(convertView, ResourceUtils.getId(context, "enterButton"));
            // A new listener is attached on every bind, so a recycled row reports the position it
            // now shows, not the one it was built for.
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(enterButton, position);
                    }
                }
            });
            // Status 1 gives the fixed enter label on an enabled button; any other status shows
            // the account's status title on a disabled button, which cannot fire the listener.
            if (subAccount.getStatus() == 1) {
                enterButton.setText("进入游戏 >");
                enterButton.setEnabled(true);
            } else {
                enterButton.setText(subAccount.getStatusTitle());
                enterButton.setEnabled(false);
            }
            titleTextView.setText(subAccount.getTitle());
        } else {
            TextView subAccountTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "subAccountTextView"));
            subAccountTextView.setText(subAccount.getUid());

            final TextView remarkTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "remarkTextView"));
            final TextView remarkTextView2 = ViewHolder.get(convertView, ResourceUtils.getId(context, "remarkTextView2"));
            final View remarkButton = ViewHolder.get(convertView, ResourceUtils.getId(context, "remarkButton"));
            // With a null or empty remark, remarkTextView is the tap target; otherwise
            // remarkButton is, and remarkTextView2 shows the remark in full-width parentheses, so
            // "abc" becomes "（abc）".
            if (TextUtils.isEmpty(subAccount.getRemark())) {
                remarkTextView.setVisibility(View.VISIBLE);
                remarkButton.setVisibility(View.GONE);
                remarkTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(remarkTextView, position);
                        }
                    }
                });
            } else {
                remarkTextView.setVisibility(View.GONE);
                remarkButton.setVisibility(View.VISIBLE);
                remarkTextView2.setText("（" + subAccount.getRemark() + "）");
                remarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(remarkButton, position);
                        }
                    }
                });
            }

            TextView amountTextView = ViewHolder.get(convertView, ResourceUtils.getId(context, "amountTextView"));
            amountTextView.setText(subAccount.getAmountTitle() + "");
        }
        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
