package server;

/*
 * Stand-in server endpoints of the loans area (stands in for that part of the app's backend API): the merchant's
 * cashout loans and in-app credits (lists, one loan), applying for either (banks, terms, agreements, amounts and
 * tenures), a loan offer (agreement, accept, reject with a reason), resubmitting rejected documents, paying an
 * installment or settling a credit by card, the accounts a loan can be paid into and uploading a deposit slip.
 * Loans live in memory per account (Account.data "loans" and "inAppLoans"), seeded from seed.json "loans" and
 * changed by the requests; catalogue data comes from seed.json (banks, loanTerms, loanRejectReasons,
 * loanPayToAccounts, inAppCredit). What the back office does (approving an application, making an offer, asking
 * for documents again) is done by review(...), a call for a person or a test. Each path constant has the name and
 * value of the app's PaymasterConstants entry; fields the app encodes are read with dec().
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static server.StandInServer.ERROR;
import static server.StandInServer.SUCCESS;
import static server.StandInServer.dec;
import static server.StandInServer.map;
import static server.StandInServer.ok;
import static server.StandInServer.passwordOk;
import static server.StandInServer.reply;
import static server.StandInServer.text;

public final class LoansApi {

    static final String GET_ALL_LOANS = "api/v1/loans";
    static final String GET_INAPP_LOANS = "api/v1/inapp-loans";
    static final String GET_LOAN_FOR_ID = "api/v1/loans/details";
    static final String GET_LOAN_PAY_TO_BANK_ACCOUNTS = "api/v1/loans/pay-to-bank-accounts";
    static final String GET_LOAN_AGREEMENT = "api/v1/loans/agreement";
    static final String POST_ACCEPT_LOAN_OFFER = "api/v1/loans/offer/accept";
    static final String GET_LOAN_REJECT_REASONS = "api/v1/loans/reject-reasons";
    static final String POST_REJECT_LOAN_OFFER = "api/v1/loans/offer/reject";
    static final String POST_LOAN_EDIT = "api/v1/loans/edit";
    static final String GET_BANKS = "api/v1/banks";
    static final String GET_LOAN_TERMS_AND_CONDITIONS_LIST = "api/v1/loans/terms-and-conditions";
    static final String POST_APPLY_FOR_LOAN = "api/v1/loans/apply";
    static final String PUT_LOAN_PAYMENT_CARD = "api/v1/loans/pay-by-card";
    static final String PUT_LOAN_PAYMENT_SLIP_UPLOAD = "api/v1/loans/payment-slip";
    static final String GET_INAPP_AMOUNTS_AND_TENURES = "api/v1/inapp-loans/amounts-and-tenures";
    static final String GET_INAPP_LOAN_AGREEMENT = "api/v1/inapp-loans/agreement";
    static final String POST_APPLY_FOR_IN_APP_LOAN = "api/v1/inapp-loans/apply";
    static final String PUT_INAPP_LOAN_PAYMENT_CARD = "api/v1/inapp-loans/pay-by-card";
    static final String POST_CHALLENGE_DEFAULT_API = "api/v1/challenge/default";
    static final String MPG_SESSION_UPDATE = "api/v1/mpg/boc/session/update";
    static final String MPG_SESSION_UPDATE_COM = "api/v1/mpg/com/session/update";

    // Loan statuses (as the app's LoanDetailsAdapter shows them)
    public static final int ONGOING = 1, REJECTED = 2, WAITING_APPROVAL = 3, COMPLETED = 4, RESUBMIT_DOCUMENTS = 5,
            NEW_OFFER = 7, OFFER_REJECTED = 8;
    // Installment statuses (as the app's InstallmentDetailsAdapter shows them)
    static final int PAID = 1, WAITING_SLIP_APPROVAL = 2, DUE = 3, LATER = 5;
    // Document types: NIC front, NIC back, selfie, proof of address
    static final String[] DOCUMENT_FIELDS = {"nicFrontImage", "nicBackImage", "profileImage", "billImage"};

    static final long DAY_MS = 24 * 60 * 60 * 1000L;
    static final int PAGE_SIZE = 10;

    private LoansApi() {
    }

    static void register(StandInServer s) {
        for (JsonElement e : s.seed("loans").getAsJsonArray()) {
            JsonObject seeded = e.getAsJsonObject();
            StandInServer.Account a = s.account(seeded.remove("mobileNumber").getAsString());
            boolean inApp = seeded.remove("inApp").getAsBoolean();
            add(s, a, inApp, seeded);
        }
        s.on(GET_ALL_LOANS, r -> ok(page(loans(r.user(), false), r)));
        s.on(GET_INAPP_LOANS, r -> ok(page(loans(r.user(), true), r)));
        s.on(GET_LOAN_FOR_ID, r -> {
            JsonObject loan = find(r.user(), r.param("loanId"));
            return loan == null ? reply(ERROR, map("message", "No such loan")) : ok(loan);
        });
        s.on(GET_LOAN_PAY_TO_BANK_ACCOUNTS, r -> {
            r.user();
            return ok(s.seed("loanPayToAccounts"));
        });
        s.on(GET_BANKS, r -> {
            r.user();
            return ok(s.seed("banks"));
        });
        s.on(GET_LOAN_TERMS_AND_CONDITIONS_LIST, r -> {
            r.user();
            return ok(s.seed("loanTerms"));
        });
        s.on(GET_LOAN_REJECT_REASONS, r -> {
            r.user();
            return ok(s.seed("loanRejectReasons"));
        });
        s.on(GET_LOAN_AGREEMENT, r -> {
            JsonObject loan = find(r.user(), r.param("userLoanId"));
            if (loan == null || status(loan) != NEW_OFFER) return reply(ERROR, map("message", "No offer for this loan"));
            JsonObject offer = loan.getAsJsonObject("userLoanOffer");
            return ok(agreement(text(loan, "fullName"), offer.get("amountOffer").getAsDouble(), offer.get("termsOffer").getAsInt() + " months",
                    offer.get("interestRateOffer").getAsDouble() + "% a month"));
        });
        s.on(POST_ACCEPT_LOAN_OFFER, r -> {
            JsonObject loan = find(r.user(), r.param("loanId"));
            if (loan == null || status(loan) != NEW_OFFER) return reply(ERROR, map("message", "This offer is no longer open"));
            JsonObject offer = loan.getAsJsonObject("userLoanOffer");
            approve(loan, offer.get("amountOffer").getAsDouble(), offer.get("termsOffer").getAsInt(), offer.get("interestRateOffer").getAsDouble() / 100);
            return reply(SUCCESS, "");
        });
        s.on(POST_REJECT_LOAN_OFFER, r -> {
            JsonObject loan = find(r.user(), r.param("loanId"));
            if (loan == null || status(loan) != NEW_OFFER) return reply(ERROR, map("message", "This offer is no longer open"));
            if (!known(s.seed("loanRejectReasons"), r.param("reasonId"))) return reply(ERROR, map("message", "Choose a reason"));
            loan.addProperty("loanStatus", OFFER_REJECTED);
            loan.addProperty("rejectReasonId", Integer.parseInt(r.param("reasonId")));
            return reply(SUCCESS, "");
        });
        s.on(POST_LOAN_EDIT, r -> resubmit(s, r));
        s.on(POST_APPLY_FOR_LOAN, r -> apply(s, r));
        s.on(GET_INAPP_AMOUNTS_AND_TENURES, r -> {
            r.user();
            return ok(s.seed("inAppCredit"));
        });
        s.on(GET_INAPP_LOAN_AGREEMENT, r -> {
            r.user();
            String message = inAppOfferError(s, r.param("amount"), r.param("terms"));
            if (message == null && empty(r.param("fullName"))) message = "A name is required";
            if (message == null && !validNic(r.param("nic"))) message = "Invalid NIC";
            return message != null ? reply(ERROR, map("message", message))
                    : ok(agreement(r.param("fullName"), Double.parseDouble(r.param("amount")), r.param("terms") + " weeks",
                    rate(s, Integer.parseInt(r.param("terms"))) * 100 + "%"));
        });
        s.on(POST_APPLY_FOR_IN_APP_LOAN, r -> applyInApp(s, r));
        s.on(PUT_LOAN_PAYMENT_CARD, r -> payByCard(s, r, false));
        s.on(PUT_INAPP_LOAN_PAYMENT_CARD, r -> payByCard(s, r, true));
        s.on(PUT_LOAN_PAYMENT_SLIP_UPLOAD, r -> uploadSlip(s, r));
        s.on(MPG_SESSION_UPDATE, r -> updateSession(s, r));
        s.on(MPG_SESSION_UPDATE_COM, r -> updateSession(s, r));
        s.on(POST_CHALLENGE_DEFAULT_API, r -> {
            StandInServer.Account a = r.user();
            String cardId = dec(r.param("cardId"));
            if (empty(r.param("actualAmount"))) return reply(ERROR, "An amount is required");
            // A payment from the wallet (no card: the loyalty entry) needs no card check.
            if (empty(cardId)) return ok("PROCEED");
            // A card is challenged (3-D Secure) until one of its payments has been verified.
            return ok(verifiedCards(a).contains(cardId) ? "PROCEED" : "CHALLENGE_PAYMENT");
        });
    }

    // ---- the back office ----

    /**
     * What the lender's staff do with a loan: approve it (ONGOING, with its installments), make an offer
     * (NEW_OFFER for amount, months and monthly interest percent), ask for documents again (RESUBMIT_DOCUMENTS: the
     * given document types, 1 NIC front, 2 NIC back, 3 selfie, 4 address) or reject it.
     */
    public static synchronized void review(StandInServer s, String mobile, int id, int newStatus, double amount, int months,
                                           double ratePercent, int... documentTypes) {
        synchronized (s) {
            JsonObject loan = find(s.account(mobile), String.valueOf(id));
            if (newStatus == ONGOING) {
                approve(loan, amount, months, ratePercent / 100);
            } else if (newStatus == NEW_OFFER) {
                loan.add("userLoanOffer", json(map("id", id, "createdDate", System.currentTimeMillis(),
                        "initialAmount", loan.get("amount").getAsDouble(), "amountOffer", amount, "initialTerms", loan.get("terms").getAsInt(),
                        "termsOffer", months, "initialInterestRate", loan.get("interestRate").getAsDouble() * 100,
                        "interestRateOffer", ratePercent, "recordStatus", 1)));
            } else if (newStatus == RESUBMIT_DOCUMENTS) {
                for (JsonElement d : loan.getAsJsonArray("userLoanDocuments")) {
                    for (int type : documentTypes) {
                        if (d.getAsJsonObject().get("type").getAsInt() == type) d.getAsJsonObject().addProperty("recordStatus", 2);
                    }
                }
            }
            loan.addProperty("loanStatus", newStatus);
        }
    }

    /** Adds a loan for the account (fields as the app's Loan JSON; id, loanId and dates are made here). */
    public static synchronized JsonObject add(StandInServer s, StandInServer.Account a, boolean inApp, JsonObject loan) {
        synchronized (s) {
            int id = (int) s.data.merge("loanSeq", 101, (old, one) -> (int) old + 1);
            long now = System.currentTimeMillis();
            JsonObject l = new JsonObject();
            l.addProperty("id", id);
            for (String key : loan.keySet()) l.add(key, loan.get(key));
            l.addProperty("loanId", (inApp ? "IC" : "LN") + String.format("%06d", id));
            if (!l.has("appliedDate")) l.addProperty("appliedDate", now);
            if (!l.has("installments")) l.add("installments", new JsonArray());
            if (!l.has("userLoanDocuments")) l.add("userLoanDocuments", new JsonArray());
            for (JsonElement e : l.getAsJsonArray("installments")) {
                JsonObject i = e.getAsJsonObject();
                i.addProperty("id", (int) s.data.merge("installmentSeq", 5001, (old, one) -> (int) old + 1));
                if (!i.has("slips")) i.add("slips", new JsonArray());
            }
            loans(a, inApp).add(0, l);
            return l;
        }
    }

    // ---- loans ----

    @SuppressWarnings("unchecked")
    static List<JsonObject> loans(StandInServer.Account a, boolean inApp) {
        return (List<JsonObject>) a.data.computeIfAbsent(inApp ? "inAppLoans" : "loans", k -> new ArrayList<JsonObject>());
    }

    static List<JsonObject> page(List<JsonObject> all, StandInServer.Req r) {
        int page = empty(r.param("pageNo")) ? 0 : Integer.parseInt(r.param("pageNo"));
        return all.subList(Math.min(all.size(), page * PAGE_SIZE), Math.min(all.size(), (page + 1) * PAGE_SIZE));
    }

    /** The account's loan (cashout or in-app) with this record id, or null. */
    static JsonObject find(StandInServer.Account a, String id) {
        for (boolean inApp : new boolean[]{false, true}) {
            for (JsonObject loan : loans(a, inApp)) {
                if (String.valueOf(loan.get("id").getAsInt()).equals(id)) return loan;
            }
        }
        return null;
    }

    static int status(JsonObject loan) {
        return loan.get("loanStatus").getAsInt();
    }

    static boolean ongoing(JsonObject loan) {
        int status = status(loan);
        return status == ONGOING || status == WAITING_APPROVAL || status == RESUBMIT_DOCUMENTS || status == NEW_OFFER;
    }

    /** Makes the loan ONGOING with a monthly annuity schedule (the formula the app shows): the first one is due. */
    static void approve(JsonObject loan, double amount, int months, double monthlyRate) {
        double monthly = amount * monthlyRate * Math.pow(1 + monthlyRate, months) / (Math.pow(1 + monthlyRate, months) - 1);
        Calendar due = Calendar.getInstance();
        JsonArray installments = new JsonArray();
        double principalLeft = amount;
        for (int month = 1; month <= months; month++) {
            due.add(Calendar.MONTH, 1);
            double interest = principalLeft * monthlyRate;
            principalLeft -= monthly - interest;
            installments.add(json(map("id", nextInstallmentId(loan, month), "month", month, "createdDate", System.currentTimeMillis(),
                    "recordStatus", month == 1 ? DUE : LATER, "monthlyInstallment", round(monthly), "principal", amount,
                    "interestPayment", round(interest), "principalPayment", round(monthly - interest), "dueDate", due.getTimeInMillis(),
                    "endingPrincipal", round(Math.max(0, principalLeft)), "paidAmount", 0.0, "activeInstallment", month == 1,
                    "slips", new ArrayList<String>(), "overdue", false, "delayedInterest", 0.0)));
        }
        loan.addProperty("loanStatus", ONGOING);
        loan.addProperty("amount", amount);
        loan.addProperty("terms", months);
        loan.addProperty("interestRate", monthlyRate);
        loan.addProperty("approvedDate", System.currentTimeMillis());
        loan.addProperty("maturityDate", due.getTimeInMillis());
        loan.add("installments", installments);
    }

    static int nextInstallmentId(JsonObject loan, int month) {
        return loan.get("id").getAsInt() * 100 + month;
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static JsonObject json(Object value) {
        return StandInServer.GSON.toJsonTree(value).getAsJsonObject();
    }

    static boolean empty(String text) {
        return text == null || text.trim().isEmpty() || text.equals("null");
    }

    static boolean validNic(String nic) {
        return nic != null && nic.matches("[0-9]{9}[vVxX]|[0-9]{12}");
    }

    static boolean known(JsonElement list, String id) {
        for (JsonElement e : list.getAsJsonArray()) {
            if (text(e.getAsJsonObject(), "id").equals(id)) return true;
        }
        return false;
    }

    /** A value of the seeded settings list. */
    static String setting(StandInServer s, String key) {
        for (JsonElement e : s.seed("settings").getAsJsonArray()) {
            if (text(e.getAsJsonObject(), "key").equals(key)) return text(e.getAsJsonObject(), "values");
        }
        return null;
    }

    static String agreement(String name, double amount, String term, String rate) {
        return "<html><body><h3>Loan agreement</h3><p>Borrower: " + name + "</p><p>Amount: LKR " + String.format("%.2f", amount)
                + "</p><p>Term: " + term + "</p><p>Interest: " + rate + "</p><p>The borrower repays each installment by its due date."
                + "</p></body></html>";
    }

    // ---- applying ----

    static Object apply(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        for (JsonObject loan : loans(a, false)) {
            if (ongoing(loan)) return reply(ERROR, map("message", "You already have a loan in progress"));
        }
        String nic = dec(r.param("nic")), accountNumber = dec(r.param("accountNumber")), terms = dec(r.param("terms"));
        String message = null;
        if (!validNic(nic)) message = "Invalid NIC";
        else if (empty(dec(r.param("accountName"))) || accountNumber.length() < 5 || empty(dec(r.param("bankName"))) || empty(dec(r.param("branch"))))
            message = "Bank account details are required";
        else if (!terms.matches("[0-9]+") || Integer.parseInt(terms) < 1) message = "Invalid term";
        else if (!r.param("amount").matches("[0-9]+(\\.[0-9]+)?") || Double.parseDouble(r.param("amount")) <= 0) message = "Invalid amount";
        // The processing fee is paid by card before the application is sent; its 3-D Secure id comes with it.
        else if (empty(dec(r.param("threeDSecureId")))
                || !charged(s, a, dec(r.param("cardId")), dec(r.param("threeDSecureId")), PaymentsApi.parse(setting(s, "LOAN_PROCESSING_FEE"))))
            message = "The processing fee was not paid";
        for (String field : DOCUMENT_FIELDS) {
            if (message == null && !s.images.containsKey(r.param(field))) message = "All four photos are required";
        }
        if (message != null) return reply(ERROR, map("message", message));
        JsonArray documents = new JsonArray();
        for (int type = 1; type <= 4; type++) {
            documents.add(json(map("id", type, "description", DOCUMENT_FIELDS[type - 1], "imageName", r.param(DOCUMENT_FIELDS[type - 1]),
                    "type", type, "recordStatus", 1, "createdDate", System.currentTimeMillis())));
        }
        JsonObject loan = json(map("fullName", dec(r.param("fullname")), "nic", nic, "nicFrontImage", r.param("nicFrontImage"),
                "nicBackImage", r.param("nicBackImage"), "billImage", r.param("billImage"), "address", dec(r.param("address")),
                "profileImage", r.param("profileImage"), "userDataVerified", false, "accountName", dec(r.param("accountName")),
                "accountNumber", accountNumber, "bankName", dec(r.param("bankName")), "branch", dec(r.param("branch")),
                "repaymentMethod", Integer.parseInt(dec(r.param("repaymentMethod"))), "loanStatus", WAITING_APPROVAL,
                "amount", Double.parseDouble(r.param("amount")), "terms", Integer.parseInt(terms), "interestRate", s.seed("cashoutInterestRate").getAsDouble()));
        loan.add("userLoanDocuments", documents);
        add(s, a, false, loan);
        return reply(SUCCESS, "");
    }

    /** Null when amount and terms (weeks) are one of the offered in-app credits, else the reason. */
    static String inAppOfferError(StandInServer s, String amount, String terms) {
        if (amount == null || !amount.matches("[0-9]+(\\.[0-9]+)?") || terms == null || !terms.matches("[0-9]+")) {
            return "Choose an amount and a tenure";
        }
        boolean amountOffered = false;
        for (JsonElement e : s.seed("inAppCredit").getAsJsonObject().getAsJsonArray("amounts")) {
            amountOffered |= e.getAsJsonObject().get("amount").getAsDouble() == Double.parseDouble(amount)
                    && e.getAsJsonObject().get("recordStatus").getAsInt() != 0;
        }
        if (!amountOffered) return "This amount is not offered";
        return rate(s, Integer.parseInt(terms)) < 0 ? "This tenure is not offered" : null;
    }

    /** The interest rate of an offered tenure (weeks), or -1. */
    static double rate(StandInServer s, int weeks) {
        for (JsonElement e : s.seed("inAppCredit").getAsJsonObject().getAsJsonArray("rates")) {
            JsonObject rate = e.getAsJsonObject();
            if (rate.get("terms").getAsInt() == weeks && rate.get("recordStatus").getAsInt() != 0) return rate.get("interestRate").getAsDouble();
        }
        return -1;
    }

    static Object applyInApp(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        for (JsonObject loan : loans(a, true)) {
            if (ongoing(loan)) return reply(ERROR, map("message", "You already have an in-app credit"));
        }
        String terms = dec(r.param("terms")), nic = dec(r.param("nic"));
        String message = inAppOfferError(s, r.param("amount"), terms);
        if (message == null && empty(dec(r.param("fullname")))) message = "A name is required";
        if (message == null && !validNic(nic)) message = "Invalid NIC";
        for (String field : new String[]{"nicFrontImage", "nicBackImage", "profileImage"}) {
            if (message == null && !s.images.containsKey(r.param(field))) message = "All three photos are required";
        }
        if (message != null) return reply(ERROR, map("message", message));
        double amount = Double.parseDouble(r.param("amount"));
        int weeks = Integer.parseInt(terms);
        JsonObject loan = json(map("fullName", dec(r.param("fullname")), "nic", nic, "nicFrontImage", r.param("nicFrontImage"),
                "nicBackImage", r.param("nicBackImage"), "profileImage", r.param("profileImage"), "email", dec(r.param("email")),
                "loanStatus", WAITING_APPROVAL, "amount", amount, "terms", weeks, "interestRate", rate(s, weeks)));
        loan.add("installments", new JsonArray());
        loan.getAsJsonArray("installments").add(json(map("month", 1, "recordStatus", LATER,
                "monthlyInstallment", round(amount * (1 + rate(s, weeks))), "dueDate", System.currentTimeMillis() + weeks * 7 * DAY_MS,
                "paidAmount", 0.0, "activeInstallment", false, "overdue", false, "delayedInterest", 0.0)));
        loan.add("details", json(map("creditAmount", amount, "totalAmount", round(amount * (1 + rate(s, weeks))),
                "dueDate", System.currentTimeMillis() + weeks * 7 * DAY_MS, "totalUtilizedAmount", 0.0, "remainingAmount", amount)));
        add(s, a, true, loan);
        return reply(SUCCESS, "");
    }

    /** New photos for the documents the back office asked for again; the loan then waits for approval again. */
    static Object resubmit(StandInServer s, StandInServer.Req r) {
        JsonObject loan = find(r.user(), r.param("loanId"));
        if (loan == null || status(loan) != RESUBMIT_DOCUMENTS) return reply(ERROR, map("message", "No documents are asked for this loan"));
        // Request fields by document type: 1 NIC front, 2 NIC back, 3 selfie, 4 proof of address.
        String[] fields = {"nicFront", "nicBack", "profileImage", "billingProof"};
        for (JsonElement e : loan.getAsJsonArray("userLoanDocuments")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("recordStatus").getAsInt() == 2 && !s.images.containsKey(r.param(fields[d.get("type").getAsInt() - 1]))) {
                return reply(ERROR, map("message", "A new photo of " + d.get("description").getAsString() + " is required"));
            }
        }
        for (JsonElement e : loan.getAsJsonArray("userLoanDocuments")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("recordStatus").getAsInt() == 2) {
                d.addProperty("imageName", r.param(fields[d.get("type").getAsInt() - 1]));
                d.addProperty("recordStatus", 1);
                loan.addProperty(DOCUMENT_FIELDS[d.get("type").getAsInt() - 1], r.param(fields[d.get("type").getAsInt() - 1]));
            }
        }
        loan.addProperty("loanStatus", WAITING_APPROVAL);
        return reply(SUCCESS, "");
    }

    // ---- paying ----

    /** The account's installment with this id, with its loan, or null. */
    static JsonObject[] installment(StandInServer.Account a, String id, boolean inApp) {
        for (JsonObject loan : loans(a, inApp)) {
            for (JsonElement e : loan.getAsJsonArray("installments")) {
                if (e.getAsJsonObject().has("id") && String.valueOf(e.getAsJsonObject().get("id").getAsInt()).equals(id)) {
                    return new JsonObject[]{loan, e.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Set<String> verifiedCards(StandInServer.Account a) {
        return (Set<String>) a.data.computeIfAbsent("verifiedCards", k -> new HashSet<String>());
    }

    /** Puts one of the account's saved cards into its card-gateway session. */
    static Object updateSession(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        java.util.Map<String, Object> session = PaymentsApi.session(s, a, dec(r.param("sessionId")));
        if (session == null) return reply(ERROR, "Unknown session");
        if (PaymentsApi.card(a, dec(r.param("cardId"))) == null) return reply(ERROR, "Unknown card");
        session.put("card", dec(r.param("cardId")));
        return reply(SUCCESS, "");
    }

    /**
     * True when the card gateway charged the account's card this amount in a session the issuer checked with this
     * 3-D Secure id (the session is used up); with no id, when the card needs no more checks.
     */
    static boolean charged(StandInServer s, StandInServer.Account a, String cardId, String threeDSecureId, double amount) {
        if (PaymentsApi.card(a, cardId) == null) return false;
        if (empty(threeDSecureId)) return verifiedCards(a).contains(cardId);
        for (java.util.Iterator<java.util.Map<String, Object>> i = PaymentsApi.sessions(s).values().iterator(); i.hasNext(); ) {
            java.util.Map<String, Object> session = i.next();
            if (session.get("account") == a && cardId.equals(session.get("card")) && threeDSecureId.equals(session.get("threeDsId"))
                    && Math.abs(PaymentsApi.parse((String) session.get("amount")) - amount) < 0.01) {
                i.remove();
                verifiedCards(a).add(cardId);
                return true;
            }
        }
        return false;
    }

    /**
     * Pays the due installment with a card: the account PIN is checked, and the card must have been charged the
     * amount through the card gateway (so a card the gateway did not verify pays nothing).
     */
    static Object payByCard(StandInServer s, StandInServer.Req r, boolean inApp) {
        StandInServer.Account a = r.user();
        String cardId = dec(r.param("cardId")), threeDSecureId = dec(r.param("threeDSecureId"));
        JsonObject[] found = installment(a, dec(r.param("loanInstallmentId")), inApp);
        if (!passwordOk(a, dec(r.param("userEnteredPassword")))) return reply(ERROR, map("message", "Incorrect PIN"));
        if (found == null || status(found[0]) != ONGOING || !found[1].get("activeInstallment").getAsBoolean()) {
            return reply(ERROR, map("message", "This installment can not be paid now"));
        }
        JsonObject loan = found[0], paid = found[1];
        double due = paid.get("monthlyInstallment").getAsDouble() + paid.get("delayedInterest").getAsDouble();
        if (!charged(s, a, cardId, threeDSecureId, inApp ? loan.get("amount").getAsDouble() * (1 + loan.get("interestRate").getAsDouble()) : due)) {
            return reply(ERROR, map("message", "The card payment was not verified"));
        }
        paid.addProperty("paidAmount", due);
        settle(loan, paid, "Card");
        if (inApp) {
            JsonObject details = loan.getAsJsonObject("details");
            details.addProperty("remainingAmount", 0.0);
        }
        return ok("Paid LKR " + String.format("%.2f", paid.get("paidAmount").getAsDouble()));
    }

    /** Marks the installment paid; the next one becomes due, or the loan is completed. */
    static void settle(JsonObject loan, JsonObject paid, String by) {
        paid.addProperty("recordStatus", PAID);
        paid.addProperty("activeInstallment", false);
        paid.addProperty("paymentDate", System.currentTimeMillis());
        paid.addProperty("settledBy", by);
        for (JsonElement e : loan.getAsJsonArray("installments")) {
            JsonObject next = e.getAsJsonObject();
            if (next.get("recordStatus").getAsInt() == LATER) {
                next.addProperty("recordStatus", DUE);
                next.addProperty("activeInstallment", true);
                return;
            }
        }
        loan.addProperty("loanStatus", COMPLETED);
    }

    /** A deposit slip for an installment: kept with it, which then waits for the slip to be checked. */
    static Object uploadSlip(StandInServer s, StandInServer.Req r) {
        StandInServer.Account a = r.user();
        byte[] image = r.file("image");
        JsonObject[] found = installment(a, r.param("loanInstallmentId"), false);
        if (found == null || status(found[0]) != ONGOING || found[1].get("recordStatus").getAsInt() == PAID) {
            return reply(ERROR, map("message", "No installment to pay"));
        }
        if (image == null || image.length == 0) return reply(ERROR, map("message", "A photo of the slip is required"));
        if (r.param("amount") == null || !r.param("amount").matches("[0-9]+(\\.[0-9]+)?") || Double.parseDouble(r.param("amount")) <= 0) {
            return reply(ERROR, map("message", "Enter the amount you deposited"));
        }
        String name = "slip-" + StandInServer.newId() + ".jpg";
        s.images.put(name, image);
        found[1].getAsJsonArray("slips").add(name);
        found[1].addProperty("recordStatus", WAITING_SLIP_APPROVAL);
        found[1].addProperty("paidAmount", found[1].get("paidAmount").getAsDouble() + Double.parseDouble(r.param("amount")));
        return ok("Slip received");
    }
}
