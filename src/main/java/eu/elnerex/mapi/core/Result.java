/*
 * Gathers every kind of terminal answer in one type, so a delegate receives a single object and
 * reads only the fields its request fills. The fields have no initializers or setters and start
 * null. Because they are protected, subclasses in other packages can assign them, as
 * PaymentResult.from does for state, ids, type and timestamp. Lombok's toString prints all of
 * them, nulls included.
 */
package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.requests.ResultState;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a request gave, as the caller's delegate receives it. Subclasses fill the fields; the
 * getters are fluent, e.g. state().
 */
@Getter
@Accessors(fluent = true)
@ToString
public class Result {

    /**
     * PaymentResult.from copies the convertible's overallResult here, and StatusExample prints it
     * as state().
     */
    protected ResultState state;
    protected String errorCode;
    protected String errorText;
    protected String terminalId;
    protected String requestId;
    protected RequestType requestType;
    protected String timestamp;
    protected TerminalConfiguration terminalConfiguration;
    /**
     * Lists start null rather than empty, so check them before iterating.
     */
    protected List<String> oamServerApplications;
    protected List<CardCircuits> cardCircuits;
    protected List<RequestType> requestTypes;
    /**
     * Boolean wrappers here and below keep an unset flag (null) apart from false, and unboxing an
     * unset one into boolean throws NullPointerException.
     */
    protected Boolean cashbackPossible;
    protected ReconciliationResponse reconciliationResponse;
    protected PasswordLevel passwordLevel;
    protected PasswordCheck passwordCheck;
    protected ElmeVersionInfo elmeVersionInfo;
    protected Boolean merchantReferenceNumber;
    protected Boolean regularCustomer;
    protected DisplayResponse displayResponse;
    protected String eReceiptUrl;
    protected List<OpenPreAuthorisation> openPreAuthorisations;
    protected List<String> accounts;
    protected AuthorisationResponse authorisationResponse;
    protected String cardLanguageCode;
    protected List<FlexoParameter> flexoParameters;
    protected TunnelResponse tunnelResponse;
    protected TokenItem tokenItem;
    protected Flexo flexoResponse;
    protected List<DefaultPrivateData> privateDataResponse;
    protected OriginalHeader originalHeader;
    protected TransactionOverview transactionOverview;
    protected TransactionDeclineInformation transactionDeclineInformation;
}
