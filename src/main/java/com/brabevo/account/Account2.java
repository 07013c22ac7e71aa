/*
 * Holds an account's name and type as final fields; the three-argument constructor stores only
 * those two.
 */
package com.brabevo.account;

public class Account2 {
	public final String name;
    public final String type;

    public Account2(String name, String type) {
        this(name, type, "");
    }
    public Account2(String name, String type, String UNDECIDED) {
        this.name = name;
        this.type = type;
    }	
}
