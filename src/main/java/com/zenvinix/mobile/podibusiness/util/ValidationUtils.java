/*
 * Stateless helpers grouped by task: the self-inverse character mapping and its aliases, random
 * UUID ids, a fee lookup in a JSON table kept in preferences, and account state read from the
 * PAYMASTER_SHARED_PREF file. It also holds leaderboard parsing, permission requests,
 * English-locale number and date formatting, and Sri Lankan phone and NIC checks. Nothing is
 * cached: each call reads preferences or builds its formatter anew, so results follow the latest
 * stored values. Many methods are extra names for one implementation, so changing the main one
 * changes all of them.
 */
package com.zenvinix.mobile.podibusiness.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.MoneyAmount;
import com.zenvinix.mobile.podibusiness.notifications.InAppNotification;
import com.zenvinix.mobile.podibusiness.notifications.IndexedSection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Value helpers shared by the screens and jobs.
 *
 * Wire encoding of values (encode, decode and their other names): every digit d becomes
 * (d + 5) % 10 and every Latin letter is moved 13 places within its case; other characters are
 * kept. The mapping is its own inverse, so the same function encodes what goes to the server and
 * decodes what comes back. A null value is sent as "".
 */
public final class ValidationUtils {

    /**
     * The log tag is the simple class name, used when the fee or card JSON fails to parse.
     */
    private static final String TAG = ValidationUtils.class.getSimpleName();

    private ValidationUtils() {
    }

    // ------------------------------------------------------------------ wire encoding

    public static String encode(String value) {
        // Null maps to "" rather than null, so the result can go straight into a request field.
        // For example, "Ab9" becomes "No4" (A+13 is N, b+13 is o, (9+5)%10 is 4), and encoding
        // "No4" gives "Ab9" back.
        if (value == null) {
            return "";
        }
        // Every character maps to exactly one character, so the result has the same length as the
        // input.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                // Example: '7' gives (7+5)%10 = 2, and '2' gives (2+5)%10 = 7. Only ASCII digits
                // and letters change; accented letters, spaces and punctuation pass through.
                c = (char) ('0' + (c - '0' + 5) % 10);
            } else if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + (c - 'a' + 13) % 26);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + 13) % 26);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String decode(String value) {
        // Applying the mapping twice returns the input, so decode is simply encode.
        return encode(value);
    }

    /**
     * Like decode, these names, from decodeId through formatDeviceId, run the same mapping. None
     * of them validates, trims or removes characters.
     */
    public static String decodeId(String value) {
        return encode(value);
    }

    public static String normalize(String value) {
        return encode(value);
    }

    public static String sanitize(String value) {
        return encode(value);
    }

    public static String encrypt(String value) {
        return encode(value);
    }

    public static String encodeDeviceId(String deviceId) {
        return encode(deviceId);
    }

    public static String formatDeviceId(String deviceId) {
        return encode(deviceId);
    }

    // ------------------------------------------------------------------ ids

    public static String generateId() {
        // Each call gives a fresh random UUID in its 36-character hyphenated form, and nothing is
        // stored.
        return UUID.randomUUID().toString();
    }

    /**
     * Same random UUID generator as generateId; the methods down to generateVerificationCode
     * differ only in name.
     */
    public static String generateOrderNumber() {
        return UUID.randomUUID().toString();
    }

    public static String generateReference() {
        return UUID.randomUUID().toString();
    }

    public static String generateReferenceCode() {
        return UUID.randomUUID().toString();
    }

    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String getDeviceRecognitionId() {
        // The value is random on each call; it is not derived from the device or saved here.
        return UUID.randomUUID().toString();
    }

    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    public static String generateVerificationCode() {
        return UUID.randomUUID().toString();
    }

    public static String getDeviceInfo() {
        // Manufacturer and model joined by one space, both taken from the device's build
        // properties.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    // ------------------------------------------------------------------ fees

    /**
     * A discount fraction as a whole percent, rounded down on its decimal digits, so 0.29 gives 29.
     */
    public static double toWholePercent(double fraction) {
        // Going through String.valueOf keeps the decimal digits as printed. new BigDecimal(0.29)
        // would be 0.28999... and give 28, whereas "0.29" moves to 29 exactly. FLOOR rounds toward
        // negative infinity, so 0.295 gives 29 but -0.295 gives -30. NaN or infinity make the
        // BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(String.valueOf(fraction)).movePointRight(2).setScale(0, RoundingMode.FLOOR).doubleValue();
    }

    /**
     * Fees come from the "UTIL_FEE_ARRAY" preference (the data array of GET_UTIL_FEES), entries
     * {"productId": int, "fee": number, "percentage": number}. The fee of a product is
     * fee + amount * percentage / 100; a product with no entry has no fee.
     */
    public static double calculateFee(double amount, int productId, SharedPreferences prefs) {
        try {
            // A missing preference reads as "[]", which gives a fee of 0.
            JSONArray fees = new JSONArray(prefs.getString("UTIL_FEE_ARRAY", "[]"));
            // The first matching entry wins; later entries for the same product are ignored.
            for (int i = 0; i < fees.length(); i++) {
                JSONObject entry = fees.getJSONObject(i);
                // optInt returns 0 when productId is absent or not a number, so such an entry
                // matches product 0.
                if (entry.optInt("productId") == productId) {
                    // Example: a fee of 25 and a percentage of 1.5 on an amount of 1000 give 25 +
                    // 1000 * 1.5 / 100 = 40. A missing fee or percentage counts as 0.
                    return entry.optDouble("fee", 0) + amount * entry.optDouble("percentage", 0) / 100;
                }
            }
        } catch (Exception e) {
            // Control lands here for a malformed array or for a non-object entry met before the
            // match; either way the fee is 0.
            Log.e(TAG, "fee table", e);
        }
        return 0;
    }

    public static double calculateConvenienceFee(double amount, int productId, SharedPreferences prefs) {
        // Same lookup. calculateServiceFee and getConvenienceFee below also pass their second
        // argument as the productId.
        return calculateFee(amount, productId, prefs);
    }

    public static double calculateServiceFee(double amount, int feeType, SharedPreferences prefs) {
        return calculateFee(amount, feeType, prefs);
    }

    public static double getConvenienceFee(double amount, int productId, SharedPreferences prefs) {
        return calculateFee(amount, productId, prefs);
    }

    // ------------------------------------------------------------------ account state

    public static boolean canAccessFriends(SharedPreferences prefs) {
        // False until the flag has been stored.
        return prefs.getBoolean(PaymasterConstants.SHOW_FRIENDS, false);
    }

    /** The wallet balance stored under "wallet_balance". */
    public static Wallet getWallet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // The balance is kept as a string. A non-numeric stored value throws NumberFormatException
        // here, and a value stored under another type makes getString throw ClassCastException.
        return new Wallet(Double.parseDouble(prefs.getString("wallet_balance", "0")));
    }

    public static boolean hasSufficientCredit(Context context, double amount) {
        // The comparison is inclusive: a balance of 500 covers an amount of 500.
        return getWallet(context).getBalance() >= amount;
    }

    /** The merchant package stored by the profile jobs under USER_PACKAGE. */
    public static MoneyAmount getMerchantAmount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // With nothing stored, the default "{}" gives a MoneyAmount with Gson's default field
        // values rather than null.
        return new Gson().fromJson(prefs.getString(PaymasterConstants.USER_PACKAGE, "{}"), MoneyAmount.class);
    }

    /** True when a stored card (USER_CARD_DETAILS) has the debit card type LOAN_CARD_TYPE. */
    public static boolean hasDebitCard(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        try {
            JSONArray cards = new JSONArray(prefs.getString(PaymasterConstants.USER_CARD_DETAILS, "[]"));
            for (int i = 0; i < cards.length(); i++) {
                // The card type is read from the "count" field; a missing or non-numeric count
                // reads as 0.
                if (cards.getJSONObject(i).optInt("count") == PaymasterConstants.LOAN_CARD_TYPE) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any parse failure counts as having no debit card.
            Log.e(TAG, "card list", e);
        }
        return false;
    }

    public static void recordReload(String data) {
        // Only logs at debug level; nothing is stored or sent.
        Log.d(TAG, "reload: " + data);
    }

    // ------------------------------------------------------------------ leaderboard

    /** Entries {"name", "mobileNumber", "points", "imageId"} of one leaderboard list. */
    public static IndexedSection parseSection(String title, JSONArray entries, int index) {
        List<InAppNotification> items = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // A missing name, mobileNumber or points becomes "", and a missing imageId becomes the
            // four-letter text "null". Every item is created with the boolean false.
            items.add(new InAppNotification(entry.optString("name"), entry.optString("mobileNumber"), false,
                    entry.optString("points"), entry.optString("imageId", "null")));
        }
        // Items keep the array order; the title and index pass through unchanged.
        return new IndexedSection(title, items, index);
    }

    public static IndexedSection buildEntry(String title, JSONArray entries, int index) {
        // Same as parseSection under another name.
        return parseSection(title, entries, index);
    }

    // ------------------------------------------------------------------ permissions

    public static Activity getActivity(Context context) {
        // An Activity is itself a ContextWrapper, so it is tested inside the loop. Wrappers such
        // as a themed context are peeled off one base at a time until an activity is found.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Reached for the application context, whose base is not a ContextWrapper, and for null.
        return null;
    }

    /** Returns the permission state; when it is not granted the permission is requested. */
    public static int checkPermission(Activity activity, String permission, int requestCode) {
        int state = ContextCompat.checkSelfPermission(activity, permission);
        if (state != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: the user's answer arrives in onRequestPermissionsResult
            // with requestCode, not in this return value.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        // This is the state from before the request, so a first call returns PERMISSION_DENIED
        // even if the user then grants it.
        return state;
    }

    // ------------------------------------------------------------------ formatting

    private static String formatNumberPattern(String value, String pattern) {
        // English symbols keep "," for grouping and "." for decimals even after LocaleHelper
        // changes the default locale. Non-numeric text throws NumberFormatException and null
        // throws NullPointerException. Rounding is half-even.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(Double.parseDouble(value));
    }

    public static String formatAmount(String amount) {
        // "1234.5" gives "1,234.5", "1000" gives "1,000", and "2.567" gives "2.57".
        return formatNumberPattern(amount, "#,##0.##");
    }

    public static String formatDecimal(String value) {
        // No grouping and at most two decimals: "2.50" gives "2.5" and "3.0" gives "3".
        return formatNumberPattern(value, "0.##");
    }

    public static String formatNumber(String value) {
        // Uses the identical pattern to formatDecimal.
        return formatNumberPattern(value, "0.##");
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    public static String formatDate(long millis) {
        // Day, month and four-digit year separated by slashes, in the device's time zone since no
        // zone is set.
        return formatDate(millis, "dd/MM/yyyy");
    }

    public static String formatDate(long millis, String pattern) {
        // Builds a new SimpleDateFormat per call, with English month and AM/PM names for whatever
        // pattern is passed.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        // hh is the 12-hour clock, so 13:05 prints as 01:05 PM.
        return formatDate(millis, "dd/MM/yyyy hh:mm a");
    }

    public static String formatTime(long millis) {
        return formatDate(millis, "hh:mm a");
    }

    public static boolean validateTimestamp(long millis) {
        // Zero and negative values fail; there is no upper bound.
        return millis > 0;
    }

    /** "14:30" gives "02:30 PM". */
    public static String convertTo12HourFormat(String time24) throws ParseException {
        // The parser is lenient by default, so "25:00" rolls over and gives "01:00 AM". Text after
        // HH:mm is ignored, and text that does not start with a time throws ParseException.
        Date time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(time24);
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(time);
    }

    /** Suffix of the campaign image for the chosen language (SELECTED_LANGUAGE 15, 16, other). */
    public static String getImageSuffix(Context context) {
        int language = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .getInt("SELECTED_LANGUAGE", 15);
        // Uses the same 15/16/other mapping and default as LocaleHelper, so the image suffix
        // follows the app language.
        return language == 15 ? "_en" : language == 16 ? "_si" : "_ta";
    }

    public static String getPaymentTypeName(Context context, int paymentType) {
        int name;
        // The checks run in order and the first match wins; any type not listed falls through to
        // prepaid_mobile.
        if (paymentType == PaymasterConstants.PAYMENT_TYPE_MOBILE_BILL) {
            name = R.string.postpaid_mobile;
        } else if (paymentType == PaymasterConstants.PAYMENT_TYPE_ELECTRICITY) {
            name = R.string.electricity;
        } else if (paymentType == PaymasterConstants.PAYMENT_TYPE_WATER) {
            name = R.string.water;
        } else if (paymentType == PaymasterConstants.PAYMENT_TYPE_TELECOM || paymentType == 72) {
            name = R.string.landline_bill;
        } else if (paymentType == 70 || paymentType == PaymasterConstants.PAYMENT_TYPE_SERVICE_21) {
            name = R.string.tv;
        } else if (paymentType == PaymasterConstants.PAYMENT_TYPE_SERVICE_22) {
            name = R.string.broadband;
        } else {
            name = R.string.prepaid_mobile;
        }
        return context.getString(name);
    }

    // ------------------------------------------------------------------ phone numbers and ids

    /** The profile's phone number arrives in the wire encoding; this gives the plain number. */
    public static String formatPhoneNumber(String number) {
        // Only for values in the wire encoding. A plain "0771234567" passed here would come out as
        // "5226789012".
        return decode(number);
    }

    /** Local form of a Sri Lankan number: "+94 77 123 4567" and "94771234567" give "0771234567". */
    public static String normalizePhoneNumber(String number) {
        // Every non-digit is dropped, including "+", spaces and dashes. Null throws
        // NullPointerException.
        String digits = number.replaceAll("[^0-9]", "");
        // Only an 11-digit number starting with 94 is rewritten. "0094771234567" keeps all 13
        // digits, and a local "0771234567" passes through unchanged.
        if (digits.startsWith("94") && digits.length() == 11) {
            digits = "0" + digits.substring(2);
        }
        return digits;
    }

    /** Operator of a mobile number by its prefix; "" when none matches. */
    public static String getOperatorName(String number) {
        // Works on the local form, so "+94 75 123 4567" is checked as "075".
        String local = normalizePhoneNumber(number);
        // Fewer than three digits cannot carry a prefix.
        if (local.length() < 3) {
            return "";
        }
        // Only the first three digits count. A number entered without its leading 0, such as
        // "771234567", yields "771" and no operator.
        switch (local.substring(0, 3)) {
            case "070":
            case "071":
                return "Mobitel";
            case "072":
                return "Etisalat";
            case "074":
            case "076":
            case "077":
                return "Dialog";
            case "075":
                return "Airtel";
            case "078":
                return "Hutch";
            default:
                return "";
        }
    }

    public static String getMobileNetwork(String number) {
        // Same as getOperatorName.
        return getOperatorName(number);
    }

    /** Old NIC: 9 digits and V or X ("853400937V"); new NIC: 12 digits ("198534000937"). */
    public static boolean isValidNic(String nic) {
        // matches needs the whole string, so spaces or extra characters fail. Lower-case v and x
        // are accepted, and null throws NullPointerException.
        return nic.matches("[0-9]{9}[vVxX]") || nic.matches("[0-9]{12}");
    }

    public static boolean isValidEmail(String email) {
        // Whole-string match against the platform's email pattern, so surrounding spaces fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Balance of the wallet, as getWallet reads it. */
    public static final class Wallet {
        /**
         * Immutable. The package-private constructor means only code in this package, such as
         * getWallet, creates one.
         */
        private final double balance;

        Wallet(double balance) {
            this.balance = balance;
        }

        public double getBalance() {
            return balance;
        }
    }
}
