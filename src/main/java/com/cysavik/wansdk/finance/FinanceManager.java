/*
 * Singleton that turns payment and wallet requests into OneHttpClient calls and maps the replies.
 * It holds shared state: the wallet balance, a card list and the PayResult of the most recent
 * payment. Each payment method replaces payResult before sending, so getPayResult describes the
 * latest attempt unless setPayResult swaps it. Wan-coin and wan-card payments share the yqwb_pay
 * endpoint and pass the reply through savePayResult, which signals the outcome only by completing
 * or failing. pay posts to pay_trade and returns the raw reply instead.
 */
package com.cysavik.wansdk.finance;

import android.text.TextUtils;

import com.cysavik.wansdk.api.PayResult;
import com.cysavik.wansdk.mine.ConsumeRecord;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.user.UserManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceManager {

    private static FinanceManager ourInstance = new FinanceManager();
    /**
     * Only stored here; nothing in this class loads it, so it stays 0 until setBalance is called.
     */
    private long balance = 0;
    /**
     * Starts empty and is replaced wholesale by setListOfWanCards; the query methods do not fill
     * it.
     */
    private List<WanCard> listOfWanCards = new ArrayList<>();

    public static FinanceManager getInstance() {
        return ourInstance;
    }

    private FinanceManager() {
    }


    /**
     * SDK支付结果
     */
    private PayResult payResult = new PayResult();

    /**
     * Fills payResult before the reply's own status is checked: it is marked successful and given
     * the user id, trade_no and out_trade_no from the reply. The stream never emits an item. A
     * successful reply completes it, and a failed one errors with the server message wrapped in an
     * Error, so subscribers must react in onComplete or onError rather than onNext.
     */
    private Observable<NetData> savePayResult(final NetData netData) {
        return Observable.create(new ObservableOnSubscribe<NetData>() {
            @Override
            public void subscribe(ObservableEmitter<NetData> emitter) throws Exception {

                payResult = new PayResult();
                payResult.setSuccess(true);
                payResult.setUid(UserManager.getInstance().getUser().getUserId());
                payResult.setOrderId(netData.getString("trade_no"));
                payResult.setOutTradeNo(netData.getString("out_trade_no"));

                if (netData.isSuccess()) {
                    emitter.onComplete();
                } else {
                    emitter.onError(new Error(netData.getMsg()));
                }
            }
        });
    }

    /**
     * Pays with wan coin (pay_type 1) for the current player, using the same parameters as
     * payByWanCard minus card_id. payResult is reset as soon as this is called, but nothing is
     * sent until the returned Observable is subscribed.
     */
    public Observable<NetData> payByWanCoin(final String outTradeNo,
                                            final String name,
                                            final long price,
                                            final long num,
                                            final long paid,
                                            final String serverId,
                                            final HashMap<String, Object> extra) {
        payResult = new PayResult();

        final HashMap<String, Object> params = new HashMap<>(10);
        params.put("out_trade_no", outTradeNo);
        params.put("name", name);
        params.put("price", price);
        params.put("num", num);
        params.put("paid", paid);
        params.put("pay_type", 1);
        params.put("uid", UserManager.getInstance().getPlayer().getUid());

        // game_server_id and extra are sent only when present; an empty or null serverId is left
        // out rather than sent blank.
        if (!TextUtils.isEmpty(serverId)) {
            params.put("game_server_id", serverId);
        }

        if (extra != null) {
            params.put("extra", extra);
        }

        // flatMap swaps the reply for the savePayResult stream, so this Observable completes or
        // errors without ever emitting NetData.
        return OneHttpClient.getInstance()
                .request(params, "sdk/order/yqwb_pay")
                .flatMap(new Function<NetData, ObservableSource<NetData>>() {
                    @Override
                    public ObservableSource<NetData> apply(NetData netData) throws Exception {
                        return savePayResult(netData);
                    }
                });
    }

    /**
     * Pays with a chosen wan card (pay_type 2), using the same endpoint and reply handling as
     * payByWanCoin and adding card_id.
     */
    public Observable<NetData> payByWanCard(final String outTradeNo,
                                            final String name,
                                            final long price,
                                            final long num,
                                            final long paid,
                                            final String wanCardId,
                                            final String serverId,
                                            final HashMap<String, Object> extra) {
        payResult = new PayResult();

        final HashMap<String, Object> params = new HashMap<>(10);
        params.put("out_trade_no", outTradeNo);
        params.put("name", name);
        params.put("price", price);
        params.put("num", num);
        params.put("paid", paid);
        params.put("card_id", wanCardId);
        params.put("pay_type", 2);
        params.put("uid", UserManager.getInstance().getPlayer().getUid());

        if (!TextUtils.isEmpty(serverId)) {
            params.put("game_server_id", serverId);
        }

        if (extra != null) {
            params.put("extra", extra);
        }

        return OneHttpClient.getInstance()
                .request(params, "sdk/order/yqwb_pay")
                .flatMap(new Function<NetData, ObservableSource<NetData>>() {
                    @Override
                    public ObservableSource<NetData> apply(NetData netData) throws Exception {
                        return savePayResult(netData);
                    }
                });
    }

    /**
     * 支付宝支付、微信支付、AppStore支付
     */
    public Observable<NetData> pay(final String outTradeNo,
                                   final String name,
                                   final long price,
                                   final long num,
                                   final long paid,
                                   final String serverId,
                                   final HashMap<String, Object> extra,
                                   final int payType) {
        // Unlike the wan-coin and wan-card paths, payResult gets only uid and outTradeNo here; its
        // order id and success flag stay unset. The raw reply goes to the caller, and
        // setPayResultOrderId and getPayResult(boolean) are this class's only ways to fill those
        // in.
        payResult = new PayResult();
        payResult.setUid(UserManager.getInstance().getUser().getUserId());
        payResult.setOutTradeNo(outTradeNo);

        final HashMap<String, Object> params = new HashMap<>(10);
        params.put("out_trade_no", outTradeNo);
        params.put("name", name);
        params.put("price", price);
        params.put("num", num);
        params.put("paid", paid);
        params.put("pay_type", payType);
        params.put("uid", UserManager.getInstance().getPlayer().getUid());
        if (!TextUtils.isEmpty(serverId)) {
            params.put("game_server_id", serverId);
        }

        if (extra != null) {
            params.put("extra", extra);
        }

        return OneHttpClient.getInstance()
                .request(params, "sdk/order/pay_trade");
    }

    /**
     * 获取所有玩币卡
     */
    public Observable<List<WanCard>> getAllWanCard(final int page, final int limit, final int currentLabelIndex) {
        // Label index 0 selects the card_use list and any other index selects the card list; page
        // and limit pass through unchanged.
        String api = "sdk/member/card";
        if (currentLabelIndex == 0) {
            api = "sdk/member/card_use";
        }
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("page", page);
        params.put("limit", limit);

        return OneHttpClient.getInstance().request(params, api)
                .map(new Function<NetData, List<WanCard>>() {
                    @Override
                    public List<WanCard> apply(NetData netData) throws Exception {
                        // The game name and image come once at the top level of the reply and are
                        // copied onto every card in the list.
                        String gameName = netData.getString("game_name");
                        String gameImg = netData.getString("game_img");
                        List<Map<String, Object>> maps = netData.getArray("list");
                        List<WanCard> list = new ArrayList<>();
                        for (Map<String, Object> map : maps) {
                            // Uses the factory that also reads face value and deadline, unlike the
                            // plain create in getAvailableWanCard.
                            WanCard wanCard = WanCard.createWithFaceValueAndDeadline(map);
                            wanCard.setGameName(gameName);
                            wanCard.setGameImg(gameImg);
                            list.add(wanCard);
                        }

                        return list;
                    }
                });
    }

    /**
     * 获取可用的玩币卡
     */
    public Observable<List<WanCard>> getAvailableWanCard(final long paid) {
        // The amount is sent as money so the server can return the cards usable for it.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("money", paid);

        return OneHttpClient.getInstance()
                .request(params, "sdk/member/pay_card_list")
                .map(new Function<NetData, List<WanCard>>() {
                    @Override
                    public List<WanCard> apply(NetData netData) throws Exception {

                        List<Map<String, Object>> array = netData.getArray("list");
                        List<WanCard> list = new ArrayList<>(5);
                        for (Map<String, Object> map : array) {
                            list.add(WanCard.create(map));
                        }

                        return list;
                    }
                });
    }

    /**
     * 获取消费记录
     */
    public Observable<List<ConsumeRecord>> getConsumeRecords(final int page, final int limit) {
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("page", page);
        params.put("limit", limit);

        return OneHttpClient.getInstance()
                .request(params, "sdk/member/consume_record")
                .map(new Function<NetData, List<ConsumeRecord>>() {
                    @Override
                    public List<ConsumeRecord> apply(NetData netData) throws Exception {
                        List<Map<String, Object>> maps = netData.getArray("list");
                        List<ConsumeRecord> list = new ArrayList<>();
                        for (Map<String, Object> map : maps) {
                            // Each map becomes one record, keeping the server's order.
                            list.add(ConsumeRecord.create(map));
                        }

                        return list;
                    }
                });
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public List<WanCard> getListOfWanCards() {
        return listOfWanCards;
    }

    public void setListOfWanCards(List<WanCard> listOfWanCards) {
        this.listOfWanCards = listOfWanCards;
    }


    public PayResult getPayResult() {
        return payResult;
    }

    /**
     * Changes the success flag of the current payResult in place before returning it; getPayResult
     * returns this same object.
     */
    public PayResult getPayResult(boolean isSuccess) {
        payResult.setSuccess(isSuccess);
        return payResult;
    }

    public void setPayResult(PayResult payResult) {
        this.payResult = payResult;
    }

    /**
     * Writes onto the current payResult, so it must come after the payment call that created it; a
     * value set earlier is lost when the next payment replaces the object.
     */
    public void setPayResultOrderId(String orderId) {
        payResult.setOrderId(orderId);
    }
}
