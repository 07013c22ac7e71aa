/*
 * Checked exception that carries either a wrapped cause or a message.
 */
package com.brabevo.ubiquity.http;

public class HttpException extends Exception {

	public HttpException(Exception e) {
		super(e);
	}

	public HttpException(String string) {
		super(string);
	}

}
