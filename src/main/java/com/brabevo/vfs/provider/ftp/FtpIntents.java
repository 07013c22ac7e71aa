/*
 * Builds account-manager reply Bundles whose KEY_INTENT launches FtpAuthenticatorActivity. The
 * "add" intent carries no extras, while the "edit" intent carries the account's name and type,
 * which the activity reads back to load and then replace that account.
 */
package com.brabevo.vfs.provider.ftp;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brabevo.account.Account2;

public class FtpIntents {
    private Context context;
    public FtpIntents(Context c) {
        context=c;
    }

    public Bundle addAccountBundle() {
        Bundle reply = new Bundle();
        Intent i = new Intent(context, FtpAuthenticatorActivity.class);
        i.setAction("add");
        reply.putParcelable(AccountManager.KEY_INTENT, i);
        return reply;
    }

    public Bundle editAccountBundle(Account2 account) {
        Bundle reply = new Bundle();
        Intent i = new Intent(context, FtpAuthenticatorActivity.class);
        i.setAction("edit");
        i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        i.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        reply.putParcelable(AccountManager.KEY_INTENT, i);
        return reply;
    }
}
