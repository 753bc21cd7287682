/*
 * Prints every key in the users database, the same table the authenticator reads. main takes an
 * address and a port, connects through setupSocket, and fetches the whole table with list(null).
 * It then prints each element, decoded from bytes with the default charset.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLib;

import java.io.IOException;
import java.util.Enumeration;

  /**
     a class useful to list entries of a database of authorized msisdn's.
  */
public class DbaseClidList
  {
    protected DbaseLib dbase;

    String persAddress;
    int persPort;

    public DbaseClidList()
    {
	dbase=new DbaseLib(DbaseClidAuthenticator.DB_USERS_ID);
    }


    public   void setupSocket() throws DbaseException,IOException
    {
	if(dbase.isConnected())
	    return;

	System.out.println("Connecting to database on persaddr= "+ persAddress + ",port="+persPort);
	// An empty address skips the connect, and the list call then runs on an unconnected library.
	if (persAddress.equals(""))
	    return;

	dbase.connect(persAddress,persPort);
    }

    public static void main(String[] args) throws Exception {
	// A wrong argument count prints usage and exits with status 0, not an error status.
	if (args.length != 2) {
	    System.out.println
		("usage : java alcatel.tess.hometop.gateways.proxylets.clid.DbaseClidList <databaseAddress> <databasePort>");
	    System.exit(0);
	}

	DbaseClidList list = new DbaseClidList();
	list.persAddress=args[0];
	list.persPort=Integer.parseInt(args[1]);

	list.setupSocket();

	// Each element is cast to byte[], which matches how the populator writes keys.
	Enumeration elements = list.dbase.list(null).elements();

	System.out.println("Authorized msisdn list : ");
	while (elements.hasMoreElements()) {
	    byte[] msisdn = (byte[]) elements.nextElement();
	    String s= new String(msisdn);
	    System.out.println(s);
	}
    }
}
