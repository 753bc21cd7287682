/*
 * Represents a web session as a system user for the management layer, through a WebUserInterface
 * that carries the application name, instance, host and a numeric session id. The interface can be
 * serialized and read back in a fixed field order, and it is matched against other users by id,
 * host and instance. It offers one command, which sends a kill-user message for the session to its
 * application instance and then removes the user.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mgmt.bos.CoreMessage;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserInterface;
import com.caltarex.mgmt.reporter.Reporter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WebUser extends SysUser {

  public WebUser (String username, String userdesc, boolean raiseTimeout, String appname, String instance, String host, long id) {
    super (username, userdesc, raiseTimeout);
    setUserInterface (new WebUserInterface (appname, instance, host, id));
  }

  protected WebUser (String username, String userdesc, boolean raiseTimeout, WebUserInterface inter) {
    super (username, userdesc, raiseTimeout);
    setUserInterface (inter);
  }

  public static class WebUserInterface implements SysUserInterface {
    public WebUserInterface () {
    }

    public WebUserInterface (String appname, String instance, String host, long id) {
      this.appName = appname;
      this.instance = instance;
      this.host = host;
      this.id = id;
    }

    /**
     * Reads in the order host, appName, instance, id, matching toByteArray; changing one side
     * alone breaks decoding. writeUTF throws NullPointerException on null, so all three strings
     * must be set before toByteArray.
     */
    public void decode (DataInputStream in) throws IOException {
      this.host = in.readUTF ();
      this.appName = in.readUTF ();
      this.instance = in.readUTF ();
      this.id = in.readLong ();
    }

    public void toByteArray (DataOutputStream out) throws IOException {
      out.writeUTF (this.host);
      out.writeUTF (this.appName);
      out.writeUTF (this.instance);
      out.writeLong (this.id);
    }

    public String getType () {
      return "WEB";
    }

    /**
     * Location reads as instance@host, and getInfo shows the id in hexadecimal.
     */
    public String getLocation () {
      return this.instance + "@" + this.host;
    }

    public String getInfo () {
      return Long.toHexString (this.id);
    }

    public int getCommandCount () {
      return 1;
    }

    public String getCommandTitle (int command) {
      return "This will disconnect the selected user.";
    }

    public String getCommandLabel (int command) {
      return "Disconnect";
    }

    /**
     * appName is not compared, so two interfaces with the same id, host and instance match even
     * when their application names differ.
     */
    public boolean matches (SysUserInterface other) {
      if (! (other instanceof WebUserInterface))
        return false;
      WebUserInterface otherInter = (WebUserInterface) other;
      return otherInter.id == this.id && otherInter.host.equals (this.host) && otherInter.instance.equals (this.instance);
    }

    public void execute (SysUser user, int command) {
      // The 64-bit id is split into two ints, high word first: id 0x0000000100000002 gives {1, 2}.
      int[] sessionId = new int[2];
      sessionId[0] = (int) ((this.id >> 32) & 0xFFFFFFFF);
      sessionId[1] = (int) (id & 0xFFFFFFFF);

      try {
        // The kill message is addressed to "appName/instance/". The user is removed through
        // SysUser.remove only if sending did not throw; otherwise a warning is logged and the user
        // stays.
        Reporter.sendKillUserMessage (this.appName + "/" + this.instance + "/", 2, false, null, new CoreMessage (null, sessionId));
        SysUser.remove (user.getKey ());
      } catch (Exception e) {
        Traces.def.logWarn ("WebUser: could not kill user " + user.getUserDesc (), e);
      }
    }

    public long getId () {
      return this.id;
    }

    public String getHost () {
      return this.host;
    }

    public String getAppName () {
      return this.appName;
    }

    public String getInstance () {
      return this.instance;
    }
    
    public void toString (StringBuffer sb) {
      sb.append (",appName=").append (appName);
      sb.append (",instance=").append (instance);
      sb.append (",host=").append (host);
      sb.append (",id=").append (id);
    }

    private long id;
    private String host;
    private String appName;
    private String instance;
  }
}
