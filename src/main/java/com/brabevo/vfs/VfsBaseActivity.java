/*
 * Base activity whose hasEntry helper reports whether the account list for an authority holds an
 * account named exactly as the given hostname.
 */
package com.brabevo.vfs;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;

public class VfsBaseActivity extends android.support.v7.app.AppCompatActivity {
    
    protected boolean hasEntry(AccountDb accounts, String hostname, String authority) {
        boolean exists = false;
        
        // A linear scan that stops at the first match. Names are compared with equals, so the
        // match is case-sensitive.
        for (Account2 account : accounts.getAccounts(authority))
            if (account.name.equals(hostname)) {
                exists = true;
                break;
            }
        
        return exists;
    }
}
