/*
 * Builds the bundles that launch AuthenticatorActivity under the AccountManager KEY_INTENT key.
 * newAddBundle makes an "add" intent with no extras. newEditBundle makes an "edit" intent carrying
 * the account name and type, which the activity uses to find the stored account.
 */
package com.brabevo.vfs.provider.ftps;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;

public class AuthenticatorIntents {

    private Context context;

    public AuthenticatorIntents(Context context) {
        this.context = context;
    }

    public Bundle newAddBundle() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setAction("add");
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    public Bundle newEditBundle(Account2 account) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setAction("edit");
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

}
