package ch.dunes.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records an exception that its caller deliberately swallows, at debug level only.
 */
public class IgnoredException {

	private static final Logger LOGGER = LoggerFactory.getLogger(IgnoredException.class);

	public static void ignore(Throwable t) {
		LOGGER.debug("Ignored exception", t);
	}
}
