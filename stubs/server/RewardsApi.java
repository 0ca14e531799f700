package server;

/*
 * Stand-in server endpoints of the rewards area (stands in for that part of the app's backend API): the wallet
 * (points) balance, the 30-day daily gift calendar and its claims, the gift bonus after a rewarded ad, the weekly
 * challenge, the leaderboard, the friends a merchant invited (levels, level-up rewards, reminders), invites,
 * the "friends joined" celebration, influencer earnings, the commission balance and its withdrawal, and the
 * campaign images a push names. Each path constant has the name and value of the app's PaymasterConstants (or
 * AppConstants) entry; the replies have the shape the app's jobs in api/ parse.
 *
 * State per account lives in Account.data "rewards" (a Rewards object), started from seed.json "rewards" on
 * first use; points won go into the merchant's wallet kept by PaymentsApi (points, 100 a rupee). The
 * catalogues are seed.json "dailyGifts", "friendLevels", "challenges", "leaderboard" and "campaigns".
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static server.StandInServer.ERROR;
import static server.StandInServer.SUCCESS;
import static server.StandInServer.dec;
import static server.StandInServer.key;
import static server.StandInServer.map;
import static server.StandInServer.ok;
import static server.StandInServer.reply;

final class RewardsApi {

    // Endpoint paths (PaymasterConstants, AppConstants)
    static final String GET_DAILY_GIFTS = "api/v1/daily-gifts";
    static final String POST_DAILY_GIFTS = "api/v1/daily-gifts/claim";
    static final String POST_ADMOB_GIFT_BONUS = "api/v1/rewards/ad-gift-bonus";
    static final String CLIAM_REAERD = "api/v1/friends/claim-reward";
    static final String GET_CHALLENGES = "api/v1/challenges";
    static final String GET_LEADERBOARD_API = "api/v1/leaderboard";
    static final String MY_FRIENDS_API = "api/v1/friends";
    static final String FRIEND_REMIND = "api/v1/friends/remind";
    static final String GET_INVITE_NEW_USER = "api/v1/invite";
    static final String INFLUENCER_EARNING_API = "api/v1/influencer/earnings";
    static final String INFLUENCER_COMMISSION_BALANCE_API = "api/v1/influencer/commission-balance";
    static final String POST_WITHDRAW_INFLUENCER_COMMISSION_API = "api/v1/influencer/commission/withdraw";
    static final String GET_CELEBRATION = "api/v1/celebration";
    static final String ADVERTISEMENT_IMAGES = "api/v1/advertisements/images/";

    // Statuses and codes (PaymasterConstants, and the withdrawal codes the screen checks)
    static final String GIFT_NOT_AVAILABLE = "GIFT_NOT_AVAILABLE";
    static final String DAILY_GIFT_BONUS_NOT_AVAILABLE = "DAILY_GIFT_BONUS_NOT_AVAILABLE";
    static final String INSUFFICIENT_COMMISSION = "insufficient_commission_balance";
    static final String PENDING_WITHDRAWAL = "pending_withdrawal";
    static final String BELOW_MINIMUM = "below_minimum_withdrawal_amount";

    static final int DAYS = 30;
    static final int PAGE_SIZE = 10;

    /** One account's rewards state. */
    static final class Rewards {
        int completedDays, giftsClaimed, lastGiftId, seenFriends;
        LocalDate lastClaim;
        long lastGiftAmount;
        double seenPoints;
        boolean doubled, eligible;
        final List<JsonObject> friends = new ArrayList<>();
        final List<JsonObject> earnings = new ArrayList<>();
        /** Withdrawals in cents; a pending one blocks the next request. */
        final List<Map<String, Object>> withdrawals = new ArrayList<>();
        /** Invited number (key) -> share link. */
        final Map<String, String> invites = new HashMap<>();
    }

    private RewardsApi() {
    }

    static void register(StandInServer s) {
        for (JsonElement e : s.seed("campaigns").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            for (String language : new String[]{"_en", "_si", "_ta"}) {
                s.images.put("adv/" + c.get("id").getAsString() + language + ".png", image(c.get("color").getAsString()));
            }
        }
        s.on(GET_DAILY_GIFTS, r -> dailyGifts(s, r.user()));
        s.on(POST_DAILY_GIFTS, r -> claimGift(s, r.user(), r.param("id")));
        s.on(POST_ADMOB_GIFT_BONUS, r -> giftBonus(s, r.user(), r.param("id")));
        s.on(GET_CHALLENGES, r -> challenge(s, r.user()));
        s.on(GET_LEADERBOARD_API, r -> {
            r.user();
            return ok(leaderboard(s));
        });
        s.on(MY_FRIENDS_API, r -> friends(s, r.user(), r.param("sortBy"), r.param("order"), r.param("pageNo")));
        s.on(FRIEND_REMIND, r -> remind(s, r.user(), r.json()));
        s.on(CLIAM_REAERD, r -> claimFriendReward(s, r.user(), r.param("friendUserId")));
        s.on(GET_INVITE_NEW_USER, r -> invite(s, r.user(), dec(r.param("mobileNumber"))));
        s.on(GET_CELEBRATION, r -> celebration(s, r.user()));
        s.on(INFLUENCER_EARNING_API, r -> ok(rewards(s, r.user()).earnings));
        s.on(INFLUENCER_COMMISSION_BALANCE_API, r -> ok(number(commission(rewards(s, r.user())))));
        s.on(POST_WITHDRAW_INFLUENCER_COMMISSION_API, r -> withdraw(s, r.user(), r.param("amount")));
        s.on(ADVERTISEMENT_IMAGES, r -> {
            r.user();
            byte[] image = s.images.get("adv/" + r.rest);
            return image != null ? image : reply(ERROR, "No image " + r.rest);
        });
    }

    // ---- state ----

    static Rewards rewards(StandInServer s, StandInServer.Account a) {
        Rewards state = (Rewards) a.data.get("rewards");
        if (state == null) {
            JsonObject seed = s.seed("rewards").getAsJsonObject();
            state = new Rewards();
            state.completedDays = seed.get("completedDays").getAsInt();
            state.eligible = seed.get("eligibleForDailyGifts").getAsBoolean();
            for (JsonElement e : seed.getAsJsonArray("friends")) state.friends.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("influencerEarnings")) state.earnings.add(e.getAsJsonObject());
            a.data.put("rewards", state);
        }
        return state;
    }

    /** Adds points to the wallet the account's merchant pays from. */
    static void credit(StandInServer s, StandInServer.Account a, long points) {
        StandInServer.Account m = PaymentsApi.merchant(a);
        PaymentsApi.setBalance(m, PaymentsApi.balance(s, m) + points);
    }

    /** A number as text without a needless ".0". */
    static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    static Integer integer(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    // ---- daily gifts ----

    static Object dailyGifts(StandInServer s, StandInServer.Account a) {
        Rewards state = rewards(s, a);
        JsonArray gifts = s.seed("dailyGifts").getAsJsonArray();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < gifts.size() && i < DAYS; i++) {
            JsonObject g = gifts.get(i).getAsJsonObject();
            list.add(map("id", i + 1, "minValue", g.get("minValue").getAsInt(), "giftType", g.get("giftType").getAsInt()));
        }
        return ok(map("eligible", state.eligible, "dailyGifts", list, "noCompletedDays", state.completedDays,
                "newDay", !today().equals(state.lastClaim)));
    }

    /** Today's gift, once a day, for the next day of the calendar only. */
    static Object claimGift(StandInServer s, StandInServer.Account a, String id) {
        Rewards state = rewards(s, a);
        Integer day = integer(String.valueOf(id));
        JsonArray gifts = s.seed("dailyGifts").getAsJsonArray();
        if (day == null || day < 1 || day > Math.min(DAYS, gifts.size())) return reply(ERROR, "Unknown gift");
        if (today().equals(state.lastClaim) || day != state.completedDays % DAYS + 1) return reply(ERROR, GIFT_NOT_AVAILABLE);
        long points = gifts.get(day - 1).getAsJsonObject().get("minValue").getAsLong();
        credit(s, a, points);
        state.completedDays++;
        state.giftsClaimed++;
        state.lastClaim = today();
        state.lastGiftId = day;
        state.lastGiftAmount = points;
        state.doubled = false;
        return ok(number(points));
    }

    /** Doubles today's claimed gift once. */
    static Object giftBonus(StandInServer s, StandInServer.Account a, String id) {
        Rewards state = rewards(s, a);
        Integer day = integer(String.valueOf(id));
        if (!today().equals(state.lastClaim) || day == null || day != state.lastGiftId || state.doubled) {
            return reply(ERROR, DAILY_GIFT_BONUS_NOT_AVAILABLE);
        }
        credit(s, a, state.lastGiftAmount);
        state.doubled = true;
        return reply(SUCCESS, null);
    }

    // ---- challenge and leaderboard ----

    /** The first seeded challenge, measured by the daily gifts claimed this week; ends next Monday. */
    static Object challenge(StandInServer s, StandInServer.Account a) {
        JsonArray challenges = s.seed("challenges").getAsJsonArray();
        if (challenges.size() == 0) return reply(SUCCESS, null);
        JsonObject c = challenges.get(0).getAsJsonObject();
        long end = today().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        int target = c.get("target").getAsInt();
        return ok(map("points", c.get("points").getAsDouble(), "bonusAmount", c.get("bonusAmount").getAsDouble(),
                "percentage", c.get("percentage").getAsLong(), "bonusPct", c.get("bonusPct").getAsLong(),
                "remainingTimeInMillis", end - System.currentTimeMillis(), "imageUrl", c.get("imageUrl").getAsString(),
                "description", c.get("description").getAsString(), "title", c.get("title").getAsString(),
                "code", c.get("code").getAsString(), "achieved", Math.min(target, rewards(s, a).giftsClaimed),
                "target", target));
    }

    /** Each category's weeks, highest points first (the list order is the rank). */
    static JsonObject leaderboard(StandInServer s) {
        JsonObject board = s.seed("leaderboard").getAsJsonObject();
        for (Map.Entry<String, JsonElement> category : board.entrySet()) {
            for (Map.Entry<String, JsonElement> week : category.getValue().getAsJsonObject().entrySet()) {
                List<JsonElement> entries = new ArrayList<>();
                week.getValue().getAsJsonArray().forEach(entries::add);
                entries.sort(Comparator.comparingDouble(e -> -e.getAsJsonObject().get("points").getAsDouble()));
                JsonArray sorted = new JsonArray();
                entries.forEach(sorted::add);
                week.setValue(sorted);
            }
        }
        return board;
    }

    // ---- friends ----

    static JsonObject friend(Rewards state, String id) {
        for (JsonObject f : state.friends) {
            if (f.get("id").getAsString().equals(String.valueOf(id).trim())) return f;
        }
        return null;
    }

    /** The highest level whose reload and invite counts the friend has reached. */
    static JsonObject level(StandInServer s, JsonObject f) {
        JsonObject reached = null;
        for (JsonElement e : s.seed("friendLevels").getAsJsonArray()) {
            JsonObject l = e.getAsJsonObject();
            if (f.get("reloadCount").getAsInt() >= l.get("prepaidReloadCount").getAsInt()
                    && f.get("inviteCount").getAsInt() >= l.get("inviteCount").getAsInt()) reached = l;
        }
        return reached;
    }

    /** Points of the levels reached above the last claimed one. */
    static int pendingReward(StandInServer s, JsonObject f) {
        int reached = level(s, f).get("level").getAsInt(), reward = 0;
        for (JsonElement e : s.seed("friendLevels").getAsJsonArray()) {
            int l = e.getAsJsonObject().get("level").getAsInt();
            if (l > f.get("claimedLevel").getAsInt() && l <= reached) reward += e.getAsJsonObject().get("rewardAmountInPoints").getAsInt();
        }
        return reward;
    }

    static Map<String, Object> friendJson(StandInServer s, JsonObject f) {
        JsonObject current = level(s, f);
        int levelUpBy = Math.max(0, current.get("level").getAsInt() - f.get("claimedLevel").getAsInt());
        JsonArray upcoming = new JsonArray();
        for (JsonElement e : s.seed("friendLevels").getAsJsonArray()) {
            if (e.getAsJsonObject().get("level").getAsInt() > current.get("level").getAsInt()) upcoming.add(e);
        }
        return map("id", f.get("id").getAsInt(), "name", f.get("name").getAsString(), "phoneNumber", f.get("phoneNumber").getAsString(),
                "profileImage", f.get("profileImage").getAsString(), "pointsEarned", number(f.get("pointsEarned").getAsDouble()),
                "levelUpBy", levelUpBy, "rewardAmountInPoints", pendingReward(s, f),
                "profileLevelDetails", map("reloadCount", f.get("reloadCount").getAsInt(), "inviteCount", f.get("inviteCount").getAsInt(),
                        "cardLinked", f.get("cardLinked").getAsBoolean(), "linkedCardStatus", f.get("linkedCardStatus").getAsInt(),
                        "rewardClaimed", levelUpBy == 0, "cashbackEnabled", f.get("cashbackEnabled").getAsBoolean(),
                        "currentProfileLevel", current, "upcomingLevels", upcoming));
    }

    static double pointsFromFriends(Rewards state) {
        double total = 0;
        for (JsonObject f : state.friends) total += f.get("pointsEarned").getAsDouble();
        return total;
    }

    /** One page of the friends, sorted by level (or by points earned), "desc" or ascending. */
    static Object friends(StandInServer s, StandInServer.Account a, String sortBy, String order, String pageNo) {
        Rewards state = rewards(s, a);
        Integer page = integer(String.valueOf(pageNo));
        if (page == null || page < 0) return reply(ERROR, "Invalid page");
        Comparator<JsonObject> by = "points".equalsIgnoreCase(sortBy)
                ? Comparator.comparingDouble(f -> f.get("pointsEarned").getAsDouble())
                : Comparator.comparingInt(f -> level(s, f).get("level").getAsInt());
        List<JsonObject> sorted = new ArrayList<>(state.friends);
        sorted.sort("desc".equalsIgnoreCase(order) ? by.reversed() : by);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = page * PAGE_SIZE; i < sorted.size() && i < (page + 1) * PAGE_SIZE; i++) list.add(friendJson(s, sorted.get(i)));
        return ok(map("pointsEarnedFromFriends", pointsFromFriends(state), "data", list));
    }

    /** Reminds the given friends (each gets one more reminder); every id must be a friend. */
    static Object remind(StandInServer s, StandInServer.Account a, JsonObject body) {
        Rewards state = rewards(s, a);
        JsonElement ids = body.get("userIds");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) return reply(ERROR, "No friends selected");
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject f = friend(state, id.getAsString());
            if (f == null) return reply(ERROR, "Unknown friend " + id.getAsString());
            chosen.add(f);
        }
        for (JsonObject f : chosen) f.addProperty("reminders", f.get("reminders").getAsInt() + 1);
        return reply(SUCCESS, null);
    }

    /** Pays the friend's pending level-up reward into the wallet. */
    static Object claimFriendReward(StandInServer s, StandInServer.Account a, String friendUserId) {
        Rewards state = rewards(s, a);
        JsonObject f = friend(state, friendUserId);
        if (f == null) return reply(ERROR, "Unknown friend");
        int reward = pendingReward(s, f);
        if (reward == 0) return reply(ERROR, "No reward to claim");
        credit(s, a, reward);
        f.addProperty("pointsEarned", f.get("pointsEarned").getAsDouble() + reward);
        f.addProperty("claimedLevel", level(s, f).get("level").getAsInt());
        return reply(SUCCESS, null);
    }

    /** An invite link for a number that has no account yet; "link|agent code". */
    static Object invite(StandInServer s, StandInServer.Account a, String mobile) {
        Rewards state = rewards(s, a);
        if (key(mobile).length() != 9) return reply(ERROR, "Invalid mobile number");
        if (s.account(mobile) != null) return reply(ERROR, mobile + " is already registered");
        for (JsonObject f : state.friends) {
            if (key(f.get("phoneNumber").getAsString()).equals(key(mobile))) return reply(ERROR, mobile + " is already your friend");
        }
        String link = state.invites.computeIfAbsent(key(mobile), k -> s.baseUrl() + "invite/" + StandInServer.newId().substring(0, 10));
        return ok(link + "|" + agentCode(a));
    }

    static String agentCode(StandInServer.Account a) {
        return "PM" + a.id;
    }

    /** Friends who joined and points earned through friends since the last time this was asked. */
    static Object celebration(StandInServer s, StandInServer.Account a) {
        Rewards state = rewards(s, a);
        double points = pointsFromFriends(state);
        Map<String, Object> data = map("numberOfFriendsJoined", Math.max(0, state.friends.size() - state.seenFriends),
                "numberOfPointsEarnedBecauseOfFriends", Math.max(0, points - state.seenPoints));
        state.seenFriends = state.friends.size();
        state.seenPoints = points;
        return ok(data);
    }

    // ---- influencer commission (cents) ----

    static double commission(Rewards state) {
        double total = 0;
        for (JsonObject e : state.earnings) total += e.get("pointsEarned").getAsDouble();
        for (Map<String, Object> w : state.withdrawals) total -= (Double) w.get("cents");
        return total;
    }

    static Object withdraw(StandInServer s, StandInServer.Account a, String amount) {
        Rewards state = rewards(s, a);
        double cents;
        try {
            cents = Math.round(Double.parseDouble(String.valueOf(amount)) * 100);
        } catch (NumberFormatException e) {
            return reply(ERROR, "Invalid amount");
        }
        if (cents <= 0) return reply(ERROR, "Invalid amount");
        for (Map<String, Object> w : state.withdrawals) {
            if ("PENDING".equals(w.get("status"))) return reply(PENDING_WITHDRAWAL, null);
        }
        if (cents < s.seed("rewards").getAsJsonObject().get("minimumWithdrawal").getAsDouble()) return reply(BELOW_MINIMUM, null);
        if (cents > commission(state)) return reply(INSUFFICIENT_COMMISSION, null);
        state.withdrawals.add(map("cents", cents, "status", "PENDING", "requested", System.currentTimeMillis()));
        return reply(SUCCESS, null);
    }

    // ---- campaign images ----

    static byte[] image(String color) {
        try {
            BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(color));
            g.fillRect(0, 0, 64, 36);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
