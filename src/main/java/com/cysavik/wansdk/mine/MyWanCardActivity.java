/*
 * Hosts two pages of cards, both MyWanCardFragment, told apart by the "index" argument 0 and 1.
 * Page 0 is placed into the "content" container with replace. Later switches come from the
 * RadioGroup, whose checked child's position becomes the page index. setIndexSelected hides the
 * current page and adds or shows the chosen one, tracking the visible page in mIndex.
 */
package com.cysavik.wansdk.mine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cysavik.wansdk.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class MyWanCardActivity extends FragmentActivity implements View.OnClickListener {
    ImageButton backButton;
    ViewPager viewPager;
    RadioGroup radioGroup;

    private List<Fragment> fragments = new ArrayList<>();
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtils.getLayoutId(this, "wan_activity_my_wan_card"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        viewPager = ResourceUtils.findView(this, "viewPager");
        radioGroup = ResourceUtils.findView(this, "radioGroup");
        //给RadioGroup添加监听，实现点击哪个RadioButton就会自动切换到对应的页面
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //获取到当前被选中的RadioButton的 索引  ， 挨个去对比那个RadioButton是被选中的，把他的index  返回
                for (int i =0; i<group.getChildCount(); ++i) {
                    RadioButton rb = (RadioButton)group.getChildAt(i);

                    if(rb.isChecked()) {
                        setIndexSelected(i);
                        break;
                    }
                }
            }
        });

        // Both pages use the same fragment class, and the bundle's "index" is what makes each
        // request a different card list.
        MyWanCardFragment fragment = new MyWanCardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", 0);
        fragment.setArguments(bundle);
        fragments.add(fragment);

        fragment = new MyWanCardFragment();
        bundle = new Bundle();
        bundle.putInt("index", 1);
        fragment.setArguments(bundle);
        fragments.add(fragment);

        //默认显示第一页
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace, not add: after a recreation it drops the pages the FragmentManager restored.
        transaction.replace(ResourceUtils.getId(this, "content"), fragments.get(0)).commit();
        // mIndex starts at 0, so this call returns at once; page 0 is already shown by the replace
        // above.
        setIndexSelected(0);
    }

    /**
     * Switching pages hides the current one rather than removing it, so each page keeps its loaded
     * data. E.g. going 0 to 1 the first time hides page 0 and adds page 1; going back hides 1 and
     * just shows 0.
     */
    private void setIndexSelected(int index) {

        if (mIndex == index) {
            return;
        }

        //开启Fragment事务
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        //隐藏当前的fragment，add下一个fragment到Activity中
        transaction.hide(fragments.get(mIndex));
        // A page is added only the first time it is chosen; adding it again would place a second
        // copy in the container.
        if (!fragments.get(index).isAdded()) {
            transaction.add(ResourceUtils.getId(this, "content"), fragments.get(index)).show(fragments.get(index));
        } else {
            transaction.show(fragments.get(index));
        }
        transaction.commit();

        //更新目标index
        mIndex = index;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == backButton.getId()) {
            this.finish();
        }
    }
}
