/*
 * Authorizes a clid by looking up its bytes as a key in the users database (DB_USERS_ID) and
 * accepting it only when a value comes back. init must run first, because it creates the DbaseLib
 * that authenticate and destroy use. The connection is opened lazily by setupSocket on each
 * authenticate call, using the address and port from GWUtils. Every failure path ends in a
 * rejection, so authenticate never propagates an error.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.io.IOException;

/**
 * Dbase clid authenticator: a clid is authorized when it is found as a key
 * in the users database.
 */
public class DbaseClidAuthenticator implements ClidAuthenticator {

  public static final int DB_USERS_ID=18;

  protected DbaseLib dbase;

  public DbaseClidAuthenticator(){
  }

  public void init(ProxyletConfig cnx) throws ProxyletException  {
      // Only builds the library object; no connection is made until the first authenticate call
      // reaches setupSocket.
      dbase = new DbaseLib(DB_USERS_ID);
  }

  public boolean mayBlock(){
    return true;
  }

  public void destroy(){
    dbase.disconnect();
    Traces.pxlet.logInfo("Dbase clid authenticator destroyed");
  }

    @Override
    public void finalize() throws Throwable {
      destroy();
      super.finalize();
    }
  

  public boolean authenticate(String clid) throws IOException {
      if (clid == null) {
          Traces.pxlet.logInfo("null clid rejected by authentication");
          return false;
      }

      try{
          // When GWUtils has no address, setupSocket returns without connecting and the lookup
          // runs on an unconnected library; any exception from that lands in the catch blocks
          // below and yields false.
          setupSocket();
          // getBytes uses the platform default charset, so keys must be stored with the same
          // encoding, as the populator's key.getBytes() does.
          byte[] key = clid.getBytes();
          byte[] value = dbase.get(key);
          // Only the presence of an entry matters; the stored value's content is never examined.
          if (value != null) {
              Traces.pxlet.logInfo("user " + clid + " authentified");
              return true;
          }
          Traces.pxlet.logInfo("user " + clid + " rejected by authentication");
          return false;
      }
      catch(DbaseException p){
          // -13: no such entry
          if (p.getStatus()!=-13) {
              Traces.pxlet.logWarn("failed to authenticate clid  " + clid,p);
          } else {
              Traces.pxlet.logInfo("user " + clid + " rejected by authentication");
          }
      }
      catch(Throwable e){
          Traces.pxlet.logWarn("failed to authenticate clid  " + clid,e);
      }
      // The IOException in the signature is never thrown from here, because the Throwable catch
      // also covers setupSocket's IOException.
      return false;
  }

  public void setupSocket() throws DbaseException,IOException
  {
      // The early return keeps repeated authenticate calls from reconnecting an open connection.
      if(dbase.isConnected())
          return;

      Traces.pxlet.logInfo("Connecting to database on persaddr= "+ GWUtils.getDbaseAddress() + ",port="+GWUtils.getDbasePort());
      if (GWUtils.getDbaseAddress()== null)
	  return;

      dbase.connect(GWUtils.getDbaseAddress(), GWUtils.getDbasePort());
  }
}
