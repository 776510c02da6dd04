/*
 * Exercises the single-instance lock on a loopback port taken from a socket that was just closed.
 * The first check claims the port, later starts forward argument arrays to a handler that queues
 * them, and a serialized object of another class must not reach that handler.
 */
package singleInstance;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SingleInstanceTest {
	/**
	 * The handler fills this from its callback thread, so tests poll it with a timeout instead of
	 * reading it at once.
	 */
	private final BlockingQueue<String[]> received = new LinkedBlockingQueue<String[]>();

	/** Would reach the handler as a String[] if its class were resolved. */
	static class Payload implements Serializable {
		/**
		 * Deserialization swaps this object for a String array, so a reader that only checks the
		 * result's type would pass it on.
		 */
		Object readResolve() {
			return new String[] { "not refused" };
		}
	}

	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
		socket.close();
		// Port 0 lets the system pick a port, which is read after closing, so it is probably still
		// free but not certainly.
		return socket.getLocalPort();
	}

	private int lockFreePort() throws IOException {
		int port = freePort();
		assertFalse( SingleInstance.isInstanceRunning( port ) );
		SingleInstance.lock( new SingleInstanceHandler() {
			@Override
			public void passArguments( String[] args ) {
				received.add( args );
			}
		} );
		return port;
	}

	@Test
	public void onlyTheFirstCallerHoldsThePort() throws IOException {
		int port = freePort();
		assertFalse( SingleInstance.isInstanceRunning( port ) );
		assertTrue( SingleInstance.isInstanceRunning( port ) );
	}

	@Test
	public void laterStartsHandTheirArgumentsOnInOrder() throws Exception {
		// a start that closes before sending must not stop later ones
		new Socket( InetAddress.getLoopbackAddress(), lockFreePort() ).close();
		SingleInstance.sendArgsToInstance( new String[] { "a", "b c" } );
		SingleInstance.sendArgsToInstance( new String[] { "d" } );
		assertArrayEquals( new String[] { "a", "b c" }, received.poll( 10, TimeUnit.SECONDS ) );
		assertArrayEquals( new String[] { "d" }, received.poll( 10, TimeUnit.SECONDS ) );
	}

	@Test
	public void aPayloadOfAnotherClassNeverReachesTheHandler() throws Exception {
		Socket socket = new Socket( InetAddress.getLoopbackAddress(), lockFreePort() );
		ObjectOutputStream out = new ObjectOutputStream( socket.getOutputStream() );
		out.writeObject( new Payload() );
		out.close();
		assertNull( received.poll( 2, TimeUnit.SECONDS ) );
	}
}
