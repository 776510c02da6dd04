package singleInstance;

/**
 * Called on the background listener thread with each received argument array.
 */
public interface SingleInstanceHandler {
	void passArguments( String[] args );
}
