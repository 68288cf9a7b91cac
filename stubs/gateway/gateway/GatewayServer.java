/*
 * A small working stand-in for the real gateway server, which can't be had here. It is written
 * from the SDK's own calls (OneHttpClient and its callers): it takes the same form posts and
 * answers {ret, msg, data} with the field names the SDK reads. Everything is kept in memory.
 */
package gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class GatewayServer {

    // Settings: tests and tries set these directly.
    public boolean needIdForSignUp = false;
    public String agreement = "<p>用户协议</p>";
    public String kefuTel = "400-000-0000";
    public String kefuQQ = "10000";
    public String gameName = "测试游戏";
    public String gameImg = "";
    public List<String> emulatorPackages = new ArrayList<>();
    public List<String> cheatPackages = new ArrayList<>();
    /** Comma-separated delays in seconds, e.g. "30,60"; empty for none. */
    public String cheatInterval = "";
    /** No update is offered while this is null. */
    public String latestVersion = null;
    public boolean updateAbsolute = false;
    public String updateNote = "";
    public byte[] updateFile = new byte[0];
    /** sdk/check/app_up answers ret 3738 for this version. */
    public String refusedVersion = null;
    /** When set, sdk/auth/login answers it as "simulator" (0: emulators refused). */
    public Integer simulator = null;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final Random random = new Random();

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, SubAccount> tourists = new HashMap<>();
    private final Map<String, SubAccount> touristsByCode = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private String lastOrderId;
    private int nextId = 10001;

    private static class Account {
        String userId;
        String username;
        String password;
        String mobile = "";
        String cardName = "";
        String cardNo = "";
        long coin;
        boolean oldMobileChecked;
        List<SubAccount> subAccounts = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
        List<Record> records = new ArrayList<>();
    }

    private static class SubAccount {
        String uid;
        String name = "";
        long paidTotal;
        Account owner;
    }

    private static class Card {
        String id;
        String title;
        long faceValue;
        long balance;
        long deadline;
    }

    private static class Record {
        long addTime;
        long amount;
        String productName;
        int payType;
    }

    private static class Order {
        String id;
        Account account;
        SubAccount subAccount;
        long amount;
        String productName;
        int payType;
        boolean topUp;
        boolean paid;
    }

    private static class Reply extends Exception {
        final int ret;

        Reply(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    private GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static GatewayServer start(int port) {
        try {
            GatewayServer gatewayServer = new GatewayServer(port);
            gatewayServer.server.start();
            System.setProperty("wansdk.base_url", gatewayServer.baseUrl());
            return gatewayServer;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        GatewayServer gatewayServer = start(port);
        System.out.println(gatewayServer.baseUrl());
    }

    // Test hooks

    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized void addAccount(String username, String password, String mobile) {
        Account account = newAccount(username, password);
        account.mobile = mobile == null ? "" : mobile;
    }

    public synchronized void addCard(String username, String title, long faceValue, long balance, long deadlineSeconds) {
        Card card = new Card();
        card.id = newId();
        card.title = title;
        card.faceValue = faceValue;
        card.balance = balance;
        card.deadline = deadlineSeconds;
        findByUsername(username).cards.add(card);
    }

    public synchronized void setBalance(String username, long coin) {
        findByUsername(username).coin = coin;
    }

    public synchronized long balance(String username) {
        return findByUsername(username).coin;
    }

    /** Stands for the payment provider's notice that an order has been paid. */
    public synchronized void notifyPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null || order.paid) {
            return;
        }
        order.paid = true;
        if (order.topUp) {
            order.account.coin += order.amount;
        } else {
            order.subAccount.paidTotal += order.amount;
            addRecord(order.account, order.amount, order.productName, order.payType);
        }
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/ad.png")) {
            send(exchange, 200, "image/png", png());
        } else if (path.equals("/update.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", updateFile);
        } else if (path.startsWith("/wxpay/")) {
            String orderId = path.substring("/wxpay/".length());
            String html = "<html><body><a href=\"weixin://wxpay/bizpayurl?pr=" + orderId
                    + "\">微信支付</a></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
            Map<String, Object> result = new LinkedHashMap<>();
            synchronized (this) {
                try {
                    Object data = handle(params.get("action"), params);
                    result.put("ret", 0);
                    result.put("msg", "ok");
                    result.put("data", data);
                } catch (Reply reply) {
                    result.put("ret", reply.ret);
                    result.put("msg", reply.getMessage());
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff6600);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Actions

    private Object handle(String action, Map<String, String> p) throws Reply {
        if (action == null) {
            action = "";
        }
        if (action.equals("sdk/member/enter_game") && "token".equals(p.get("token"))) {
            if (!tourists.containsKey(p.get("uid"))) {
                throw new Reply(403, "请重新登录");
            }
            return new HashMap<>();
        }
        Account me = null;
        if (action.startsWith("sdk/member/") || action.startsWith("sdk/order/")) {
            me = tokens.get(p.get("token"));
            if (me == null) {
                throw new Reply(403, "登录已失效，请重新登录");
            }
        }

        switch (action) {
            case "sdk/auth/send_code": {
                String mobile = require(p, "mobile", "请输入手机号");
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(mobile, code);
                System.out.println("SMS " + mobile + ": " + code);
                return new HashMap<>();
            }
            case "sdk/auth/check_code": {
                String mobile = value(p, "mobile");
                checkCode(mobile, value(p, "code"));
                Account account = tokens.get(p.get("token"));
                if (account != null && account.mobile.equals(mobile)) {
                    account.oldMobileChecked = true;
                }
                return new HashMap<>();
            }
            case "sdk/auth/agent_info":
                return needIdForSignUp ? 1 : 0;
            case "sdk/auth/regist":
                return regist(p);
            case "sdk/auth/login": {
                String username = value(p, "username");
                Account account = findByUsername(username);
                if (account == null) {
                    account = findByMobile(username);
                }
                if (account == null || !account.password.equals(value(p, "password"))) {
                    throw new Reply(1, "用户名或密码错误");
                }
                Map<String, Object> data = userData(account, newToken(account));
                if (simulator != null) {
                    data.put("simulator", simulator);
                }
                return data;
            }
            case "sdk/auth/forget_password": {
                String mobile = value(p, "mobile");
                Account account = findByMobile(mobile);
                if (account == null) {
                    throw new Reply(1, "该手机号未注册");
                }
                checkCode(mobile, value(p, "code"));
                account.password = require(p, "password", "请输入密码");
                return userData(account, newToken(account));
            }
            case "sdk/visitor/login": {
                String vtCode = value(p, "vt_code");
                SubAccount tourist = touristsByCode.get(vtCode);
                if (tourist == null) {
                    tourist = new SubAccount();
                    tourist.uid = newId();
                    vtCode = UUID.randomUUID().toString().replace("-", "");
                    touristsByCode.put(vtCode, tourist);
                    tourists.put(tourist.uid, tourist);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("uid", tourist.uid);
                data.put("vt_code", vtCode);
                return data;
            }
            case "sdk/auth/bind_tel_victor": {
                SubAccount tourist = tourists.get(value(p, "uid"));
                if (tourist == null) {
                    throw new Reply(1, "游客不存在");
                }
                String mobile = require(p, "mobile", "请输入手机号");
                String password = require(p, "password", "请输入密码");
                checkFree(mobile, mobile);
                checkCode(mobile, value(p, "code"));
                Account account = newAccount(mobile, password);
                account.mobile = mobile;
                tourists.remove(tourist.uid);
                touristsByCode.values().remove(tourist);
                tourist.owner = account;
                account.subAccounts.add(tourist);
                return userData(account, newToken(account));
            }
            case "sdk/auth/get_agreement": {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("content", agreement);
                return data;
            }
            case "sdk/auth/kefu_info": {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("position", 1);
                row.put("mobile", kefuTel);
                row.put("qq", kefuQQ);
                return Collections.singletonList(row);
            }
            case "sdk/auth/get_ad": {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("img", baseUrl() + "ad.png");
                return Collections.singletonList(row);
            }
            case "sdk/check/simulator":
                return info(join(emulatorPackages));
            case "sdk/check/wg":
                return info(join(cheatPackages));
            case "sdk/check/twg":
                return info(cheatInterval);
            case "sdk/check/app_up": {
                String ver = value(p, "ver");
                if (refusedVersion != null && refusedVersion.equals(ver)) {
                    throw new Reply(3738, "当前版本已停用，请下载新版本");
                }
                boolean up = latestVersion != null && compareVersions(latestVersion, ver) > 0;
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("up", up ? 1 : 0);
                data.put("absolute", up && updateAbsolute ? 1 : 0);
                data.put("note", up ? updateNote : "");
                data.put("url", up ? baseUrl() + "update.apk" : "");
                return data;
            }
            case "sdk/member/get_basic_info":
                return userData(me, null);
            case "sdk/member/get_xiaohaos": {
                List<Object> list = new ArrayList<>();
                for (int i = me.subAccounts.size() - 1; i >= 0; i--) {
                    list.add(subAccountRow(me.subAccounts.get(i)));
                }
                return list;
            }
            case "sdk/member/create_xiaohao": {
                SubAccount subAccount = new SubAccount();
                subAccount.uid = newId();
                subAccount.owner = me;
                me.subAccounts.add(subAccount);
                return subAccountRow(subAccount);
            }
            case "sdk/member/enter_game":
                mySubAccount(me, value(p, "uid"));
                return new HashMap<>();
            case "sdk/member/edit_xiaohao_name": {
                SubAccount subAccount = mySubAccount(me, value(p, "uid"));
                subAccount.name = value(p, "name");
                return subAccountRow(subAccount);
            }
            case "sdk/member/create_check_code": {
                mySubAccount(me, value(p, "uid"));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("code", UUID.randomUUID().toString().replace("-", ""));
                return data;
            }
            case "sdk/member/bind_id_card":
                me.cardName = require(p, "card_name", "请输入真实姓名");
                me.cardNo = require(p, "card_no", "请输入身份证号");
                return new HashMap<>();
            case "sdk/member/bind_tel": {
                if (!me.mobile.isEmpty()) {
                    throw new Reply(1, "已绑定手机号");
                }
                String mobile = require(p, "mobile", "请输入手机号");
                checkFree(null, mobile);
                checkCode(mobile, value(p, "code"));
                me.mobile = mobile;
                return new HashMap<>();
            }
            case "sdk/member/replace_tel": {
                if (!me.oldMobileChecked) {
                    throw new Reply(1, "请先验证原手机号");
                }
                String mobile = require(p, "mobile", "请输入手机号");
                if (mobile.equals(me.mobile)) {
                    throw new Reply(1, "新手机号与原手机号相同");
                }
                checkFree(null, mobile);
                checkCode(mobile, value(p, "code"));
                me.mobile = mobile;
                me.oldMobileChecked = false;
                return new HashMap<>();
            }
            case "sdk/member/edit_password": {
                if (!me.password.equals(value(p, "password"))) {
                    throw new Reply(1, "原密码错误");
                }
                me.password = require(p, "new_password", "请输入新密码");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("token", newToken(me));
                return data;
            }
            case "sdk/member/pay_card_list": {
                long money = number(p, "money");
                List<Object> list = new ArrayList<>();
                for (Card card : me.cards) {
                    if (usable(card) && card.balance >= money) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", card.id);
                        row.put("title", card.title);
                        row.put("balance", card.balance);
                        list.add(row);
                    }
                }
                return listData(list);
            }
            case "sdk/member/card":
            case "sdk/member/card_use": {
                List<Object> rows = new ArrayList<>();
                for (Card card : me.cards) {
                    if (action.equals("sdk/member/card") || usable(card)) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", card.id);
                        row.put("title", card.title);
                        // In whole yuan, as mine/WanCardAdapter shows them; pay_card_list stays in hundredths.
                        row.put("face_value", card.faceValue / 100);
                        row.put("balance", card.balance / 100);
                        row.put("deadline", card.deadline);
                        rows.add(row);
                    }
                }
                Map<String, Object> data = listData(page(rows, p));
                data.put("game_name", gameName);
                data.put("game_img", gameImg);
                return data;
            }
            case "sdk/member/consume_record": {
                List<Object> rows = new ArrayList<>();
                for (int i = me.records.size() - 1; i >= 0; i--) {
                    Record record = me.records.get(i);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("add_time", record.addTime);
                    row.put("amount", yuan(record.amount));
                    row.put("game_name", gameName);
                    row.put("product_name", record.productName);
                    row.put("pay_type", record.payType);
                    rows.add(row);
                }
                return listData(page(rows, p));
            }
            case "sdk/order/yqwb_pay": {
                SubAccount subAccount = mySubAccount(me, value(p, "uid"));
                long paid = number(p, "paid");
                int payType = (int) number(p, "pay_type");
                if (payType == 1) {
                    if (me.coin < paid) {
                        throw new Reply(1, "玩币余额不足");
                    }
                    me.coin -= paid;
                } else if (payType == 2) {
                    Card card = null;
                    for (Card c : me.cards) {
                        if (c.id.equals(value(p, "card_id"))) {
                            card = c;
                        }
                    }
                    if (card == null || !usable(card)) {
                        throw new Reply(1, "玩币卡不可用");
                    }
                    if (card.balance < paid) {
                        throw new Reply(1, "玩币卡余额不足");
                    }
                    card.balance -= paid;
                } else {
                    throw new Reply(1, "不支持的支付方式");
                }
                subAccount.paidTotal += paid;
                addRecord(me, paid, value(p, "name"), payType);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("trade_no", "T" + newId());
                data.put("out_trade_no", value(p, "out_trade_no"));
                return data;
            }
            case "sdk/order/pay_trade": {
                Order order = newOrder(me, number(p, "paid"), (int) number(p, "pay_type"));
                order.subAccount = mySubAccount(me, value(p, "uid"));
                order.productName = value(p, "name");
                return orderData(order, order.payType == 4, order.payType == 5);
            }
            case "sdk/order/buy_coin": {
                // paid is in coins; the balance is kept in hundredths.
                Order order = newOrder(me, number(p, "paid") * 100, 0);
                order.topUp = true;
                order.productName = "玩币充值";
                return orderData(order, true, true);
            }
            case "sdk/order/check_order": {
                Order order = orders.get(value(p, "order_id"));
                if (order == null || order.account != me) {
                    throw new Reply(1, "订单不存在");
                }
                return order.paid ? 1 : 0;
            }
            default:
                throw new Reply(404, "未知接口: " + action);
        }
    }

    private Object regist(Map<String, String> p) throws Reply {
        String password = require(p, "password", "请输入密码");
        String mobile = value(p, "mobile");
        String username;
        if ("1".equals(p.get("is_mobile"))) {
            username = mobile;
            if (mobile.isEmpty()) {
                throw new Reply(1, "请输入手机号");
            }
        } else {
            username = require(p, "username", "请输入用户名");
        }
        if (needIdForSignUp && value(p, "card_no").isEmpty()) {
            throw new Reply(1, "请填写实名信息");
        }
        checkFree(username, mobile.isEmpty() ? null : mobile);
        if ("1".equals(p.get("is_mobile"))) {
            checkCode(mobile, value(p, "code"));
        }
        Account account = newAccount(username, password);
        account.mobile = mobile;
        account.cardName = value(p, "card_name");
        account.cardNo = value(p, "card_no");
        return userData(account, newToken(account));
    }

    // Helpers

    private static String value(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static String require(Map<String, String> p, String key, String msg) throws Reply {
        String value = value(p, key);
        if (value.isEmpty()) {
            throw new Reply(1, msg);
        }
        return value;
    }

    private static long number(Map<String, String> p, String key) {
        try {
            return Long.parseLong(value(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private Account newAccount(String username, String password) {
        Account account = new Account();
        account.userId = newId();
        account.username = username;
        account.password = password;
        accounts.add(account);
        return account;
    }

    private Account findByUsername(String username) {
        for (Account account : accounts) {
            if (account.username.equals(username)) {
                return account;
            }
        }
        return null;
    }

    private Account findByMobile(String mobile) {
        for (Account account : accounts) {
            if (!account.mobile.isEmpty() && account.mobile.equals(mobile)) {
                return account;
            }
        }
        return null;
    }

    /** Refuses a username or mobile that any account already uses as its username or mobile. */
    private void checkFree(String username, String mobile) throws Reply {
        if (username != null && (findByUsername(username) != null || findByMobile(username) != null)) {
            throw new Reply(1, "该用户名已被注册");
        }
        if (mobile != null && (findByUsername(mobile) != null || findByMobile(mobile) != null)) {
            throw new Reply(1, "该手机号已被注册");
        }
    }

    private void checkCode(String mobile, String code) throws Reply {
        String expected = smsCodes.get(mobile);
        if (expected == null || !expected.equals(code)) {
            throw new Reply(1, "验证码错误");
        }
        smsCodes.remove(mobile);
    }

    private SubAccount mySubAccount(Account account, String uid) throws Reply {
        for (SubAccount subAccount : account.subAccounts) {
            if (subAccount.uid.equals(uid)) {
                return subAccount;
            }
        }
        throw new Reply(1, "小号不存在");
    }

    private static boolean usable(Card card) {
        return card.balance > 0 && card.deadline > System.currentTimeMillis() / 1000;
    }

    private void addRecord(Account account, long amount, String productName, int payType) {
        Record record = new Record();
        record.addTime = System.currentTimeMillis() / 1000;
        record.amount = amount;
        record.productName = productName;
        record.payType = payType;
        account.records.add(record);
    }

    private Order newOrder(Account account, long amount, int payType) {
        Order order = new Order();
        order.id = "O" + newId();
        order.account = account;
        order.amount = amount;
        order.payType = payType;
        orders.put(order.id, order);
        lastOrderId = order.id;
        return order;
    }

    private Map<String, Object> orderData(Order order, boolean alipay, boolean wechat) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_id", order.id);
        if (alipay) {
            data.put("alipay_str", "order_id=" + order.id + "&total_amount=" + yuan(order.amount));
        }
        if (wechat) {
            data.put("url", baseUrl() + "wxpay/" + order.id);
        }
        return data;
    }

    private static Map<String, Object> userData(Account account, String token) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", account.userId);
        data.put("username", account.username);
        data.put("mobile", account.mobile);
        data.put("avatar", "");
        data.put("coin", account.coin);
        data.put("is_bind", account.cardNo.isEmpty() ? 0 : 1);
        data.put("card_name", account.cardName);
        data.put("card_no", account.cardNo);
        data.put("birthday", "");
        if (token != null) {
            data.put("token", token);
        }
        return data;
    }

    private static Map<String, Object> subAccountRow(SubAccount subAccount) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uid", subAccount.uid);
        row.put("title", subAccount.name.isEmpty()
                ? "小号" + (subAccount.owner.subAccounts.indexOf(subAccount) + 1) : subAccount.name);
        row.put("name", subAccount.name);
        row.put("status", 1);
        row.put("status_title", "");
        row.put("amount_title", "累计充值" + yuan(subAccount.paidTotal));
        return row;
    }

    private static Map<String, Object> info(String info) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("info", info);
        return data;
    }

    private static Map<String, Object> listData(List<Object> list) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list);
        return data;
    }

    private static List<Object> page(List<Object> rows, Map<String, String> p) {
        int page = (int) Math.max(1, number(p, "page"));
        int limit = (int) number(p, "limit");
        if (limit <= 0) {
            return rows;
        }
        int from = Math.min(rows.size(), (page - 1) * limit);
        int to = Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static String yuan(long hundredths) {
        return String.format("%d.%02d", hundredths / 100, hundredths % 100);
    }

    /** Compares dot-separated numeric versions, e.g. "1.10" > "1.9"; a non-number part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? parse(x[i]) : 0;
            long v = i < y.length ? parse(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
