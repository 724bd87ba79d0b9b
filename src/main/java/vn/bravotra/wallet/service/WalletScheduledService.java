/*
 * Declares the wallet work done on a schedule: finding when an account last had a transaction, and
 * handling one charging record of each kind (card, WAP, SMS, IAC, bank) under a given
 * ChargingMethod, reporting the outcome as a boolean.
 */
package vn.bravotra.wallet.service;

import java.util.Date;

import vn.bravotra.card.model.CardCdr;
import vn.bravotra.charging.bank.model.BankCdr;
import vn.bravotra.charging.iac.model.IacCdr;
import vn.bravotra.charging.method.ChargingMethod;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.charging.wap.model.WapCdr;

public interface WalletScheduledService {
	public static final String BEAN_NAME = "walletScheduledService";

	Date findLastTimeOfTrans(String account);
	
	boolean extractCardCDR(CardCdr cdr, ChargingMethod chargingMethod);
	boolean extractWapCDR(WapCdr cdr, ChargingMethod chargingMethod);
	boolean extractSmsCDR(SmsCdr cdr, ChargingMethod chargingMethod);
	boolean extractIacCDR(IacCdr cdr, ChargingMethod chargingMethod);
	boolean extractBankCDR(BankCdr cdr, ChargingMethod chargingMethod);
}
