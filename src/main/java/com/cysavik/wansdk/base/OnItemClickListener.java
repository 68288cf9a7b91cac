/*
 * Reports a click on a view inside a list item, together with that item's position.
 */
package com.cysavik.wansdk.base;

import android.view.View;

/**
 * 列表项内控件的点击回调
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
