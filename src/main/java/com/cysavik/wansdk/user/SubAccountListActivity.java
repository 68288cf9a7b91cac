/*
 * Shows the signed-in user's sub-accounts and enters the game as the chosen one. onCreate wires
 * the buttons and calls initListView, which either logs a tourist straight in with the stored
 * sub-account id or builds the list and loads it from UserManager. Entering posts the sub-account
 * uid to the server and, on completion, stamps the uid onto the shared Player, reports it to
 * WanApi.onLoginListener and closes the screen. The list is shared with the adapter, so network
 * callbacks change it in place and then notify the adapter.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.wansdk.api.Player;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.base.OnItemClickListener;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubAccountListActivity extends Activity implements View.OnClickListener {

    TextView usernameTextView;
    TextView switchButton;
    Button createButton;
    ImageButton infoButton;

    ListView listView;

    View infoPanel;
    Button confirmButton;

    private SubAccountAdapter subAccountAdapter;

    /**
     * This same instance is handed to the adapter, so it must be changed in place with add or
     * addAll rather than reassigned for the rows to update.
     */
    private List<SubAccount> listOfSubAccounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_sub_account_list"));

        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        switchButton = ResourceUtils.findView(this, "switchButton");
        switchButton.setOnClickListener(this);
        createButton = ResourceUtils.findView(this, "createButton");
        createButton.setOnClickListener(this);
        infoButton = ResourceUtils.findView(this, "infoButton");
        infoButton.setOnClickListener(this);
        confirmButton = ResourceUtils.findView(this, "confirmButton");
        confirmButton.setOnClickListener(this);

        listView = ResourceUtils.findView(this, "listView");

        infoPanel = ResourceUtils.findView(this, "infoPanel");
        infoPanel.setVisibility(View.GONE);

        usernameTextView.setText(UserManager.getInstance().getUser().getDisplayName());

        initListView();
    }

    private void initListView() {
        User user = UserManager.getInstance().getUser();
        // A tourist skips the list: no adapter is created, getSubAccounts is not called, and
        // loginGame closes the screen once it completes.
        if (user.isTourist()) {
            loginGame(user.getSubAccountId());
            return;
        }

        subAccountAdapter = new SubAccountAdapter(this, listOfSubAccounts, 0);
        listView.setAdapter(subAccountAdapter);
        // In type 0 rows only the enter button reports taps, and the adapter enables it just for
        // status 1, so a tap comes from a row whose status is 1.
        subAccountAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SubAccount subAccount = listOfSubAccounts.get(position);
                loginGame(subAccount.getUid());
            }
        });

        getSubAccounts();
    }

    private void loginGame(final String subAccountId) {
        LoadingDialog.show(this);
        // Only the uid is sent; onNext ignores the response, and success is judged by onComplete
        // alone.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("uid", subAccountId);
        OneHttpClient.getInstance()
                .request(params, "sdk/member/enter_game")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(NetData netData) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SubAccountListActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();

                        // The uid is set on the Player before the listener runs so the callback
                        // sees the chosen sub-account, and finish comes last.
                        Player player = UserManager.getInstance().getPlayer();
                        player.setUid(subAccountId);
                        if (WanApi.onLoginListener != null) {
                            WanApi.onLoginListener.onLoginSuccess(player);
                        }

                        WanApi.setCanShowFloatWindow(true);

                        finish();
                    }
                });
    }

    private void getSubAccounts() {
        UserManager.getInstance()
                .getSubAccounts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SubAccount>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<SubAccount> subAccounts) {
                        // Results are appended without clearing the list, so each delivery adds to
                        // the rows already shown.
                        listOfSubAccounts.addAll(subAccounts);
                        subAccountAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(SubAccountListActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each id is compared with a field's own id, so one listener serves all four buttons; any
        // other view falls through and does nothing.
        if (id == switchButton.getId()) {
            switchAccount();
        } else if (id == createButton.getId()) {
            createSubAccount();
        } else if (id == infoButton.getId()) {
            showInfo();
        } else if (id == confirmButton.getId()) {
            hideInfo();
        }
    }

    /**
     * Back is ignored on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void switchAccount() {
        // Logs out, closes this screen and opens LoginActivity with FLAG_ACTIVITY_NEW_TASK.
        UserManager.getInstance()
                .logout(true);

        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void createSubAccount() {
        LoadingDialog.show(this);
        UserManager.getInstance()
                .createSubAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SubAccount>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SubAccount subAccount) {
                        // The new account is forced to status 1 so its enter button is enabled,
                        // and it is inserted at index 0 so it appears at the top of the list.
                        subAccount.setStatus(1);
                        listOfSubAccounts.add(0, subAccount);
                        subAccountAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SubAccountListActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                    }
                });
    }

    private void showInfo() {
        // infoPanel starts hidden from onCreate; infoButton shows it and confirmButton hides it
        // again.
        infoPanel.setVisibility(View.VISIBLE);
    }

    private void hideInfo() {
        infoPanel.setVisibility(View.GONE);
    }
}
