/*
 * Keeps accounts in the "accounts" table reached through FileStore. Each row is looked up by type
 * and name and holds a password, auth and refresh tokens, and user data stored as a blob. A single
 * shared instance is created on the first getInstance call. User data Bundles become bytes through
 * writeBundle and turn back through readBundle, as a flat run of UTF strings. addAccount and
 * removeAccount tell AccountListeners first and DataSetObservers second, and only when a row was
 * actually inserted or deleted; the password and token setters send no notice.
 */
package com.brabevo.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.brabevo.ubiquity.files.FileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AccountDb {
	public static final String TAG = AccountDb.class.getSimpleName();
	/**
	 * Stays null until the first registerObserver call, so both notify paths check it before use.
	 */
	private DataSetObservable observable;
	private List<AccountListener> listeners = new LinkedList<AccountListener>();
	private static AccountDb instance;
	private AccountDb(){
	}
	public static AccountDb getInstance(Context context){
		if (instance==null){
			instance = new AccountDb();
		}
		return instance;
	}
    /**
     * A null blob, which is what a row inserted without userdata holds, yields an empty Bundle
     * rather than null.
     */
    private Bundle bytesToBundle(byte[] bytes){
    	Bundle bundle=new Bundle();
    	if (bytes!=null){
	    	ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
	        DataInputStream in = new DataInputStream(bais);
	        readBundle(in, bundle);
    	}
    	return bundle;
    }
	private void notifyAccountAdded(Account2 account,Bundle bundle) {
		for(AccountListener listener:listeners){
			listener.onAccountAdded(account,bundle);
		}
	}
	private void notifyAccountRemoved(Account2 account) {
		for(AccountListener listener:listeners){
			listener.onAccountRemoved(account);
		}
	}
	// Reads key/type/value triples until the end of the stream
	private void readBundle(DataInputStream in,Bundle bundle){
    	String key = "",value = "";
    	// Hitting the end of the stream while reading the next key is the normal way out of the
    	// loop; any other IOException also stops reading, and the entries read so far stay in the
    	// bundle.
    	try {
			boolean eof=false;
			while (!eof){
				key=in.readUTF();
				String type = in.readUTF();
				// Only the "String" tag is recognised, which matches the only tag writeBundle
				// emits.
				switch(type){
				case "String":
					value=in.readUTF();
					bundle.putString(key, value);
				break;
				}
			}
		} catch (EOFException e) {
		} catch (IOException e) {
		}    	
    }
    /**
     * Each String entry becomes three UTF strings, so key "k" with value "v" is written as "k",
     * "String", "v"; entries of any other value type are only logged by key and are not stored.
     */
    private void writeBundle(DataOutputStream out,Bundle bundle){
    	for(String key : bundle.keySet()){
    		Object value = bundle.get(key);
    		try {
		   		 switch(value.getClass().getSimpleName()){
				 case "String":
				 	out.writeUTF(key);
				    out.writeUTF("String");
					out.writeUTF((String)value);
				 break;
				 default:
				 	Log.w(TAG, key);
				 }			
    		} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			}
    	}
    }
    
    private byte[] bundleToBytes(Bundle bundle){
    	ByteArrayOutputStream baos=new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        writeBundle(out, bundle);
		return baos.toByteArray();
    }
    /**
     * True when at least one row matches both name and type; the cursor is closed before
     * returning.
     */
    private boolean accountExists(Account2 account) {
        Cursor c=FileStore.getInstance().getReadDatabase().
        		rawQuery("select 1 from accounts where name=? and type=?",new String[]{account.name,account.type});
        boolean ret=c.getCount()>0;
        c.close();
    	return ret;
    }
    /**
     * Returns null when no row matches, and an empty Bundle when the row has no userdata; only the
     * first matching row is read.
     */
    public Bundle getUserData(Account2 account) {
    	Bundle ret=null;
		SQLiteDatabase db=FileStore.getInstance().getReadDatabase();
	    String selection="type =? AND name =?";
	    String[] args=new String[] {account.type,account.name};
	    String[] columns=new String[] {"userdata"};
		Cursor c=db.query("accounts", columns, selection, args, null, null, null);
		if (c!=null){
			if (c.moveToFirst()){
	    		byte[] ba=c.getBlob(c.getColumnIndex("userdata"));
	    		ret=bytesToBundle(ba);
	    	}
	    	c.close();
		}
		return ret;
    }
    /**
     * Maps the auth_token and refresh_token columns to the bundle keys "authtoken" and
     * "refreshtoken"; returns null when no row matches.
     */
    public Bundle getAuthTokens(Account2 account) {
    	Bundle ret=null;
		SQLiteDatabase db=FileStore.getInstance().getWritableDatabase();
	    String selection="type =? AND name =?";
	    String[] args=new String[] {account.type,account.name};
	    String[] columns=new String[] {"auth_token","refresh_token"};
		Cursor c=db.query("accounts", columns, selection, args, null, null, null);
		if (c!=null){
			if (c.moveToFirst()){
				ret=new Bundle();
	    		ret.putString("authtoken",c.getString(c.getColumnIndex("auth_token")));
	    		ret.putString("refreshtoken",c.getString(c.getColumnIndex("refresh_token")));
	    	}
	    	c.close();
		}
		return ret;
    }
    
    public void registerObserver(DataSetObserver observer){
    	if(observable==null){
    		observable=new DataSetObservable();
    	}
    	observable.registerObserver(observer);
    }
    
	/**
	 * Returns false, with no notification, when a row with this name and type already exists or
	 * when FileStore reports -1 for the insert. Listeners receive the caller's bundle object
	 * (possibly null) while the table keeps its serialized bytes.
	 */
	public boolean addAccount(Account2 account, String password, Bundle userdata) {
		boolean ret=false;
		if (!accountExists(account)){
			 ContentValues cv=new ContentValues();
			 cv.put("name", account.name);
			 cv.put("type", account.type);
			 cv.put("password", password);
			 // Without userdata the column is left out of the insert, so a later getUserData
			 // returns an empty Bundle for this account.
			 if (userdata!=null){
				 cv.put("userdata", bundleToBytes(userdata));
			 }
			 if (FileStore.getInstance().insertAccount(cv)!=-1){
				notifyAccountAdded(account, userdata);
				if (observable!=null){
					observable.notifyChanged();
				}					
				ret=true;
			}
		}
		return ret;
	}
	/**
	 * Lists the accounts of one type sorted by name, each built with the requested type; the
	 * cursor position serves as the array index.
	 */
	public Account2[] getAccounts(String type) {
		Account2[] accounts = null;
		SQLiteDatabase db=FileStore.getInstance().getReadDatabase();
		String[] columns = {"name"};
		String selection = "type=?";
		String[] selectionArgs = {type};
		Cursor cursor=db.query("accounts", columns, selection, selectionArgs, null, null, "name");
		if (cursor!=null){
			if (cursor.moveToFirst()) {
			    accounts = new Account2[cursor.getCount()];
			    int i=cursor.getColumnIndex("name");
			    do {
			    	accounts[cursor.getPosition()]=new Account2(cursor.getString(i),type);
			    } while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Callers get an empty array, never null, when nothing matches.
		return accounts==null?new Account2[]{}:accounts;
	}
	/**
	 * Returns null when no row matches this type and name.
	 */
	public String getPassword(Account2 account) {
		String ret=null;
		Cursor c=FileStore.getInstance().getReadDatabase().
				query("accounts",new String[] {"password"}, "type =? AND name =?", new String[] {account.type,account.name}, null, null, null);
		if (c!=null){
			if (c.moveToFirst()){
				ret=c.getString(c.getColumnIndex("password"));
			}
			c.close();
		}
		return ret;
	}
	public void unregisterObserver(DataSetObserver dataSetObserver) {
		observable.unregisterObserver(dataSetObserver);
	}
	/**
	 * Listeners and observers are told only when at least one row was deleted, and the return
	 * value reports the same condition.
	 */
	public boolean removeAccount(Account2 account) {
		int deleted=FileStore.getInstance().deleteAccount(account.type,account.name);
		if (deleted!=0){
			notifyAccountRemoved(account);
			if (observable!=null){
				observable.notifyChanged();
			}
		}
		return deleted!=0;
	}
	public interface AccountListener{
		void onAccountRemoved(Account2 account);
		void onAccountAdded(Account2 account,Bundle bundle);
	}
	public void addListener(AccountListener accountListener) {
		listeners.add(accountListener);
	}
	/**
	 * Updates every row matching type and name; if none matches, nothing changes and nothing is
	 * reported.
	 */
	public void setPassword(Account2 account, String password) {
		SQLiteDatabase db=FileStore.getInstance().getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("password", password);
		db.update("accounts", cv, "type =? AND name =?", new String[] {account.type,account.name});
	}
	/**
	 * Sets only auth_token to SQL NULL and leaves refresh_token untouched, so getAuthTokens then
	 * gives a null "authtoken" beside the stored "refreshtoken".
	 */
	public void clearAuthToken(Account2 account) {
		SQLiteDatabase db=FileStore.getInstance().getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("auth_token",(String)null);
		db.update("accounts", cv, "type =? AND name =?", new String[] {account.type,account.name});
	}
	public void setAuthTokens(Account2 account, String authToken, String refreshToken) {
		SQLiteDatabase db=FileStore.getInstance().getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("auth_token", authToken);
		cv.put("refresh_token", refreshToken);
		db.update("accounts", cv, "type =? AND name =?", new String[] {account.type,account.name});		
	}
}
