/*
 * List adapter that renders each card in the supplied list as a read-only row with icon, title,
 * face value, balance and validity date. An expired or spent card also gets a status badge. Rows
 * are recycled, so getView resets every field it may have set for an earlier card.
 */
package com.cysavik.wansdk.mine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.wansdk.finance.WanCard;
import com.cysavik.wansdk.network.ImageLoader;
import com.cysavik.wansdk.utils.DateUtils;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.ViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WanCardAdapter extends BaseAdapter {

    private Context context;

    /**
     * Read directly by getCount, getItem and getView, and the adapter keeps no copy of it.
     */
    private List<WanCard> wanCards;

    public WanCardAdapter(Context context, List<WanCard> wanCards) {
        this.context = context;
        this.wanCards = wanCards;
    }

    @Override
    public int getCount() {
        return wanCards.size();
    }

    /**
     * Returning false for every position makes no row clickable or selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public WanCard getItem(int i) {
        return wanCards.get(i);
    }

    /**
     * Ids are just positions, so they do not stay stable if the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is, and only a null convertView inflates a new layout.
        if (view == null) {
            view = View.inflate(context, ResourceUtils.getLayoutId(context, "wan_wan_card_item"), null);
        }

        ImageView iconImageView = ViewHolder.get(view, ResourceUtils.getId(context, "iconImageView"));
        TextView titleTextView = ViewHolder.get(view, ResourceUtils.getId(context, "titleTextView"));
        TextView amountTextView = ViewHolder.get(view, ResourceUtils.getId(context, "amountTextView"));
        TextView balanceTextView = ViewHolder.get(view, ResourceUtils.getId(context, "balanceTextView"));
        TextView limitationTextView = ViewHolder.get(view, ResourceUtils.getId(context, "limitationTextView"));
        ImageView usedImageView = ViewHolder.get(view, ResourceUtils.getId(context, "usedImageView"));

        WanCard wanCard = wanCards.get(i);
        // A card without an image shows the placeholder, not the icon the recycled row showed.
        Picasso.with(context).cancelRequest(iconImageView);
        iconImageView.setImageResource(
                ResourceUtils.getDrawableId(context, "wan_icon_image_placeholder"));
        // ImageLoader.load returns without touching the view when the URL is empty, which is why
        // the placeholder is set first.
        ImageLoader.load(context, wanCard.getGameImg(), iconImageView);
        titleTextView.setText(wanCard.getTitle());
        amountTextView.setText(String.valueOf(wanCard.getFaceValue()));
        balanceTextView.setText("￥" + wanCard.getBalance());

        // 有效期
        limitationTextView.setText("仅适用于该游戏-"
                + "有效期至 "
                + DateUtils.format(wanCard.getDeadline(), "yyyy-MM-dd"));

        // 过期或已用完时显示标记图标
        int visibility;
        // The deadline is compared in seconds with the current time. Expiry is checked before
        // balance, so a card that is past its deadline and also at zero balance gets the out icon.
        // For example, deadline 1000 with now at 1500 s shows the out badge.
        if (wanCard.getDeadline() < System.currentTimeMillis() / 1000) {
            visibility = View.VISIBLE;
            usedImageView.setImageResource(ResourceUtils.getDrawableId(context, "wan_icon_out"));
        } else if (wanCard.getBalance() == 0) {
            visibility = View.VISIBLE;
            usedImageView.setImageResource(ResourceUtils.getDrawableId(context, "wan_icon_used"));
        } else {
            visibility = View.GONE;
        }
        // Visibility is set on every call so that a badge left by a recycled row does not stay on
        // a valid card.
        usedImageView.setVisibility(visibility);
        return view;
    }

}
