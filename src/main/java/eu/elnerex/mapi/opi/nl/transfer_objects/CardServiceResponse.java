/*
 * Maps a terminal's CardServiceResponse XML onto fields through simpleframework annotations. Every
 * element and attribute is optional, so any field may be null after parsing.
 * RepeatLastMessageOpiNlStateMachine reads originalHeader and tender, and a Tender's amount and
 * authorisation hold the card data.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.Text;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * An answer that carries card data: the last payment, a detected card or a card's UID. For a
 * repeated message, OriginalHeader names the payment's own request id.
 */
@XmlRootElement
@Root(name = "CardServiceResponse")
@Getter
@Accessors(fluent = true)
public class CardServiceResponse extends AbstractResponse {

    /**
     * Distinct from this answer's own RequestID attribute. In a repeated message it carries the id
     * of the payment being repeated.
     */
    @XmlElement
    @Element(name = "OriginalHeader", required = false)
    private OriginalHeader originalHeader;

    /**
     * Null when the answer carries no payment. RepeatLastMessageOpiNlStateMachine uses that to
     * return a bare administration result.
     */
    @XmlElement
    @Element(name = "Tender", required = false)
    private Tender tender;

    @Getter
    @Accessors(fluent = true)
    public static class OriginalHeader {

        @Attribute(name = "RequestID", required = false)
        private String requestId;
    }

    @Getter
    @Accessors(fluent = true)
    public static class Tender {

        @Element(name = "TotalAmount", required = false)
        private TotalAmount totalAmount;

        @Element(name = "Authorisation", required = false)
        private Authorisation authorisation;
    }

    @Getter
    @Accessors(fluent = true)
    public static class TotalAmount {

        /**
         * Currency is an attribute, while the amount is the element's text, so <TotalAmount
         * Currency="EUR">12.50</TotalAmount> yields currency EUR and amount 12.50.
         */
        @Attribute(name = "Currency", required = false)
        private String currency;

        @Text
        private BigDecimal amount;
    }

    @Getter
    @Accessors(fluent = true)
    public static class Authorisation {

        /**
         * Every Authorisation attribute is optional and stays null when the terminal leaves it
         * out. Because all of them are kept as strings, expiry date and time stamp are not parsed
         * here.
         */
        @Attribute(name = "CardCircuit", required = false)
        private String cardCircuit;

        @Attribute(name = "CardPAN", required = false)
        private String cardPan;

        @Attribute(name = "ExpiryDate", required = false)
        private String expiryDate;

        @Attribute(name = "ApprovalCode", required = false)
        private String approvalCode;

        @Attribute(name = "AcquirerID", required = false)
        private String acquirerId;

        @Attribute(name = "TimeStamp", required = false)
        private String timeStamp;

        @Attribute(name = "CardUID", required = false)
        private String cardUid;
    }
}
