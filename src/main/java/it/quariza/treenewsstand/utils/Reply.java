package it.quariza.treenewsstand.utils;

import java.io.InputStream;

/**
 * A web-service reply: where it came from and its body.
 */
public class Reply {

	public enum Type { ONLINE }

	private final Type type;
	private final InputStream stream;

	public Reply(Type type, InputStream stream) {
		this.type = type;
		this.stream = stream;
	}
}
