/*
 * Serializable value holder that groups one lucky item with its gift code and merchant account
 * under a string id. The constructor sets all four fields and each setter replaces one, with no
 * checks, so any field may be null. Serialization succeeds only if the referenced objects are
 * serializable as well.
 */
package vn.bravotra.gamification.web.model;

import java.io.Serializable;

import vn.bravotra.account.model.Account;
import vn.bravotra.gamification.model.GiftCode;
import vn.bravotra.gamification.model.LuckyItem;

public class LuckyRow implements Serializable {
    private String id;
    private LuckyItem luckyItem;
    private GiftCode giftCode;
    private Account merchant;

    public LuckyRow(String id, LuckyItem luckyItem, GiftCode giftCode, Account merchant) {
        this.id = id;
        this.luckyItem = luckyItem;
        this.giftCode = giftCode;
        this.merchant = merchant;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LuckyItem getLuckyItem() {
        return luckyItem;
    }

    public void setLuckyItem(LuckyItem luckyItem) {
        this.luckyItem = luckyItem;
    }

    public GiftCode getGiftCode() {
        return giftCode;
    }

    public void setGiftCode(GiftCode giftCode) {
        this.giftCode = giftCode;
    }

    public Account getMerchant() {
        return merchant;
    }

    public void setMerchant(Account merchant) {
        this.merchant = merchant;
    }
}
