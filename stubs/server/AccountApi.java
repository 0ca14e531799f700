package server;

/*
 * Stand-in server endpoints of the account area (stands in for that part of the app's backend API): app start
 * (settings, OAuth tokens, profile), log-in (register user with OTP, verify PIN + password, password and
 * refresh grants, push token), forgot / reset / change password, new merchant registration with picture
 * uploads, profile name and picture, sub-users, language, notifications, FAQ, terms, util fees, sign out.
 * Each path constant has the name and value of the app's PaymasterConstants entry; the replies have the
 * shape the app's jobs in api/ parse.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static server.StandInServer.ERROR;
import static server.StandInServer.INVALID_PASSWORD;
import static server.StandInServer.INVALID_PIN;
import static server.StandInServer.SUCCESS;
import static server.StandInServer.dec;
import static server.StandInServer.enc;
import static server.StandInServer.key;
import static server.StandInServer.map;
import static server.StandInServer.ok;
import static server.StandInServer.passwordOk;
import static server.StandInServer.reply;
import static server.StandInServer.text;

final class AccountApi {

    // Endpoint paths (PaymasterConstants)
    static final String SETTINGS_API = "api/v1/settings";
    static final String OAUTH_TOKEN_API = "oauth/token";
    static final String PROFILE_API = "api/v1/profile";
    static final String REGISTER_USER_API = "api/v1/user/register";
    static final String VERIFY_USER_API = "api/v1/user/verify";
    static final String PUSH_TOKEN_API = "api/v1/push-token";
    static final String GET_USER_EMAIL_STATUS = "api/v1/user/email-status";
    static final String GET_REQUEST_FORGOT_PASSWORD = "api/v1/password/forgot";
    static final String POST_RESET_FORGOT_PASSWORD = "api/v1/password/reset";
    static final String POST_CHANGE_PASSWORD = "api/v1/password/change";
    static final String GET_ALL_SUBSCRIPTIONS = "api/v1/subscriptions";
    static final String PUT_REGISTER_IMAGE_UPLOAD_PUBLIC = "api/v1/images/upload";
    static final String POST_REGISTER_AS_NEW_MERCHANT = "api/v1/merchant/register";
    static final String GET_UTIL_FEES = "api/v1/util-fees";
    static final String GET_PROFILE_IMAGE = "api/v1/profile/image/";
    static final String UPDATE_MERCHANT_SUB_USER_PROFILE_IMAGE_API = "api/v1/merchant/users/profile-image";
    static final String POST_MERCHANT_PARENT_USER_UPDATE_NAME = "api/v1/merchant/name";
    static final String POST_MERCHANT_SUB_USER_UPDATE_NAME = "api/v1/merchant/users/name";
    static final String PROFILE_NAME_API = "api/v1/profile/name";
    static final String POST_MERCHANT_PARENT_CHANGE_PASSWORD = "api/v1/merchant/password/change";
    static final String GET_ALL_REGISTERED_USERS = "api/v1/merchant/users";
    static final String POST_MERCHANT_CREATE_USER = "api/v1/merchant/users/create";
    static final String POST_MERCHANT_SUB_USER_ENABLE = "api/v1/merchant/users/enable";
    static final String POST_MERCHANT_SUB_USER_DISABLE = "api/v1/merchant/users/disable";
    static final String POST_MERCHANT_SUB_USER_CHANGE_PASSWORD = "api/v1/merchant/users/password/change";
    static final String UPDATE_LANGUAGE_API = "api/v1/user/language";
    static final String GET_NOTIFICATIONS_API = "api/v1/notifications";
    static final String GET_FAQ = "api/v1/faq";
    static final String POST_SIGNOUT = "api/v1/signout";
    static final String GET_TAndC = "api/v1/terms-and-conditions";

    // Statuses (PaymasterConstants)
    static final String NEW_USER = "NEW_USER";
    static final String PASSWORD_NOT_SET = "PASSWORD_NOT_SET";
    static final String RETURNING_USER = "RETURNING_USER";
    static final String MAX_ATTEMPT_EXCEEDED = "MAX_ATTEMPT_EXCEEDED";
    static final String LIMIT_EXCEEDED = "LIMIT_EXCEEDED";
    static final String MERCHANT_ALREADY_APPLIED = "MERCHANT_ALREADY_APPLIED";
    static final String NO_SALES_AGENT_INVITE = "NO_SALES_AGENT_INVITE";
    static final String BLACKLISTED = "mobile_number_or_device_id_blacklisted";
    static final String SUB_USER_ROLE = "PM_MERCHANT_USER";

    static final int MAX_OTP_SENDS = 5;
    static final int PAGE_SIZE = 10;

    private AccountApi() {
    }

    static void register(StandInServer s) {
        s.on(SETTINGS_API, r -> settings(s, r));
        s.on(OAUTH_TOKEN_API, r -> token(s, r));
        s.on(REGISTER_USER_API, r -> registerUser(s, r));
        s.on(VERIFY_USER_API, r -> verifyUser(s, r));
        s.on(PROFILE_API, r -> ok(profile(s, r.user())));
        s.on(PUSH_TOKEN_API, r -> {
            StandInServer.Account a = r.user();
            a.pushToken = dec(r.param("pushToken"));
            return ok(profile(s, a));
        });
        s.on(GET_USER_EMAIL_STATUS, r -> {
            StandInServer.Account a = s.account(dec(r.param("mobileNumber")));
            return a != null && !a.email.isEmpty() ? ok(a.email) : reply(ERROR, "No e-mail address for this number");
        });
        s.on(GET_REQUEST_FORGOT_PASSWORD, r -> forgotPassword(s, r));
        s.on(POST_RESET_FORGOT_PASSWORD, r -> resetPassword(s, r));
        s.on(POST_CHANGE_PASSWORD, r -> {
            StandInServer.Account a = r.user();
            return setPassword(a, dec(r.param("currentPassword")), dec(r.param("newPassword")), a.password);
        });
        s.on(POST_MERCHANT_PARENT_CHANGE_PASSWORD, r -> {
            StandInServer.Account a = r.user();
            if (!passwordOk(a, r.param("currentPassword"))) return reply(INVALID_PASSWORD, "");
            if (empty(r.param("newPassword"))) return reply(ERROR, "A new password is required");
            a.password = r.param("newPassword");
            return reply(SUCCESS, "");
        });
        s.on(GET_ALL_SUBSCRIPTIONS, r -> ok(s.seed("packages")));
        s.on(PUT_REGISTER_IMAGE_UPLOAD_PUBLIC, r -> {
            byte[] image = r.file("file");
            if (image == null || image.length == 0) return reply(ERROR, "No file");
            String name = "reg-" + StandInServer.newId() + ".jpg";
            s.images.put(name, image);
            return ok(name);
        });
        s.on(POST_REGISTER_AS_NEW_MERCHANT, r -> registerMerchant(s, r));
        s.on(GET_UTIL_FEES, r -> {
            r.user();
            return ok(s.seed("utilFees"));
        });
        s.on(GET_PROFILE_IMAGE, r -> {
            r.user();
            byte[] image = s.images.get(r.rest);
            return image != null ? image : reply(ERROR, "No image " + r.rest);
        });
        s.on(UPDATE_MERCHANT_SUB_USER_PROFILE_IMAGE_API, r -> {
            StandInServer.Account a = r.user();
            StandInServer.Account target = s.account(r.param("username"));
            byte[] image = r.file("user_image");
            if (target == null || (target != a && target.parent != a)) return reply(ERROR, "Unknown user");
            if (image == null || image.length == 0) return reply(ERROR, "No file");
            target.imageUrl = target.id + "-" + StandInServer.newId() + ".jpg";
            s.images.put(target.imageUrl, image);
            return ok(target.imageUrl);
        });
        s.on(POST_MERCHANT_PARENT_USER_UPDATE_NAME, r -> rename(r.user(), r.param("name")));
        s.on(POST_MERCHANT_SUB_USER_UPDATE_NAME, r -> {
            StandInServer.Account sub = subUser(s, r.user(), r.param("username"));
            return sub == null ? reply(ERROR, "Unknown user") : rename(sub, r.param("name"));
        });
        s.on(PROFILE_NAME_API, r -> {
            StandInServer.Account a = r.user();
            String name = r.param("display_name"), language = r.param("language");
            if (!empty(name)) a.name = name;
            if (!empty(language)) a.language = language;
            return reply(SUCCESS, null);
        });
        s.on(GET_ALL_REGISTERED_USERS, r -> subUsers(r.user(), r));
        s.on(POST_MERCHANT_CREATE_USER, r -> createSubUser(s, r));
        s.on(POST_MERCHANT_SUB_USER_ENABLE, r -> enableSubUser(s, r, 1));
        s.on(POST_MERCHANT_SUB_USER_DISABLE, r -> enableSubUser(s, r, 2));
        s.on(POST_MERCHANT_SUB_USER_CHANGE_PASSWORD, r -> {
            StandInServer.Account a = r.user();
            if (!passwordOk(a, r.param("merchantPassword"))) return reply(INVALID_PASSWORD, "");
            StandInServer.Account sub = subUser(s, a, r.param("username"));
            if (sub == null) return reply(ERROR, "Unknown user");
            // An empty new password clears it: the sub-user sets a new one at the next log-in.
            sub.password = empty(r.param("newPassword")) ? null : r.param("newPassword");
            return reply(SUCCESS, "");
        });
        s.on(UPDATE_LANGUAGE_API, r -> {
            StandInServer.Account a = r.user();
            String language = String.valueOf(r.param("language"));
            if (!language.matches("EN|SI|TI|TA")) return reply(ERROR, "Unknown language");
            a.language = language;
            return reply(SUCCESS, null);
        });
        s.on(GET_NOTIFICATIONS_API, r -> notifications(r.user(), r));
        s.on(GET_FAQ, r -> {
            r.user();
            return ok(faq(s, r.param("search")));
        });
        s.on(GET_TAndC, r -> ok(s.seed("termsAndConditions")));
        s.on(POST_SIGNOUT, r -> {
            r.user();
            StandInServer.Token t = s.accessTokens.remove(r.token());
            s.refreshTokens.remove(t.refresh);
            s.accessTokens.values().removeIf(other -> t.refresh.equals(other.refresh));
            return reply(SUCCESS, "");
        });
    }

    static boolean empty(String text) {
        return text == null || text.isEmpty() || text.equals("null");
    }

    /**
     * Settings list; a "blocked" entry tells whether the asking number is blocked. A value set at run time in
     * s.data under "setting.KEY" (e.g. a newer podi_business_app_version released) replaces the seeded one.
     */
    static Object settings(StandInServer s, StandInServer.Req r) {
        // s.data "maintenance" true: the backend is down for maintenance and answers with its outage status
        if (Boolean.TRUE.equals(s.data.get("maintenance"))) return reply("TEMPORARILY_UNAVAILABLE", null);
        JsonArray list = s.seed("settings").getAsJsonArray();
        for (JsonElement e : list) {
            Object released = s.data.get("setting." + e.getAsJsonObject().get("key").getAsString());
            if (released != null) e.getAsJsonObject().add("values", new com.google.gson.Gson().toJsonTree(released));
        }
        StandInServer.Account a = s.account(r.param("mobile_number"));
        JsonObject blocked = new JsonObject();
        blocked.addProperty("key", "blocked");
        blocked.addProperty("values", a != null && a.blocked);
        list.add(blocked);
        return ok(list);
    }

    /** OAuth token endpoint: password grant (with the SMS code when given) and refresh grant. */
    static Object token(StandInServer s, StandInServer.Req r) {
        Map<String, Object> badGrant = map("error", "invalid_grant", "error_description", "Bad credentials");
        if (!"mobile_api_client".equals(r.param("client_id"))) {
            return map("error", "invalid_client", "error_description", "Unknown client");
        }
        String grant = String.valueOf(r.param("grant_type"));
        if (grant.equals("password")) {
            String mobile = dec(r.param("u")), code = dec(r.param("otp"));
            StandInServer.Account a = s.account(mobile);
            if (a == null || !a.usable() || !passwordOk(a, dec(r.param("p")))
                    || (!empty(code) && !s.otpOk(mobile, dec(r.param("key")), code))) {
                return badGrant;
            }
            s.otps.remove(key(mobile));
            s.otpSends.remove(key(mobile));
            a.lastLoggedIn = System.currentTimeMillis();
            return s.issueTokens(a, null);
        }
        if (grant.equals("refresh_token")) {
            StandInServer.Token t = s.refreshTokens.get(r.param("refresh_token"));
            if (t == null || t.expires < System.currentTimeMillis() || !t.account.usable()) return badGrant;
            return s.issueTokens(t.account, r.param("refresh_token"));
        }
        return map("error", "unsupported_grant_type", "error_description", "Unsupported grant type " + grant);
    }

    /** Start of a log-in: sends a code to a known number and answers its key and attempt counts. */
    static Object registerUser(StandInServer s, StandInServer.Req r) {
        String mobile = r.param("mobileNumber");
        if (key(mobile).length() != 9) return reply("invalid_mobile_number_format", null);
        StandInServer.Account a = s.account(mobile);
        if (a == null) return reply(NEW_USER, null);
        if (!a.usable()) return reply(BLACKLISTED, null);
        int sent = s.otpSends.getOrDefault(key(mobile), 0);
        if (sent >= MAX_OTP_SENDS) return reply(LIMIT_EXCEEDED, null);
        s.otpSends.put(key(mobile), ++sent);
        StandInServer.Otp otp = s.sendOtp(a.mobile);
        return reply(a.password == null ? PASSWORD_NOT_SET : SUCCESS,
                map("key", otp.key, "remainingAttempt", MAX_OTP_SENDS - sent, "usedAttempt", sent));
    }

    /** Checks the SMS PIN and the account password; a first log-in sets the password. */
    static Object verifyUser(StandInServer s, StandInServer.Req r) {
        String mobile = r.param("mobileNumber");
        StandInServer.Account a = s.account(mobile);
        if (a == null) return reply(NEW_USER, "");
        if (!a.usable()) return reply(BLACKLISTED, "");
        StandInServer.Otp otp = s.otps.get(key(mobile));
        if (otp == null) return reply(ERROR, "No code was sent to this number");
        if (!s.otpOk(mobile, r.param("key"), r.param("pin"))) {
            if (--otp.triesLeft > 0) return reply(INVALID_PIN, "");
            s.otps.remove(key(mobile));
            return reply(MAX_ATTEMPT_EXCEEDED, "");
        }
        String password = r.param("userEnteredPassword");
        if (a.password == null) {
            if (empty(password)) return reply(ERROR, "A password is required");
            a.password = password;
        } else if (!a.password.equals(password)) {
            return reply(INVALID_PASSWORD, "");
        }
        return reply(RETURNING_USER, "");
    }

    static Object forgotPassword(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = s.account(dec(r.param("mobileNumber")));
        if (a == null || !a.usable()) return reply(ERROR, "Unknown mobile number");
        a.tempPassword = String.valueOf(1000 + new java.security.SecureRandom().nextInt(9000));
        s.remember(a.mobile, a.tempPassword);
        System.out.println("Temporary password for " + a.mobile + " (mailed to " + a.email + "): " + a.tempPassword);
        return reply(SUCCESS, "");
    }

    static Object resetPassword(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = s.account(dec(r.param("mobileNumber")));
        if (a == null) return reply(ERROR, "Unknown mobile number");
        Map<String, Object> result = setPassword(a, dec(r.param("tempPassword")), dec(r.param("newPassword")), a.tempPassword);
        if (SUCCESS.equals(result.get("data"))) a.tempPassword = null;
        return result;
    }

    /**
     * Reply read as (status, data): data SUCCESS when changed, INVALID_PASSWORD when the new password is the
     * old one, "invalid_current_password" when the given current (or temporary) password is wrong.
     */
    static Map<String, Object> setPassword(StandInServer.Account a, String current, String newPassword, String expected) {
        if (expected == null || !expected.equals(current)) return ok("invalid_current_password");
        if (empty(newPassword)) return reply(ERROR, "A new password is required");
        if (newPassword.equals(current)) return ok(INVALID_PASSWORD);
        a.password = newPassword;
        return ok(SUCCESS);
    }

    static Object registerMerchant(StandInServer s, StandInServer.Req r) {
        String[] fields = {"name", "nic", "nicFrontImage", "nicBackImage", "selfieImage", "mobileNumber", "district",
                "merchantAccountPackgeId", "address", "agentCode"};
        for (String field : fields) {
            if (empty(r.param(field))) return reply(ERROR, field + " is required");
        }
        String mobile = r.param("mobileNumber");
        if (key(mobile).length() != 9) return reply(ERROR, "Invalid mobile number");
        if (s.account(mobile) != null) return reply("user_exist", null);
        @SuppressWarnings("unchecked")
        Map<String, JsonObject> applications = (Map<String, JsonObject>) s.data.computeIfAbsent("merchantApplications", k -> new HashMap<>());
        if (applications.containsKey(key(mobile))) return reply(MERCHANT_ALREADY_APPLIED, null);
        for (String image : new String[]{"nicFrontImage", "nicBackImage", "selfieImage"}) {
            if (!s.images.containsKey(r.param(image))) return reply(ERROR, image + " was not uploaded");
        }
        if (findPackage(s, Integer.parseInt(r.param("merchantAccountPackgeId"))) == null) return reply(ERROR, "Unknown package");
        boolean invited = false;
        for (JsonElement code : s.seed("agentCodes").getAsJsonArray()) {
            invited |= code.getAsString().equalsIgnoreCase(r.param("agentCode"));
        }
        if (!invited) return reply(NO_SALES_AGENT_INVITE, null);
        applications.put(key(mobile), r.json());
        return reply(SUCCESS, null);
    }

    static JsonObject findPackage(StandInServer s, int id) {
        for (JsonElement e : s.seed("packages").getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The profile object PROFILE_API and PUSH_TOKEN_API answer with. */
    static Map<String, Object> profile(StandInServer s, StandInServer.Account a) {
        JsonObject own = findPackage(s, a.packageId);
        double level = own.get("subscriptionAmount").getAsDouble();
        JsonArray categories = s.seed("dashboardCategories").getAsJsonArray();
        for (JsonElement e : categories) {
            JsonObject category = e.getAsJsonObject();
            JsonObject at = findPackage(s, category.remove("packageId").getAsInt());
            at.addProperty("recordStatus", 1);
            category.add("availableAtPackage", at);
            category.addProperty("available", level >= at.get("subscriptionAmount").getAsDouble());
        }
        return map("id", enc(a.id), "phoneNumber", enc(a.mobile), "name", a.name, "email", a.email,
                "emailVerifed", a.emailVerified, "userEnteredPassword", a.password != null,
                "securityOption", a.securityOption, "imageUrl", a.imageUrl, "role", a.role, "countryCode", "+94",
                "language", a.language, "subscriptionAmountPending", a.subscriptionAmountPending,
                "merchantPackage", own, "dashboardCategoryList", categories, "cardTokenPojo", a.cards, "products", s.seed("reloadPackages"),
                "showInAppCreditLoan", a.showInAppCreditLoan);
    }

    static Object rename(StandInServer.Account a, String name) {
        if (empty(name)) return reply(ERROR, "A name is required");
        a.name = name;
        return reply(SUCCESS, null);
    }

    static StandInServer.Account subUser(StandInServer s, StandInServer.Account merchant, String mobile) {
        StandInServer.Account sub = s.account(mobile);
        return sub != null && sub.parent == merchant ? sub : null;
    }

    static int page(StandInServer.Req r) {
        return empty(r.param("page")) ? 0 : Integer.parseInt(r.param("page"));
    }

    static <T> List<T> slice(List<T> all, int page) {
        return all.subList(Math.min(all.size(), page * PAGE_SIZE), Math.min(all.size(), (page + 1) * PAGE_SIZE));
    }

    static Object subUsers(StandInServer.Account merchant, StandInServer.Req r) {
        String search = empty(r.param("s")) ? "" : r.param("s").toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (StandInServer.Account sub : merchant.subUsers) {
            if (sub.name.toLowerCase().contains(search) || sub.mobile.contains(search)) {
                found.add(map("name", sub.name, "mobileNumber", sub.mobile, "imageUrl", sub.imageUrl,
                        "lastLoggedIn", sub.lastLoggedIn, "activeStatus", sub.activeStatus, "passwordSet", sub.password != null));
            }
        }
        return ok(slice(found, page(r)));
    }

    static Object createSubUser(StandInServer s, StandInServer.Req r) {
        StandInServer.Account merchant = r.user();
        String mobile = String.valueOf(r.param("mobileNumber")), name = r.param("name");
        if (merchant.parent != null) return reply(ERROR, "Only the merchant can add users");
        if (empty(name)) return reply(ERROR, "A name is required");
        if (!mobile.matches("0[0-9]{9}")) return reply("invalid_mobile_number_format", null);
        if (s.account(mobile) != null) return reply("user_exist", null);
        s.addAccount(mobile, name, SUB_USER_ROLE, merchant);
        return reply(SUCCESS, null);
    }

    static Object enableSubUser(StandInServer s, StandInServer.Req r, int activeStatus) {
        StandInServer.Account merchant = r.user();
        if (!passwordOk(merchant, dec(r.param("userEnteredPassword")))) return reply(INVALID_PASSWORD, "");
        StandInServer.Account sub = subUser(s, merchant, dec(r.param("username")));
        if (sub == null) return reply(ERROR, "Unknown user");
        sub.activeStatus = activeStatus;
        return reply(SUCCESS, "");
    }

    /** The FAQ categories; with a search text, only the questions whose question or answer holds it (any language). */
    static JsonArray faq(StandInServer s, String search) {
        JsonArray categories = s.seed("faq").getAsJsonArray();
        if (empty(search)) return categories;
        JsonArray found = new JsonArray();
        for (JsonElement c : categories) {
            JsonArray contents = c.getAsJsonObject().getAsJsonArray("contentList");
            for (int i = contents.size() - 1; i >= 0; i--) {
                if (!texts(contents.get(i)).toLowerCase().contains(search.toLowerCase())) contents.remove(i);
            }
            if (contents.size() > 0) found.add(c);
        }
        return found;
    }

    /** The text values inside a JSON element, one a line. */
    static String texts(JsonElement e) {
        if (e.isJsonPrimitive()) return e.getAsString() + "\n";
        StringBuilder out = new StringBuilder();
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.append(texts(x));
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) out.append(texts(x.getValue()));
        return out.toString();
    }

    static Object notifications(StandInServer.Account a, StandInServer.Req r) {
        String search = empty(r.param("search")) ? "" : r.param("search").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : a.notifications) {
            String all = (text(n, "messageEn") + " " + text(n, "messageSi") + " " + text(n, "messageTa")).toLowerCase();
            if (all.contains(search)) found.add(n);
        }
        found.sort((x, y) -> Long.compare(y.get("createdDate").getAsLong(), x.get("createdDate").getAsLong()));
        return ok(slice(found, page(r)));
    }
}
