package com.brabevo.vfs.provider.sftp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;

/**
 * Builds argument bundles that wrap an intent for AuthenticatorActivity under the key "intent".
 * The intent's action string selects the add or edit mode.
 */
public class IntentFactory {
    private Context context;

    public IntentFactory(Context context) {
        this.context = context;
    }

    /**
     * create intent for adding sftp account
     *
     * @return bundled intent
     */
    public Bundle addAccountArgs() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setAction("add");
        bundle.putParcelable("intent", intent);
        return bundle;
    }

    /**
     * create intent for editing sftp account
     *
     * @param account account to edit
     * @return bundled intent
     */
    public Bundle editAccountArgs(Account2 account) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setAction("edit");
        // The current name and type travel with the intent so the edit screen can load this
        // account and remove it before re-adding.
        intent.putExtra("authAccount", account.name);
        intent.putExtra("accountType", account.type);
        bundle.putParcelable("intent", intent);
        return bundle;
    }

}
