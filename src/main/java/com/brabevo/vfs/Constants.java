/*
 * Flag values zero and one held in fields that are not final.
 */
package com.brabevo.vfs;

public class Constants {
    public static int FLAG_OFF = 0;
    public static int FLAG_ON = 1;
}
