/*
 * Reads a port from the first argument. If another instance already holds that port, the remaining
 * arguments are forwarded there and this run exits; otherwise this run prints whatever arguments
 * later starts deliver.
 */
import java.util.Arrays;

import singleInstance.SingleInstance;
import singleInstance.SingleInstanceHandler;

public class Example {
	public static void main( String[] args ) {
		// At least one argument, the port, is required.
		String[] rest = Arrays.copyOfRange( args, 1, args.length );
		if( SingleInstance.isInstanceRunning( Integer.parseInt( args[0] ) ) ) {
			SingleInstance.sendArgsToInstance( rest );
			return;
		}
		System.out.println( "first instance" );
		SingleInstance.lock( new SingleInstanceHandler() {
			@Override
			public void passArguments( String[] args ) {
				System.out.println( "arguments: " + Arrays.toString( args ) );
			}
		} );
	}
}
