/*
 * One page of the player's cards, shown in a grid with pull-to-refresh, using rootView, gridView
 * and ptrFrameLayout from BaseFragment. initView reads which list to request from the "index"
 * argument and binds the adapter to wanCards. loadData then fetches pages of ten. A refresh
 * replaces the list and a load-more appends to it. An empty placeholder view appears only when a
 * refresh returns nothing.
 */
package com.cysavik.wansdk.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.wansdk.base.BaseFragment;
import com.cysavik.wansdk.finance.FinanceManager;
import com.cysavik.wansdk.finance.WanCard;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MyWanCardFragment extends BaseFragment {
    View noDataView;

    private List<WanCard> wanCards = new ArrayList<>(10);
    private WanCardAdapter wanCardAdapter;
    /**
     * page is the last requested page, starting at 1; limit is the page size sent with every
     * request.
     */
    private int page = 1;
    private int limit = 10;
    private int labelIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState,
            ResourceUtils.getLayoutId(getContext(), "wan_fragment_my_wan_card"));
    }

    @Override
    protected void initView() {
        super.initView();

        // The empty placeholder starts hidden and is only shown after a refresh that returns no
        // cards.
        noDataView = rootView.findViewById(ResourceUtils.getId(this.getContext(), "view_no_data"));
        noDataView.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        // Needs the "index" argument set by MyWanCardActivity. It picks which card list is
        // requested (0: cards in use, else all cards).
        labelIndex = bundle.getInt("index");

        // The adapter is given the wanCards list itself, which loadData fills in place.
        wanCardAdapter = new WanCardAdapter(this.getContext(), wanCards);
        gridView.setAdapter(wanCardAdapter);
    }

    @Override
    protected void loadData(final boolean refresh) {
        // A refresh restarts at page 1. Load-more advances the page before the request is sent.
        // A failed request puts the counter back.
        final int previousPage = page;
        if (refresh) {
            page = 1;
        } else {
            page++;
        }

        FinanceManager.getInstance().getAllWanCard(page, limit, labelIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<WanCard>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<WanCard> wanCardsResp) {
                        // Refreshed results replace the list; load-more results are appended after
                        // the cards already shown.
                        if (refresh) {
                            wanCards.clear();
                        }
                        wanCards.addAll(wanCardsResp);
                        wanCardAdapter.notifyDataSetChanged();
                        // The pull indicator is stopped on both success and error, so it never
                        // stays spinning after a response.
                        ptrFrameLayout.refreshComplete();
                        int visibility = View.GONE;
                        // Load-more always hides the placeholder, even if the next page is empty,
                        // since earlier cards are still shown.
                        if (refresh && wanCards.size() == 0) {
                            visibility = View.VISIBLE;
                        }
                        noDataView.setVisibility(visibility);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Restoring the page means the next load-more asks for the same page
                        // again, e.g. page 3 advanced to 4, failed, and is set back to 3.
                        page = previousPage;
                        Toaster.show(getContext(), e.getMessage());
                        ptrFrameLayout.refreshComplete();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
}
