package server;

/*
 * Stand-in server endpoints of the payments area (stands in for that part of the app's backend API): the
 * wallet balance, bill / reload / top-up payments checked by the account PIN, card-gateway sessions with the
 * 3-D Secure check and the random-amount check, saved cards, favourite reload numbers, history and the
 * merchant's sales summary, money transfers, top-up options and eZ Cash invoices. Each path constant has the
 * name and value of the app's PaymasterConstants entry; the replies have the shape the app's jobs parse.
 *
 * State per merchant (the parent account; a sub-user pays from its merchant's wallet), in Account.data:
 * "balance" (points, 100 a rupee), "history" (newest first), "favourites", "transfers"; the saved cards are
 * Account.cards. Gateway sessions and pending random amounts are server-wide (s.data).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.StandInServer.ERROR;
import static server.StandInServer.FAILED;
import static server.StandInServer.INVALID_PASSWORD;
import static server.StandInServer.SUCCESS;
import static server.StandInServer.dec;
import static server.StandInServer.enc;
import static server.StandInServer.key;
import static server.StandInServer.map;
import static server.StandInServer.ok;
import static server.StandInServer.passwordOk;
import static server.StandInServer.reply;

public final class PaymentsApi {

    // Endpoint paths (PaymasterConstants)
    static final String WALLET_BALANCE_API = "api/v1/wallet/balance";
    static final String LPG_PAY = "api/v1/lpg/pay";
    static final String MPG_SESSION = "api/v1/mpg/boc/session";
    static final String MPG_SESSION_COM = "api/v1/mpg/com/session";
    static final String MPG_BOC_3DS = "api/v1/mpg/boc/3ds";
    static final String MPG_3DS_COM = "api/v1/mpg/com/3ds";
    static final String MPG_TRANSACTION_VOID = "api/v1/mpg/transaction/void";
    static final String MPG_PUT_PAY_BY_CARD = "api/v1/mpg/pay-by-card";
    static final String CHECK_CC_API = "api/v1/cards/check-credit-card";
    static final String GET_CHECK_CARDTYPE = "api/v1/cards/card-type";
    static final String PUT_CHARGE_RANDOM = "api/v1/cards/charge-random";
    static final String PUT_VERIFY_RANDOM = "api/v1/cards/verify-random";
    static final String CARD_DELETE = "card/delete";
    static final String CARD_DEFAULT_STATUS_UPDATE_API = "api/v1/cards/default-status";
    static final String GET_SAVED_PREPAID_NUMBERS = "api/v1/favourites/reload";
    static final String POST_REMOVE_FAVOURITE_RELOAD = "api/v1/favourites/reload/remove";
    static final String GET_HISTORY = "api/v1/history";
    static final String GET_MERCHANT_TRANSACTION_HISTORY = "api/v1/merchant/transaction-history";
    static final String POST_MONEY_TRANSFER = "api/v1/money-transfers/send";
    static final String GET_ALL_MONEY_TRANSFERS = "api/v1/money-transfers";
    static final String GET_MONEY_TRANSFER_REASONS = "api/v1/money-transfers/reasons";
    static final String GET_TOPUP_OPTIONS = "api/v1/topup-options";
    static final String POST_ADMOB_PAYMENT_RESULT_BONUS = "api/v1/rewards/ad-payment-result-bonus";
    static final String EZCASH_INVOICE = "ezcash/invoice";

    // Statuses (PaymasterConstants)
    static final String INSUFFICIENT_FUNDS = "INSUFFICIENT_FUNDS";
    static final String CARD_VALID = "CARD_VALID";
    static final String CARD_NUMBER_ALREDY_EXISTS = "CARD_NUMBER_ALREDY_EXISTS";
    static final String CARD_USER_LIMIT_EXCEEDED = "CARD_USER_LIMIT_EXCEEDED";
    static final String DAILY_GIFT_BONUS_NOT_AVAILABLE = "DAILY_GIFT_BONUS_NOT_AVAILABLE";

    static final int PAGE_SIZE = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PaymentsApi() {
    }

    static void register(StandInServer s) {
        s.on(WALLET_BALANCE_API, r -> {
            StandInServer.Account m = merchant(r.user());
            double sales = 0, earned = 0;
            for (Map<String, Object> h : history(m)) {
                sales -= num(h.get("amountInPoints")) / 100;
                earned += num(h.get("commission")) / 100;
            }
            return ok(map("walletBalance", String.valueOf(balance(s, m)), "salesAmount", money(sales), "earnedAmount", money(earned)));
        });
        s.on(LPG_PAY, r -> pay(s, r));
        s.on(MPG_SESSION, r -> newSession(s, r.user()));
        s.on(MPG_SESSION_COM, r -> newSession(s, r.user()));
        s.on(MPG_BOC_3DS, r -> check3ds(s, r));
        s.on(MPG_3DS_COM, r -> check3ds(s, r));
        s.on(CHECK_CC_API, r -> {
            r.user();
            String bin = dec(r.param("bin"));
            return ok(map("status", cardBrand(bin) == null ? "card_invalid" : "ok", "bankName", "", "contactList", new ArrayList<>()));
        });
        s.on(GET_CHECK_CARDTYPE, r -> {
            r.user();
            String brand = cardBrand(dec(r.param("bin")));
            return ok(brand == null ? "CARD_NOT_SUPPORTED" : CARD_VALID);
        });
        s.on(PUT_CHARGE_RANDOM, r -> chargeRandom(s, r));
        s.on(PUT_VERIFY_RANDOM, r -> verifyRandom(s, r));
        s.on(MPG_TRANSACTION_VOID, r -> saveCard(s, r));
        s.on(MPG_PUT_PAY_BY_CARD, r -> payByCard(s, r));
        s.on(CARD_DELETE, r -> {
            StandInServer.Account a = r.user();
            JsonObject card = card(a, r.param("id"));
            if (card == null) return reply(ERROR, "Unknown card");
            a.cards.remove(card);
            if (card.get("defaultStatus").getAsInt() == 1 && !a.cards.isEmpty()) a.cards.get(0).addProperty("defaultStatus", 1);
            return reply(SUCCESS, "");
        });
        s.on(CARD_DEFAULT_STATUS_UPDATE_API, r -> {
            StandInServer.Account a = r.user();
            JsonObject card = card(a, r.param("id"));
            if (card == null) return reply(ERROR, "Unknown card");
            for (JsonObject c : a.cards) c.addProperty("defaultStatus", c == card ? 1 : 0);
            return reply(SUCCESS, "");
        });
        s.on(GET_SAVED_PREPAID_NUMBERS, r -> ok(slice(favourites(s, merchant(r.user())), r.param("pageNo"))));
        s.on(POST_REMOVE_FAVOURITE_RELOAD, r -> {
            List<Map<String, Object>> favourites = favourites(s, merchant(r.user()));
            boolean removed = favourites.removeIf(f -> String.valueOf(f.get("id")).equals(r.param("id")));
            return removed ? reply(SUCCESS, "") : reply(ERROR, "Unknown number");
        });
        s.on(GET_HISTORY, r -> history(r.user(), r));
        s.on(GET_MERCHANT_TRANSACTION_HISTORY, r -> sales(s, r));
        s.on(POST_MONEY_TRANSFER, r -> transfer(s, r));
        s.on(GET_ALL_MONEY_TRANSFERS, r -> ok(slice(transfers(merchant(r.user())), r.param("pageNo"))));
        s.on(GET_MONEY_TRANSFER_REASONS, r -> {
            r.user();
            return ok(s.seed("moneyTransferReasons"));
        });
        s.on(GET_TOPUP_OPTIONS, r -> {
            r.user();
            // with a search text, only the options whose texts hold it (any language)
            JsonArray options = s.seed("topupOptions").getAsJsonArray();
            String search = AccountApi.empty(r.param("search")) ? "" : r.param("search").toLowerCase();
            for (int i = options.size() - 1; i >= 0; i--) {
                if (!AccountApi.texts(options.get(i)).toLowerCase().contains(search)) options.remove(i);
            }
            return ok(options);
        });
        s.on(POST_ADMOB_PAYMENT_RESULT_BONUS, r -> {
            StandInServer.Account m = merchant(r.user());
            String today = new SimpleDateFormat("yyyy/MM/dd").format(System.currentTimeMillis());
            if (today.equals(m.data.get("adBonusDay"))) return reply(ERROR, DAILY_GIFT_BONUS_NOT_AVAILABLE);
            m.data.put("adBonusDay", today);
            setBalance(m, balance(s, m) + setting(s, "adBonusPoints"));
            return reply(SUCCESS, "");
        });
        s.on(EZCASH_INVOICE, r -> {
            r.user();
            double amount = parse(r.param("amount"));
            if (amount <= 0) return reply(ERROR, "An amount is required");
            return "EZ" + StandInServer.newId().substring(0, 10).toUpperCase();
        });
    }

    // ---- wallet ----

    /** The account whose wallet a user pays from: a sub-user's merchant, else the account itself. */
    static StandInServer.Account merchant(StandInServer.Account a) {
        return a.parent != null ? a.parent : a;
    }

    /** The merchant's wallet balance in points (100 a rupee), seeded from "walletBalances". */
    public static long balance(StandInServer s, StandInServer.Account merchant) {
        Object b = merchant.data.get("balance");
        if (b == null) {
            JsonObject seeded = s.seed("walletBalances").getAsJsonObject();
            JsonElement e = seeded.get(merchant.mobile);
            b = e == null ? 0L : e.getAsLong();
            merchant.data.put("balance", b);
        }
        return (Long) b;
    }

    public static void setBalance(StandInServer.Account merchant, long points) {
        merchant.data.put("balance", points);
    }

    static long setting(StandInServer s, String name) {
        return s.seed("paymentRules").getAsJsonObject().get(name).getAsLong();
    }

    /** The convenience fee in rupees of a product, from the seeded fee table (0 when it has none). */
    static double fee(StandInServer s, int productId, double amount) {
        for (JsonElement e : s.seed("utilFees").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("productId").getAsInt() == productId) {
                return o.get("fee").getAsDouble() + (o.has("percentage") ? amount * o.get("percentage").getAsDouble() / 100 : 0);
            }
        }
        return 0;
    }

    // ---- PIN payments ----

    static Object pay(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        StandInServer.Account m = merchant(a);
        if (!passwordOk(a, dec(r.param("userEnteredPassword")))) {
            return reply(INVALID_PASSWORD, map("code", INVALID_PASSWORD, "message", "The PIN you entered is wrong"));
        }
        double amount = parse(r.param("amount"));
        String account = dec(r.param("accountOrMobileNumber"));
        int paymentType = (int) parse(r.param("paymentType"));
        int productId = (int) parse(dec(r.param("productId")));
        if (amount <= 0 || account.length() <= 4) {
            return reply(ERROR, map("code", "invalid_request", "message", "An amount and an account number are required"));
        }
        double fee = fee(s, paymentType == 1 ? 1 : productId, amount);
        long needed = points(amount + fee);
        if (balance(s, m) < needed) return reply(INSUFFICIENT_FUNDS, map("code", INSUFFICIENT_FUNDS, "message", "Not enough balance"));
        setBalance(m, balance(s, m) - needed);
        String typeName = paymentTypeName(paymentType);
        Map<String, Object> h = record(s, a, paymentType == 6 ? 5 : paymentType, typeName, productName(s, productId, typeName), amount, fee, account);
        boolean reload = paymentType == 5 || paymentType == 6;
        boolean saveContact = reload && addFavourite(s, m, account, productId);
        return ok(map("code", "00", "message", "Payment " + h.get("reference") + " done", "shouldSaveContact", saveContact));
    }

    /** Writes a payment into the merchant's history (newest first) and returns it. */
    static Map<String, Object> record(StandInServer s, StandInServer.Account payer, int transactionType, String typeName,
                                      String itemName, double amount, double fee, String account) {
        StandInServer.Account m = merchant(payer);
        List<Map<String, Object>> history = history(m);
        int next = (int) s.data.merge("paymentsSequence", 1, (x, y) -> (Integer) x + 1);
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("id", String.valueOf(next));
        h.put("amountInPoints", -points(amount));
        h.put("transactionType", String.valueOf(transactionType));
        h.put("description", transactionType == 5 ? account + "|" + money(amount) : itemName + " " + account);
        h.put("fee", points(fee));
        h.put("commission", points(amount * setting(s, "commissionPercent") / 100));
        h.put("accountOrMobileNumber", account);
        h.put("reference", String.valueOf(100000 + next));
        h.put("createdDate", System.currentTimeMillis());
        h.put("expenseType", 2);
        h.put("paymentTypeName", typeName);
        h.put("itemName", itemName);
        h.put("userMobile", payer.mobile);
        history.add(0, h);
        return h;
    }

    static String paymentTypeName(int paymentType) {
        switch (paymentType) {
            case 1: return "Postpaid";
            case 2: return "Electricity";
            case 3: return "Water";
            case 4: return "Landline & Broadband";
            case 5:
            case 6: return "Reloads";
            case 34:
            case 35: return "Mobile wallet";
            case -6: return "Money transfer";
            default: return "Services";
        }
    }

    /** A telco's or a dashboard item's name for a product id, else the payment type's name. */
    static String productName(StandInServer s, int productId, String fallback) {
        for (JsonElement e : s.seed("telcos").getAsJsonArray()) {
            if (e.getAsJsonObject().get("productId").getAsInt() == productId) return e.getAsJsonObject().get("name").getAsString();
        }
        for (JsonElement c : s.seed("dashboardCategories").getAsJsonArray()) {
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("items")) {
                if (i.getAsJsonObject().get("id").getAsInt() == productId) return i.getAsJsonObject().get("name").getAsString();
            }
        }
        return fallback;
    }

    // ---- favourites ----

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> favourites(StandInServer s, StandInServer.Account m) {
        return (List<Map<String, Object>>) m.data.computeIfAbsent("favourites", k -> {
            List<Map<String, Object>> list = new ArrayList<>();
            JsonElement seeded = s.seed("favouriteNumbers").getAsJsonObject().get(m.mobile);
            if (seeded != null) {
                for (JsonElement e : seeded.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    list.add(map("id", o.get("id").getAsInt(), "mobileNumber", o.get("mobileNumber").getAsString(),
                            "name", o.get("name").getAsString(), "lastReloadedPackageId", o.get("lastReloadedPackageId").getAsInt()));
                }
            }
            return list;
        });
    }

    /** Remembers a reloaded number; true when it was not a favourite before. */
    static boolean addFavourite(StandInServer s, StandInServer.Account m, String number, int productId) {
        List<Map<String, Object>> favourites = favourites(s, m);
        for (Map<String, Object> f : favourites) {
            if (key(String.valueOf(f.get("mobileNumber"))).equals(key(number))) {
                f.put("lastReloadedPackageId", productId);
                return false;
            }
        }
        int next = (int) s.data.merge("favouritesSequence", 1, (x, y) -> (Integer) x + 1);
        favourites.add(0, map("id", 500 + next, "mobileNumber", number, "name", number, "lastReloadedPackageId", productId));
        return true;
    }

    // ---- history and sales ----

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> history(StandInServer.Account m) {
        return (List<Map<String, Object>>) m.data.computeIfAbsent("history", k -> new ArrayList<>());
    }

    /** A merchant sees all its payments, a sub-user its own; search matches the number or description. */
    static Object history(StandInServer.Account a, StandInServer.Req r) {
        String search = AccountApi.empty(r.param("search")) ? "" : r.param("search").toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> h : history(merchant(a))) {
            if ((a.parent == null || a.mobile.equals(h.get("userMobile")))
                    && (h.get("accountOrMobileNumber") + " " + h.get("description")).toLowerCase().contains(search)) {
                found.add(h);
            }
        }
        return ok(slice(found, r.param("page_no")));
    }

    /** Sales and commission by payment type and product: type 1 today, 2 this month, 3 all; dates narrow it. */
    static Object sales(StandInServer s, StandInServer.Req r) throws Exception {
        StandInServer.Account a = r.user();
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        int type = (int) parse(r.param("type"));
        if (type == 2) from.set(Calendar.DAY_OF_MONTH, 1);
        long start = type == 3 ? 0 : from.getTimeInMillis(), end = Long.MAX_VALUE;
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        if (!AccountApi.empty(r.param("fromDate"))) start = day.parse(r.param("fromDate")).getTime();
        if (!AccountApi.empty(r.param("toDate"))) end = day.parse(r.param("toDate")).getTime() + 24 * 3600 * 1000L;
        String subUser = r.param("subUserId");
        if (a.parent != null) subUser = a.mobile;
        double sales = 0, earned = 0;
        Map<String, Map<String, Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> h : history(merchant(a))) {
            long at = ((Number) h.get("createdDate")).longValue();
            if (at < start || at >= end || (!AccountApi.empty(subUser) && !key(subUser).equals(key((String) h.get("userMobile"))))) continue;
            double amount = -num(h.get("amountInPoints")) / 100;
            sales += amount;
            earned += num(h.get("commission")) / 100;
            Map<String, Object> item = groups.computeIfAbsent((String) h.get("paymentTypeName"), k -> new LinkedHashMap<>())
                    .computeIfAbsent((String) h.get("itemName"), k -> map("name", k, "count", 0, "sales", 0.0));
            item.put("count", (Integer) item.get("count") + 1);
            item.put("sales", (Double) item.get("sales") + amount);
        }
        List<Map<String, Object>> mainPojoList = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> g : groups.entrySet()) {
            mainPojoList.add(map("paymentTypeName", g.getKey(), "itemsList", new ArrayList<>(g.getValue().values())));
        }
        return ok(map("sales", sales, "earned", earned, "mainPojoList", mainPojoList));
    }

    // ---- money transfers ----

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> transfers(StandInServer.Account m) {
        return (List<Map<String, Object>>) m.data.computeIfAbsent("transfers", k -> new ArrayList<>());
    }

    /** Sends money from the merchant's wallet to a card (type 1) or a mobile wallet (types 2 and 3). */
    static Object transfer(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        StandInServer.Account m = merchant(a);
        if (!passwordOk(a, dec(r.param("userEnteredPassword")))) {
            return map("status", INVALID_PASSWORD, "message", "The PIN you entered is wrong");
        }
        double amount = parse(r.param("amount"));
        int type = (int) parse(r.param("type"));
        String to = dec(r.param("toAccountNumber"));
        if (amount <= 0 || !(type == 1 ? to.matches("[0-9]{16}") : to.matches("0[0-9]{9}"))) {
            return map("status", FAILED, "message", "The amount or the receiving account is not valid");
        }
        double fee = fee(s, 32 + type, amount);
        if (balance(s, m) < points(amount + fee)) {
            return map("status", INSUFFICIENT_FUNDS, "message", "Not enough balance for this transfer");
        }
        setBalance(m, balance(s, m) - points(amount + fee));
        Map<String, Object> h = record(s, a, -6, paymentTypeName(-6), type == 1 ? "Card" : "Mobile wallet", amount, fee, to);
        String from = dec(r.param("fromAccountNumber"));
        String fromFirst = dec(r.param("fromFirstName"));
        transfers(m).add(0, map("id", Integer.parseInt((String) h.get("id")), "toFirstName", dec(r.param("toFirstName")),
                "toLastName", dec(r.param("toLastName")), "toAccountNumber", to,
                "fromFirstName", fromFirst.isEmpty() ? a.name : fromFirst, "fromLastName", dec(r.param("fromLastName")),
                "fromAccountNumber", from.isEmpty() ? a.mobile : "XXXX-XXXX-XXXX-" + from.substring(Math.max(0, from.length() - 4)),
                "createdDate", h.get("createdDate"), "amount", amount, "recordStatus", 2,
                "reference", Integer.parseInt((String) h.get("reference")), "type", type));
        return map("status", SUCCESS);
    }

    // ---- card gateway sessions, 3-D Secure and saved cards ----

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> sessions(StandInServer s) {
        return (Map<String, Map<String, Object>>) s.data.computeIfAbsent("gatewaySessions", k -> new HashMap<>());
    }

    static Object newSession(StandInServer s, StandInServer.Account a) {
        String id = "SESSION" + StandInServer.newId().substring(0, 16).toUpperCase();
        sessions(s).put(id, map("account", a));
        return ok(enc(id));
    }

    /** The caller's session of that id, or null. */
    static Map<String, Object> session(StandInServer s, StandInServer.Account a, String id) {
        Map<String, Object> session = sessions(s).get(id);
        return session != null && session.get("account") == a ? session : null;
    }

    /**
     * The enrolment check: for an enrolled card (CARD_ENROLLED) the issuer's challenge page is sent back; the card
     * gateway shows it and hands the issuer's result to the app. The saved card in the session gives its summary status
     * ("threeDSecure"), a new card is as the payment rules say.
     */
    static Object check3ds(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        JsonObject body = r.json();
        Map<String, Object> session = session(s, a, body.has("session") ? body.getAsJsonObject("session").get("id").getAsString() : null);
        if (session == null || !body.has("3DSecureId")) return map("error", "invalid_session", "error_description", "Unknown session");
        String threeDsId = dec(body.get("3DSecureId").getAsString());
        session.put("threeDsId", threeDsId);
        session.put("amount", body.getAsJsonObject("order").get("amount").getAsString());
        JsonObject card = card(a, (String) session.get("card"));
        String status = (card != null && card.has("threeDSecure") ? card : s.seed("paymentRules").getAsJsonObject()).get("threeDSecure").getAsString();
        String enrolled = status.equals("CARD_ENROLLED") ? "Y" : status.equals("CARD_NOT_ENROLLED") ? "N" : "U";
        String page = "<html><body><form action=\"" + body.getAsJsonObject("3DSecure").getAsJsonObject("authenticationRedirect")
                .get("responseUrl").getAsString() + "\" method=\"post\"><p>Card verification</p></form></body></html>";
        return map("3DSecureId", threeDsId, "3DSecure", map("summaryStatus", status, "veResEnrolled", enrolled, "xid", enc(threeDsId),
                "authenticationRedirect", map("simple", map("htmlBodyContent", page))),
                "response", map("gatewayRecommendation", "PROCEED"));
    }

    /** The session the app's device last checked with 3-D Secure (the app sends the device id only). */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> randomAmounts(StandInServer s) {
        return (Map<String, Map<String, Object>>) s.data.computeIfAbsent("randomAmounts", k -> new HashMap<>());
    }

    /** Charges the card a small random amount the owner reads on the statement and types back. */
    static Object chargeRandom(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        Map<String, Object> session = session(s, a, dec(r.param("sessionId")));
        if (session == null || !dec(r.param("threeD3sId")).equals(session.get("threeDsId"))) return reply(ERROR, "Unknown session");
        String code = String.format("%02d", 1 + RANDOM.nextInt(99));
        randomAmounts(s).put(dec(r.param("deviceId")), map("code", code, "session", session, "triesLeft", 3));
        System.out.println("Random amount charged for device " + dec(r.param("deviceId")) + ": LKR 0." + code);
        return ok("LKR 0.xx was charged to the card");
    }

    /** The random amount last charged for the device (what the card owner sees on the statement). */
    public static String randomAmount(StandInServer s, String deviceId) {
        synchronized (s) {
            Map<String, Object> pending = randomAmounts(s).get(deviceId);
            return pending == null ? null : (String) pending.get("code");
        }
    }

    static Object verifyRandom(StandInServer s, StandInServer.Req r) {
        r.user();
        Map<String, Object> pending = randomAmounts(s).get(dec(r.param("deviceId")));
        if (pending == null) return reply(ERROR, "No amount was charged");
        if (!pending.get("code").equals(r.param("randomAmount"))) {
            int left = (Integer) pending.get("triesLeft") - 1;
            pending.put("triesLeft", left);
            if (left <= 0) randomAmounts(s).remove(dec(r.param("deviceId")));
            return reply(FAILED, "The amount does not match the amount charged");
        }
        randomAmounts(s).remove(dec(r.param("deviceId")));
        @SuppressWarnings("unchecked")
        Map<String, Object> session = (Map<String, Object>) pending.get("session");
        session.put("verified", true);
        return reply(SUCCESS, "");
    }

    /** Saves (tokenises) the card checked in the session; the first card or "default_status" 1 is the default. */
    static Object saveCard(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        Map<String, Object> session = session(s, a, dec(r.param("sessionId")));
        if (session == null || !dec(r.param("threeDsId")).equals(session.get("threeDsId"))) {
            return reply(FAILED, "The card was not verified");
        }
        String number = dec(r.param("cardNumber"));
        if (cardBrand(number) == null || dec(r.param("cvv")).isEmpty()) return reply(ERROR, "The card details are not valid");
        String masked = number.substring(0, 6) + "******" + number.substring(number.length() - 4);
        for (JsonObject c : a.cards) {
            if (c.get("cardNumber").getAsString().equals(masked)) return reply(CARD_NUMBER_ALREDY_EXISTS, "");
        }
        if (a.cards.size() >= setting(s, "maxCards")) return reply(CARD_USER_LIMIT_EXCEEDED, "");
        boolean makeDefault = a.cards.isEmpty() || "1".equals(r.param("default_status"));
        if (makeDefault) for (JsonObject c : a.cards) c.addProperty("defaultStatus", 0);
        int next = (int) s.data.merge("cardsSequence", 1, (x, y) -> (Integer) x + 1);
        JsonObject card = new JsonObject();
        card.addProperty("id", enc(String.valueOf(700 + next)));
        card.addProperty("cardNumber", masked);
        card.addProperty("defaultStatus", makeDefault ? 1 : 0);
        card.addProperty("cardType", cardBrand(number).equals("visa") ? 1 : 2);
        card.addProperty("paymentSource", Boolean.TRUE.equals(session.get("verified")) ? "RANDOM_AMOUNT" : "INTERNET");
        a.cards.add(card);
        sessions(s).remove(dec(r.param("sessionId")));
        return reply(SUCCESS, "");
    }

    /**
     * Pays a product with the card of the session checked by 3-D Secure; the card pays, so the wallet is not
     * touched. The account PIN is checked when the screen sends one (a reload picked on the dashboard sends none).
     */
    static Object payByCard(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        JsonObject body = r.json();
        Map<String, Object> session = session(s, a, body.has("session") ? body.getAsJsonObject("session").get("id").getAsString() : null);
        if (session == null || session.get("threeDsId") == null) {
            return reply(FAILED, map("code", "DECLINED", "message", "The card was not verified", "shouldSaveContact", false));
        }
        if (!dec(r.param("userEnteredPassword")).isEmpty() && !passwordOk(a, dec(r.param("userEnteredPassword")))) {
            return reply(INVALID_PASSWORD, map("code", INVALID_PASSWORD, "message", "The PIN you entered is wrong", "shouldSaveContact", false));
        }
        double amount = parse(r.param("amount"));
        String account = dec(r.param("accountOrMobileNumber"));
        int paymentType = (int) parse(r.param("paymentType"));
        if (amount <= 0) return reply(ERROR, map("code", "invalid_request", "message", "An amount is required", "shouldSaveContact", false));
        sessions(s).remove(body.getAsJsonObject("session").get("id").getAsString());
        String typeName = paymentTypeName(paymentType);
        int productId = (int) parse(dec(r.param("productId")));
        Map<String, Object> h = record(s, a, paymentType == 6 ? 5 : paymentType, typeName, productName(s, productId, typeName), amount, 0, account);
        boolean saveContact = (paymentType == 5 || paymentType == 6) && addFavourite(s, merchant(a), account, productId);
        return ok(map("code", "00", "message", "Payment " + h.get("reference") + " done", "shouldSaveContact", saveContact));
    }

    /** The card brand of a card number or BIN ("visa": debit cards, type 1; "master": credit cards, type 2), or null when not supported. */
    static String cardBrand(String number) {
        if (number == null || !number.matches("[0-9]{7,19}")) return null;
        return number.startsWith("4") ? "visa" : number.matches("^(5[1-5]|2[2-7]).*") ? "master" : null;
    }

    static JsonObject card(StandInServer.Account a, String id) {
        for (JsonObject c : a.cards) {
            if (dec(c.get("id").getAsString()).equals(id)) return c;
        }
        return null;
    }

    // ---- helpers ----

    static <T> List<T> slice(List<T> all, String page) {
        int p = AccountApi.empty(page) ? 0 : Integer.parseInt(page);
        return new ArrayList<>(all.subList(Math.min(all.size(), p * PAGE_SIZE), Math.min(all.size(), (p + 1) * PAGE_SIZE)));
    }

    static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    static double num(Object n) {
        return ((Number) n).doubleValue();
    }

    static long points(double rupees) {
        return Math.round(rupees * 100);
    }

    static String money(double rupees) {
        return String.format(java.util.Locale.ENGLISH, "%.2f", rupees);
    }
}
