package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLib;

import java.io.IOException;
import java.util.Enumeration;

  /**
   * a class useful to remove records from a database of authorized msisdn's.
   * The entries to remove are described into a Properties file, and they are deleted from the
   * database
   * <p>
   * Usage is: 
   * java alcatel.tess.hometop.gateways.proxylets.clid.DbaseClidDeletor <databaseAddress> <databasePort> <file>
   */
public class DbaseClidDeletor
  {
    protected DbaseLib dbase;

    String persAddress;
    int persPort;

    public DbaseClidDeletor()
    {
	dbase=new DbaseLib(DbaseClidAuthenticator.DB_USERS_ID);
    }

 public   void setupSocket() throws DbaseException,IOException
 {
    if(dbase.isConnected())
	return;

    System.out.println("Connecting to database on persaddr= "+ persAddress + ",port="+persPort);
    if (persAddress.equals(""))
	return;

    dbase.connect(persAddress,persPort);
  }

    public static void main(String[] args) throws Exception {
	if (args.length != 3) {
	    System.out.println
		("usage : java alcatel.tess.hometop.gateways.proxylets.clid.DbaseClidDeletor <databaseAddress> <databasePort> < file>");
	    System.exit(0);
	}

	Config cache = new Config(args[2]);

	DbaseClidPopulator populator = new DbaseClidPopulator();
	populator.persAddress=args[0];
	populator.persPort=Integer.parseInt(args[1]);

	populator.setupSocket();

	Enumeration keys = cache.getKeys();

	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    System.out.println("msisdn=" + key );

	    try
		{
		    populator.dbase.remove(key.getBytes());
		}
	    catch(DbaseException e)
		{
		    // -13: no such entry
		    if(e.getStatus()==-13)
			{
			    System.out.println("entry " + key + " not existing; skipped");
			}
		    else
			throw e;
		}
	}
    }
}
