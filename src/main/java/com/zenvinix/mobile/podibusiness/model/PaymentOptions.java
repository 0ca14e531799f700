/*
 * Holds one payment option's display data, amount limits, fee, card restrictions, discount,
 * promotion and cash-back values, filled through setters by other code. No setter checks or links
 * values: minAmount may exceed maxAmount, and enabled is independent of status. Fields nobody has
 * set read as null, 0 or false.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PaymentOptions implements Serializable {

    private String title;
    private String description;
    private double minAmount;
    private double maxAmount;
    private String details;
    /**
     * Built from JSON by setCardRestrictions rather than assigned directly. It is null until that
     * method runs.
     */
    private CardRestrictions cardRestrictions;
    private String status;
    private String type;
    private boolean enabled;
    /**
     * Defaults to 0, so options never given a position all read 0 and cannot be told apart by it.
     */
    private int position;
    private double fee;
    private String imageUrl;
    private int id;
    /**
     * Kept as text, unlike the double-valued limits, fee and discount, so callers convert it
     * themselves.
     */
    private String amount;
    /**
     * discount is a single number. discountPct and discountType are separate fields, so discount
     * alone does not say how it is to be applied.
     */
    private double discount;
    private boolean discountPct;
    private String promoCode;
    private double promotionValue;
    /**
     * cashBackOption, cashBackAvailable and cashBackRewardAmount are set independently, so a
     * reward amount can be present while cashBackAvailable is false.
     */
    private String cashBackOption;
    private boolean cashBackAvailable;
    private double cashBackRewardAmount;
    private String companyName;
    private boolean trialEnabled;
    private int discountType;
    private String sourceAccount;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAvailable(Boolean bool) {
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl=imageUrl;
    }

    public String getImageUrl(){
        return this.imageUrl;
    }

    public String getType(){
        return this.type;
    }

    public CardRestrictions getCardRestrictions(){
        return this.cardRestrictions;
    }

    public String getDetails(){
        return this.details;
    }

    public double getMaxAmount(){
        return this.maxAmount;
    }

    public String getTitle(){
        return this.title;
    }

    public double getMinAmount(){
        return this.minAmount;
    }

    public int getPosition(){
        return this.position;
    }

    public String getDescription(){
        return this.description;
    }

    public String getStatus(){
        return this.status;
    }

    public double getFee(){
        return this.fee;
    }

    public boolean isEnabled(){
        return this.enabled;
    }

    public void setVisible(boolean z) {
    }

    public void setLabel(String label) {
    }

    public void setHint(String hint) {
    }

    public void setCardRestrictions(JSONObject object) {

        // Each call builds a fresh CardRestrictions from the given JSON and replaces any earlier
        // one, so restrictions from two calls are not merged.
        CardRestrictions cardRestrictions=new CardRestrictions();
        cardRestrictions.parseJson(object);
        this.cardRestrictions=cardRestrictions;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount=maxAmount;
    }

    public void setDetails(String details) {
        this.details=details;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount=minAmount;
    }

    public void setNote(String note) {
    }

    public void setType(String type) {
        this.type=type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
    }

    public void setPosition(int position) {
        this.position=position;
    }

    public void setDescription(String description) {
        this.description=description;
    }

    public void setTitle(String title) {
        this.title=title;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public double getDiscount() { return discount; }
    public void setDiscount(double discount) { this.discount = discount; }
    public void setDiscountPct(boolean discountPct) { this.discountPct = discountPct; }
    public String getPromoCode() { return promoCode; }
    public void setPromoCode(String promoCode) { this.promoCode = promoCode; }
    public double getPromotionValue() { return promotionValue; }
    public void setPromotionValue(double promotionValue) { this.promotionValue = promotionValue; }
    public String getCashBackOption() { return cashBackOption; }
    public void setCashBackOption(String cashBackOption) { this.cashBackOption = cashBackOption; }
    public boolean isCashBackAvailable() { return cashBackAvailable; }
    public void setCashBackAvailable(boolean cashBackAvailable) { this.cashBackAvailable = cashBackAvailable; }
    public double getCashBackRewardAmount() { return cashBackRewardAmount; }
    public void setCashBackRewardAmount(double cashBackRewardAmount) { this.cashBackRewardAmount = cashBackRewardAmount; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public void setTrialEnabled(boolean trialEnabled) { this.trialEnabled = trialEnabled; }
    public int getDiscountType() { return discountType; }
    public String getSourceAccount() { return sourceAccount; }

}
