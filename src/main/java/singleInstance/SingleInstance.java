/*
 * Keeps one running process per port: the first caller binds a loopback server socket, and later
 * callers find the port taken and send their command-line arguments to it instead.
 * isInstanceRunning must run first, because it stores the port and socket that sendArgsToInstance
 * and lock rely on. lock starts a background thread that reads one serialized String array per
 * connection and passes it to the handler.
 */
package singleInstance;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SingleInstance { 
	private static ServerSocket serverSocket; 
	private static int port;
	
	private SingleInstance() { }
 
	public static boolean isInstanceRunning( int port ) { 
		// Stored even when binding fails, since sendArgsToInstance connects to this port.
		SingleInstance.port = port; 
		try { 
			// Binding only the loopback address keeps other hosts out; any IOException here is
			// read as the port being taken.
			serverSocket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
			return false;
		} 
		catch (IOException e) { 
			// the port is already bound, so another instance holds it
			return true;
		} 
	} 
	
	public static void sendArgsToInstance( String[] args ) {
		try ( Socket socket = new Socket( InetAddress.getLoopbackAddress(), port ) ) { 
			ObjectOutputStream out = new ObjectOutputStream( socket.getOutputStream() );
			out.writeObject( args );
			out.close(); 
		} catch (IOException e) {
			throw new IllegalStateException( "arguments not sent to the running instance", e );
		}
	}

	public static void lock( SingleInstanceHandler handler ) { 
		new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					while( true ) {
						Socket receiveSocket = serverSocket.accept(); 
						try { 
							ObjectInputStream in = new ObjectInputStream( receiveSocket.getInputStream() ) {
								@Override
								protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
									String name = desc.getName();
									// Only String and String[] resolve; any other class throws
									// InvalidClassException, which the IOException branch below
									// swallows.
									if( !name.equals( String[].class.getName() ) && !name.equals( String.class.getName() ) ) {
										throw new InvalidClassException( name, "unexpected class" );
									}
									return super.resolveClass( desc );
								}
							};
						
							Object o = in.readObject(); 
							if( o instanceof String[] ) {
								String[] args = (String[]) o;
								handler.passArguments( args );
							}
							in.close();
						} catch (ClassNotFoundException e) { 
							throw new IllegalArgumentException("illegal arguments");
						} catch (IOException e) {
							// This connection failed or sent another class; later ones are still accepted.
						} finally {
							receiveSocket.close();
						}
					}
				} catch (IOException e) {
					// accept throws once the server socket fails or closes, which ends the
					// listener thread.
					return;
				} 
			}
		} ).start();
	}
}
