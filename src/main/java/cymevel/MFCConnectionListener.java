/*
 * Callbacks through which MFCConnection reports search progress, connection state changes and
 * errors to the user interface.
 */
package cymevel;

public interface MFCConnectionListener {

void notifyException(Exception ex);

void connectionEstablished();

void connectionFailed(Exception ex);

void statusUpdate(String update);

void deviceDiscovered(String name);

void closedConnection();

void searchTerminated(String reason);

void searchError();

}
