/*
 * Lists request kinds, each paired with the string used for it on the wire, and converts between
 * the two. toString() and value() give the wire string, while findByValue() turns a wire string
 * back into a constant. Two pairs of constants share a wire string, so the reverse lookup cannot
 * reach every constant.
 */
package eu.elnerex.mapi.core;

import java.util.Optional;

public enum RequestType {
    CARD_PAYMENT("CardPayment"),
    PAYMENT_REFUND("PaymentRefund"),
    PAYMENT_REVERSAL("PaymentReversal"),
    CARD_PREAUTHORIZATION("CardPreAuthorisation"),
    CARD_EXTENDED_PREAUTHORIZATION("ExtendedCardPreAuthorisation"),
    FINANCIAL_ADVICE("CardFinancialAdvice"),
    EXTENDED_FINANCIAL_ADVICE("ExtendedCardFinancialAdvice"),
    TICKET_REPRINT("TicketReprint"),
    REPEAT_LAST_MESSAGE("RepeatLastMessage"),
    LOGIN("Login"),
    ABORT_REQUEST("AbortRequest"),
    RECONCILIATION_WITH_CLOSURE("ReconciliationWithClosure"),
    PARTIAL_RECONCILIATION_WITH_CLOSURE("PartialReconciliationWithClosure"),
    TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE("TicketReprintReconciliationWithClosure"),
    RECONCILIATION("Reconciliation"),
    INITIALISATION("Initialisation"),
    CARD_READ("CardRead"),
    STATUS_QUERY("StatusQuery"),
    OUTPUT("Output"),
    ADMINISTRATION("Administration"),
    INPUT("Input"),
    SERVICE_MENU("ServiceMenu"),
    DISPENSER("Dispenser"),
    DIAGNOSIS("Diagnosis"),
    EMV_DIAGNOSIS("EmvDiagnosis"),
    CONFIGURATION_DIAGNOSIS("ConfigurationDiagnosis"),
    GET_STATUS("GetStatus"),
    START_MENU("StartMenu"),
    CARD_DETECTION("CardDetection"),
    CARD_VALIDATION("CardValidation"),
    /**
     * Shares the string "CardPreAuthorisation" with CARD_PREAUTHORIZATION, which is declared
     * earlier, so findByValue("CardPreAuthorisation") returns CARD_PREAUTHORIZATION and never this
     * constant.
     */
    CARD_PRE_AUTHORISATION("CardPreAuthorisation"),
    /**
     * Shares "CardFinancialAdvice" with FINANCIAL_ADVICE, so a lookup by that string always yields
     * FINANCIAL_ADVICE.
     */
    CARD_FINANCIAL_ADVICE("CardFinancialAdvice"),
    CARD_RESERVATION("CardReservation"),
    CARD_PAYMENT_AFTER_RESERVATION("CardPaymentAfterReservation"),
    GET_CARD_CIRCUITS("GetCardCircuits"),
    AUTHORISATION_BY_VOICE("AuthorisationByVoice"),
    ONLINE_AGENT("OnlineAgent"),
    FACTORY_RESET("FactoryReset"),
    CHECK_PASSWORD("CheckPassword"),
    ELME_VERSION_INFO("ElmeVersionInfo"),
    /**
     * The wire string is not derived from the constant name, so name() and toString() differ, for
     * example GIFT_CARD_BALANCE versus "CardBalanceQuery".
     */
    GIFT_CARD_BALANCE("CardBalanceQuery"),
    GIFT_CARD_ACTIVATION("ActivateCard"),
    MENU("Menu"),
    ACCOUNT_STATUS_QUERY("AccountStatusQuery"),
    ACTIVATE_CARD_READER("ActivateCardReader"),
    BATCH_TOTAL("BatchTotal"),
    EXTENDED_PRE_AUTHORISATION("ExtendedPreAuthorisation"),
    LINE_DIAGNOSIS("LineDiagnosis"),
    SEND_OFFLINE_TRANSACTIONS("SendOfflineTransactions"),
    STORE_VALUE_IN_CARD("StoreValueInCard"),
    TIP("Tip"),
    CLOSE_DAY("Closeday"),
    ACTIVATE_TERMINAL("ActivateTerminal"),
    STARTUP("Startup"),
    ACCOUNT_VERIFICATION("AccountVerification"),
    EVENT("Event"),
    SHOW_SALES("ShowSales"),
    ELME_EXECUTE_CRON_JOBS("ElmeExecuteCronJobs"),
    SUSPEND("Suspend");


    private final String value;

    RequestType(String value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose wire string matches
     * exactly and case-sensitively. For example, "cardpayment" yields an empty Optional, and
     * "CardPayment" yields CARD_PAYMENT.
     */
    public static Optional<RequestType> findByValue(String value) {
        for (RequestType requestType : RequestType.values()) {
            // Calls equals on the stored string, so a null argument matches nothing and gives
            // Optional.empty() rather than throwing.
            if (requestType.value().equals(value)) {
                return Optional.of(requestType);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns the wire string, so string concatenation and logging show values like "Closeday"
     * rather than CLOSE_DAY.
     */
    @Override
    public String toString() {
        return value;
    }

    public String value() {
        return value;
    }

}
