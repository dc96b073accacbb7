package eu.elnerex.mapi.opi.ch;

/**
 * The OPI-CH administration service: the OPI-NL flows under a singleton of its own.
 */
public class PaymentAdministrationService extends eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService {

    private static PaymentAdministrationService instance;

    public static PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }
        return instance;
    }
}
