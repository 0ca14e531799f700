package server;

/*
 * Stand-in server endpoints of the insurance and e-channelling areas (stands in for that part of the app's
 * backend API): motor lookups (vehicle categories, usages, premium), paying a personal-accident or third-party
 * motor policy, and doctor appointments (doctors, hospitals, specialties, session search, a doctor's sessions,
 * booking, paying a booking). Catalogue data comes from seed.json (vehicleCategories, vehicleUsages,
 * motorPremiums, hospitals, hospitalTowns, specialties, doctors, channelSessions); policies and bookings are made
 * by the requests and kept in memory. Payments are taken from the merchant's wallet (PaymentsApi's balance)
 * after the account password is checked, and each one writes a history entry (PaymentsApi.record). Each path constant has the name and value of the app's PaymasterConstants entry.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.StandInServer.ERROR;
import static server.StandInServer.INVALID_PASSWORD;
import static server.StandInServer.SUCCESS;
import static server.StandInServer.dec;
import static server.StandInServer.map;
import static server.StandInServer.ok;
import static server.StandInServer.passwordOk;
import static server.StandInServer.reply;
import static server.StandInServer.text;

final class OtherApi {

    // Endpoint paths (PaymasterConstants)
    static final String GET_VEHICLE_CATEGORIES = "api/v1/insurance/motor/vehicle-categories";
    static final String GET_VEHICLE_USAGE = "api/v1/insurance/motor/vehicle-usage";
    static final String GET_MOTOR_INSURANCE_PREMIUM = "api/v1/insurance/motor/premium";
    static final String MPG_TRANSACTION_PAY_INSURANCE_PA = "api/v1/mpg/transaction/pay-insurance-pa";
    static final String MPG_TRANSACTION_PAY_INSURANCE_MOTOR = "api/v1/mpg/transaction/pay-insurance-motor";
    static final String GET_DOCTORS = "api/v1/echannelling/doctors";
    static final String GET_HOSPITALS = "api/v1/echannelling/hospitals";
    static final String GET_SPECIALIZATIONS = "api/v1/echannelling/specializations";
    static final String GET_SEARCH_RESULTS = "api/v1/echannelling/search";
    static final String GET_DOCTORS_SESSIONS = "api/v1/echannelling/doctor-sessions";
    static final String POST_CREATE_BOOKING = "api/v1/echannelling/bookings";
    static final String POST_CONFIRM_AND_PAY = "api/v1/echannelling/confirm-and-pay";

    // Statuses (PaymasterConstants)
    static final String INSUFFICIENT_FUNDS = "INSUFFICIENT_FUNDS";

    // History transaction types (as the app's earnings list names them)
    static final int TXN_INSURANCE_PA = 113;
    static final int TXN_INSURANCE_MOTOR = 115;
    static final int TXN_E_CHANNELLING = 129;

    /** Sessions are offered from today for this many days. */
    static final int SESSION_DAYS = 14;
    static final String DATE = "dd-MM-yyyy";

    private OtherApi() {
    }

    static void register(StandInServer s) {
        s.on(GET_VEHICLE_CATEGORIES, r -> {
            r.user();
            return ok(s.seed("vehicleCategories"));
        });
        s.on(GET_VEHICLE_USAGE, r -> {
            r.user();
            List<JsonElement> usages = new ArrayList<>();
            for (JsonElement e : s.seed("vehicleUsages").getAsJsonArray()) {
                if (text(e.getAsJsonObject(), "categoryId").equals(r.param("categoryId"))) usages.add(e);
            }
            return usages.isEmpty() ? reply(ERROR, "Unknown vehicle category") : ok(usages);
        });
        s.on(GET_MOTOR_INSURANCE_PREMIUM, r -> {
            r.user();
            JsonObject premium = motorPremium(s, r.param("categoryId"), r.param("usageId"));
            return premium == null ? reply(ERROR, "No premium for this vehicle") : ok(List.of(premium));
        });
        s.on(MPG_TRANSACTION_PAY_INSURANCE_PA, r -> payPolicy(s, r, false));
        s.on(MPG_TRANSACTION_PAY_INSURANCE_MOTOR, r -> payPolicy(s, r, true));

        s.on(GET_DOCTORS, r -> {
            r.user();
            List<Object> doctors = new ArrayList<>();
            for (JsonElement e : s.seed("doctors").getAsJsonArray()) {
                JsonObject d = e.getAsJsonObject();
                doctors.add(map("docNo", text(d, "docNo"), "docTitle", text(d, "docTitle"), "docFName", text(d, "docFName"),
                        "docLName", text(d, "docLName"), "specName", text(d, "specName")));
            }
            return ok(doctors);
        });
        s.on(GET_HOSPITALS, r -> {
            r.user();
            return ok(names(s, "hospitals"));
        });
        s.on(GET_SPECIALIZATIONS, r -> {
            r.user();
            return ok(names(s, "specialties"));
        });
        s.on(GET_SEARCH_RESULTS, r -> {
            r.user();
            return search(s, r);
        });
        s.on(GET_DOCTORS_SESSIONS, r -> {
            r.user();
            return ok(sessions(s, r.param("docNo"), r.param("hosId"), r.param("specId"), r.param("date")));
        });
        s.on(POST_CREATE_BOOKING, r -> book(s, r));
        s.on(POST_CONFIRM_AND_PAY, r -> payBooking(s, r));
    }

    static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    // ---- money ----

    /**
     * Takes the amount from the merchant's wallet (PaymentsApi's balance, in points) and writes the payment into
     * its history; false when the balance is too small.
     */
    static boolean charge(StandInServer s, StandInServer.Account a, double amount, int txnType, String typeName, String itemName,
                          String account) {
        StandInServer.Account m = PaymentsApi.merchant(a);
        long needed = PaymentsApi.points(amount);
        if (PaymentsApi.balance(s, m) < needed) return false;
        PaymentsApi.setBalance(m, PaymentsApi.balance(s, m) - needed);
        PaymentsApi.record(s, a, txnType, typeName, itemName, amount, 0, account);
        return true;
    }

    // ---- insurance ----

    static JsonObject motorPremium(StandInServer s, String categoryId, String usageId) {
        for (JsonElement e : s.seed("motorPremiums").getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            if (text(p, "categoryId").equals(categoryId) && text(p, "usageId").equals(usageId)) {
                p.remove("categoryId");
                p.remove("usageId");
                return p;
            }
        }
        return null;
    }

    /** The reply the insurance payment jobs parse: every status carries data.code, data.message, data.shouldSaveContact. */
    static Map<String, Object> policyReply(String status, String code, String message) {
        return reply(status, map("code", code, "message", message, "shouldSaveContact", false));
    }

    static Object payPolicy(StandInServer s, StandInServer.Req r, boolean motor) {
        StandInServer.Account a = r.user();
        JsonObject body = r.json();
        Map<String, String> policy = new LinkedHashMap<>();
        for (String field : new String[]{"title", "initials", "fullName", "nic", "address1", "address2", "address3", "city",
                "mobile", "email", "dateOfBirth", "occupation", "vehicleCategory", "vehicleUsage", "yom",
                "registrationNumber", "inceptionDate"}) {
            if (body.has(field)) policy.put(field, dec(text(body, field)));
        }
        String[] required = motor
                ? new String[]{"title", "initials", "fullName", "nic", "address1", "city", "mobile", "email", "vehicleCategory",
                "vehicleUsage", "yom", "registrationNumber", "inceptionDate"}
                : new String[]{"fullName", "nic", "address1", "city", "mobile", "email", "dateOfBirth", "occupation"};
        for (String field : required) {
            if (empty(policy.get(field))) return policyReply(ERROR, "MISSING_FIELD", field + " is required");
        }
        if (!policy.get("nic").matches("[0-9]{9}[vVxX]|[0-9]{12}")) return policyReply(ERROR, "INVALID_NIC", "Invalid NIC");
        if (!passwordOk(a, dec(text(body, "userEnteredPassword")))) {
            return policyReply(INVALID_PASSWORD, INVALID_PASSWORD, "The password is wrong");
        }
        double premium;
        if (motor) {
            JsonObject p = motorPremium(s, policy.get("vehicleCategory"), policy.get("vehicleUsage"));
            if (p == null) return policyReply(ERROR, "INVALID_VEHICLE", "No premium for this vehicle");
            premium = p.get("totalPremium").getAsDouble();
        } else {
            premium = s.setting("INSURANCE_PREMIUIM_PA", 0);
        }
        double amount = body.has("amount") ? body.get("amount").getAsDouble() : 0;
        if (amount != premium) return policyReply(ERROR, "INVALID_AMOUNT", "The premium is " + premium);
        String policyNo = (motor ? "TPM-" : "PA-") + StandInServer.newId().substring(0, 8).toUpperCase(Locale.ROOT);
        if (!charge(s, a, amount, motor ? TXN_INSURANCE_MOTOR : TXN_INSURANCE_PA, "Insurance",
                motor ? "Third party motor insurance" : "Personal accident cover", policyNo)) {
            return policyReply(INSUFFICIENT_FUNDS, INSUFFICIENT_FUNDS, "The balance is too small");
        }
        policy.put("policyNo", policyNo);
        policy.put("type", motor ? "MOTOR" : "PA");
        policy.put("amount", String.valueOf(amount));
        @SuppressWarnings("unchecked")
        List<Map<String, String>> policies = (List<Map<String, String>>) a.data.computeIfAbsent("policies", k -> new ArrayList<>());
        policies.add(policy);
        return policyReply(SUCCESS, "00", policyNo);
    }

    // ---- e-channelling ----

    /** {"<id>":"<name>"} of a seeded list of {id, name}. */
    static Map<String, Object> names(StandInServer s, String key) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (JsonElement e : s.seed(key).getAsJsonArray()) out.put(text(e.getAsJsonObject(), "id"), text(e.getAsJsonObject(), "name"));
        return out;
    }

    static JsonObject find(StandInServer s, String key, String idField, String id) {
        for (JsonElement e : s.seed(key).getAsJsonArray()) {
            if (e.getAsJsonObject().has(idField) && text(e.getAsJsonObject(), idField).equalsIgnoreCase(String.valueOf(id))) return e.getAsJsonObject();
        }
        return null;
    }

    static String doctorName(JsonObject d) {
        return text(d, "docTitle") + " " + text(d, "docFName") + " " + text(d, "docLName");
    }

    /** Number of bookings made for a session (doctor, hospital, date). */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> bookings(StandInServer s) {
        return (Map<String, Map<String, Object>>) s.data.computeIfAbsent("channelBookings", k -> new LinkedHashMap<>());
    }

    static int booked(StandInServer s, String docNo, String hosId, String date) {
        int n = 0;
        for (Map<String, Object> b : bookings(s).values()) {
            if (b.get("docNo").equals(docNo) && b.get("hosId").equals(hosId) && b.get("date").equals(date)) n++;
        }
        return n;
    }

    /**
     * Every session held in the next SESSION_DAYS days (or on the given date) by the doctors and hospitals the
     * filters name (an empty filter takes all): each a map of the seeded session with its date and day.
     */
    static List<Map<String, Object>> sessionDates(StandInServer s, String docNo, String hosId, String specId, String date) {
        List<Map<String, Object>> out = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.ENGLISH);
        SimpleDateFormat dayName = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < SESSION_DAYS; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            String thisDate = format.format(day.getTime());
            if (!empty(date) && !date.equals(thisDate)) continue;
            for (JsonElement e : s.seed("channelSessions").getAsJsonArray()) {
                JsonObject session = e.getAsJsonObject();
                JsonObject doctor = find(s, "doctors", "docNo", text(session, "docNo"));
                if (!text(session, "day").equalsIgnoreCase(dayName.format(day.getTime()))) continue;
                if (!empty(docNo) && !docNo.equalsIgnoreCase(text(session, "docNo"))) continue;
                if (!empty(hosId) && !hosId.equalsIgnoreCase(text(session, "hosId"))) continue;
                if (!empty(specId) && !specId.equalsIgnoreCase(text(doctor, "specId"))) continue;
                out.add(map("session", session, "doctor", doctor, "date", thisDate, "day", dayName.format(day.getTime())));
            }
        }
        return out;
    }

    /**
     * Search: one entry per doctor and hospital with its first session that matches. The name filter's words
     * must each be the doctor's number or a part of the doctor's or hospital's name.
     */
    static Object search(StandInServer s, StandInServer.Req r) {
        String name = r.param("name") == null ? "" : r.param("name");
        Map<String, Object> found = new LinkedHashMap<>();
        for (Map<String, Object> d : sessionDates(s, "", r.param("hosId"), r.param("specId"), r.param("date"))) {
            JsonObject session = (JsonObject) d.get("session"), doctor = (JsonObject) d.get("doctor");
            JsonObject hospital = find(s, "hospitals", "id", text(session, "hosId"));
            boolean matches = true;
            for (String word : name.trim().split("\\s+")) {
                String w = word.toLowerCase(Locale.ROOT);
                if (!empty(w) && !w.equals(text(doctor, "docNo").toLowerCase(Locale.ROOT))
                        && !doctorName(doctor).toLowerCase(Locale.ROOT).contains(w)
                        && !text(hospital, "name").toLowerCase(Locale.ROOT).contains(w)) {
                    matches = false;
                }
            }
            String key = text(doctor, "docNo") + "-" + text(session, "hosId");
            if (!matches || found.containsKey(key)) continue;
            found.put(key, map("AppDate", d.get("date"), "AppDay", d.get("day"), "HosName", text(hospital, "name"),
                    "HosCode", text(hospital, "id"), "SpecializationId", text(doctor, "specId"),
                    "HosTown", s.seed("hospitalTowns").getAsJsonObject().get(text(hospital, "id")).getAsString(),
                    "DocName", doctorName(doctor), "DoctorNo", text(doctor, "docNo"), "SpecName", text(doctor, "specName"),
                    "DoctorNotes", text(session, "remarks")));
        }
        int offset = parse(r.param("offset"), 10), page = parse(r.param("page"), 0);
        Map<String, Object> pageOut = new LinkedHashMap<>();
        int i = 0;
        for (Map.Entry<String, Object> e : found.entrySet()) {
            if (i >= page * offset && i < (page + 1) * offset) pageOut.put(e.getKey(), e.getValue());
            i++;
        }
        return ok(pageOut);
    }

    static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** A doctor's sessions keyed by "<docNo>-<hosId>-<date>", with the fees and the next patient number. */
    static Map<String, Object> sessions(StandInServer s, String docNo, String hosId, String specId, String date) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> d : sessionDates(s, docNo, hosId, specId, date)) {
            JsonObject session = (JsonObject) d.get("session"), doctor = (JsonObject) d.get("doctor");
            double docFee = doctor.get("fee").getAsDouble(), hosFee = session.get("hosFee").getAsDouble();
            int booked = booked(s, text(doctor, "docNo"), text(session, "hosId"), (String) d.get("date"));
            out.put(text(doctor, "docNo") + "-" + text(session, "hosId") + "-" + d.get("date"), map(
                    "appDate", d.get("date"), "hosId", text(session, "hosId"), "specID", text(doctor, "specId"),
                    "docNo", text(doctor, "docNo"), "docFee", docFee, "amount", docFee + hosFee, "hosFee", hosFee,
                    "startTime", text(session, "startTime"), "hosName", text(find(s, "hospitals", "id", text(session, "hosId")), "name"),
                    "appDay", d.get("day"), "remarks", text(session, "remarks"), "activePatient", booked,
                    "nextNo", booked < session.get("maxPatients").getAsInt() ? booked + 1 : 0));
        }
        return out;
    }

    /** Books the next number of a session for a patient; the booking stays unpaid until confirm-and-pay. */
    static Object book(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        String teleNo = dec(r.param("teleNo")), patientName = dec(r.param("patientName")), nid = dec(r.param("nid"));
        String hosId = dec(r.param("hosId")), docId = dec(r.param("docId")), date = dec(r.param("theDate"));
        String startTime = dec(r.param("startTime")), email = dec(r.param("email"));
        if (empty(patientName) || !teleNo.matches("[0-9]{10}")) return reply(ERROR, "The patient's name and a 10-digit number are required");
        if (!nid.matches("[0-9]{9}[vVxX]|[0-9]{12}")) return reply(ERROR, "Invalid NIC");
        List<Map<String, Object>> found = sessionDates(s, docId, hosId, "", date);
        if (found.isEmpty() || !text((JsonObject) found.get(0).get("session"), "startTime").replace(":", "").equals(startTime)) {
            return reply(ERROR, "No such session");
        }
        JsonObject session = (JsonObject) found.get(0).get("session"), doctor = (JsonObject) found.get(0).get("doctor");
        int booked = booked(s, docId, hosId, date);
        if (booked >= session.get("maxPatients").getAsInt()) return reply(ERROR, "The session is full");
        double amount = doctor.get("fee").getAsDouble() + session.get("hosFee").getAsDouble();
        String refNo = "EC" + StandInServer.newId().substring(0, 10).toUpperCase(Locale.ROOT);
        Map<String, Object> booking = map("refNo", refNo, "owner", a.mobile, "docNo", text(doctor, "docNo"), "hosId", text(session, "hosId"),
                "date", date, "amount", amount, "paid", false, "patientNo", String.valueOf(booked + 1));
        bookings(s).put(refNo, booking);
        return ok(map("refNo", refNo, "patientNo", booking.get("patientNo"),
                "patient", map("title", dec(r.param("title")), "patientFullName", patientName, "teleNo", teleNo, "nid", nid, "email", email),
                "sessionDetails", map("amount", amount, "theDate", date, "theDay", found.get(0).get("day"), "startTime", startTime,
                        "docNo", text(doctor, "docNo"), "doctorName", doctorName(doctor), "hosId", text(session, "hosId"),
                        "hospitalName", text(find(s, "hospitals", "id", text(session, "hosId")), "name"))));
    }

    /** Pays a booking of this account from the wallet after the account password is checked. */
    static Object payBooking(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        Map<String, Object> booking = bookings(s).get(dec(r.param("refNo")));
        if (booking == null || !StandInServer.key(a.mobile).equals(StandInServer.key((String) booking.get("owner")))) {
            return reply(ERROR, "Unknown booking");
        }
        if ((Boolean) booking.get("paid")) return reply(ERROR, "The booking is already paid");
        if (!passwordOk(a, dec(r.param("userEnteredPassword")))) return reply(INVALID_PASSWORD, "");
        double amount = (Double) booking.get("amount");
        if (!charge(s, a, amount, TXN_E_CHANNELLING, "E-channelling", "E-channelling", (String) booking.get("refNo"))) {
            return reply(INSUFFICIENT_FUNDS, "");
        }
        booking.put("paid", true);
        return ok("");
    }
}
