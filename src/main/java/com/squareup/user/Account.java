/*
 * Holds a user's account status, read from account.json in the user's directory when the object is
 * built and replaced whenever the server pushes a new status through refresh. Almost every query
 * reads the current status object: feature flags, payment sources, onboarding alerts, delegate
 * fields and support phone. Derived checks such as canOpenTab and the post-signup prompts combine
 * several of those flags with data from the user. Instances come from forUser, which hands
 * construction to the user's extension mechanism. The authentication timestamp lives only in
 * memory.
 */
package com.squareup.user;

import com.squareup.Amount;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.JsonFile;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.server.AccountRefresh;
import com.squareup.server.User;
import com.squareup.server.account.AccountStatusResponse;
import com.squareup.server.account.Incentive;
import com.squareup.server.account.PaymentSource;
import com.squareup.server.bankaccounts.BankAccountsStatus;

import java.io.File;

public class Account implements AccountRefresh {

    /**
     * Kept for canOpenTab, which checks the user's name, email and image.
     */
    private final User user;
    private final JsonFile<AccountStatusResponse> storage;
    private long lastAuthenticatedTimestamp;
    /**
     * Never null after construction: a failed or empty read is replaced by a response built from
     * the user alone.
     */
    private AccountStatusResponse status;

    Account(User user) {
        this.user = user;
        File f = new File(Users.getUserDirectory(user.getId()), "account.json");
        this.storage = PersistentFileFactory.getJsonFile(f, AccountStatusResponse.class);
        try {
            // Blocking read, so status is ready before any getter runs; an exception is only
            // logged and leaves status null for the fallback below.
            status = storage.getSynchronous();
        } catch (Exception e) {
            SquareLog.error("Failed to read account.json", e);
        }
        if (status == null) {
            status = createUserOnlyResponse(user);
        }
    }

    private static AccountStatusResponse createUserOnlyResponse(User user) {
        // Built with empty Limits, Features and OnboardingAlerts objects, so the feature getters
        // have something to read until the server sends real data.
        return new AccountStatusResponse(true, "", null, user, new AccountStatusResponse.Limits(),
                new AccountStatusResponse.Features(), new AccountStatusResponse.OnboardingAlerts(),
                null, null, null, null, null);
    }

    @Override
    public void refresh(AccountStatusResponse response) {
        // Memory is updated first, so later reads see the new status at once; the file write gets
        // a null callback, so its outcome is not reported here.
        status = response;
        storage.set(response, null);
    }

    public Amount getTransactionMinimum() {
        return Amount.of(status.getTransactionMinCents());
    }

    boolean opensTabs() {
        return status.getFeatures().open_tabs;
    }

    public boolean acceptsCards() {
        return status.getFeatures().payment_cards;
    }

    public boolean canSkipSignatures() {
        return status.getFeatures().skip_signatures_for_small_payments;
    }

    public boolean supportsSms() {
        return status.getFeatures().sms;
    }

    public boolean allowVariableCapture() {
        return status.getFeatures().variable_capture;
    }

    public boolean allowSquareUrlAPI() {
        return status.getFeatures().url_api;
    }

    public boolean allowPayWithSquare() {
        return status.getFeatures().square_pay;
    }

    public boolean activatePostSignupEnabled() {
        return status.getFeatures().activate_post_signup;
    }

    public boolean bankLinkAtSignupEnabled() {
        return status.getFeatures().bank_link_in_app_android;
    }

    public boolean bankLinkPostSignupEnabled() {
        return status.getFeatures().bank_link_post_signup_android;
    }

    public AccountStatusResponse.OnboardingAlerts getOnboardingAlerts() {
        return status.getOnboardingAlerts();
    }

    public boolean showInAppActivationPostSignup() {
        // Activation is offered only while the feature is on and cards are not yet accepted; once
        // payment_cards turns true the prompt stops.
        return activatePostSignupEnabled() && !acceptsCards();
    }

    public boolean showInAppBankLinkingPostSignup() {
        // Bank linking is offered only to accounts that already accept cards and have no bank
        // account on record.
        return bankLinkPostSignupEnabled() && acceptsCards()
                && status.getBankAccountStatus() == BankAccountsStatus.Status.NONE;
    }

    public boolean canOpenTab() {
        // All four must hold: the tab feature, an active payment source, a name that differs from
        // the email, and a user image.
        return opensTabs()
                && getActivePaymentSource() != null
                && !user.getName().equals(user.getEmail())
                && user.hasImage();
    }

    public boolean canBeTabMerchant() {
        return status.getFeatures().be_tab_merchant;
    }

    public PaymentSource[] getPaymentSources() {
        return status.getPaymentSources();
    }

    public Incentive getIncentive() {
        // Only the first incentive is looked at. It is returned when its available amount is
        // exactly 1000 cents; otherwise, and when the array is empty, the result is null.
        if (status.getIncentives().length != 0) {
            Incentive i = status.getIncentives()[0];
            if (i.getAvailableAmountCents().intValue() == 1000) {
                return i;
            }
        }

        return null;
    }

    public PaymentSource getActivePaymentSource() {
        return findActivePaymentSource();
    }

    public String getSupportPhone() {
        return status.getContactSupportPhoneNumber();
    }

    public AccountStatusResponse getLastStatus() {
        return status;
    }

    private PaymentSource findActivePaymentSource() {
        // Returns the first active source in array order, or null when none is active.
        for (PaymentSource paymentSource : getPaymentSources()) {
            if (paymentSource.isActive()) {
                return paymentSource;
            }
        }
        return null;
    }

    public boolean isDelegate() {
        return status.isDelegate();
    }

    public String getDelegateTo() {
        return status.getDelegateTo();
    }

    public String getDelegateAppId() {
        return status.getDelegateAppId();
    }

    public static Account forUser(User user) {
        return user.getExtension(new User.Extender<Account>() {
            public Class<Account> extensionType() {
                return Account.class;
            }

            public Account createFor(User user) {
                return new Account(user);
            }
        });
    }

    public void rememberAuthenticationTimestamp() {
        // Wall-clock milliseconds kept only in this object; getLastAuthenticatedTimestamp returns
        // 0 until this has been called.
        this.lastAuthenticatedTimestamp = System.currentTimeMillis();
    }

    public long getLastAuthenticatedTimestamp() {
        return lastAuthenticatedTimestamp;
    }
}
