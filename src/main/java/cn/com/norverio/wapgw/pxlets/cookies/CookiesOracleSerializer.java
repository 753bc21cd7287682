/*
 * Saves and loads lists of cookie strings per key in the TAB_PERSISTENT_COOKIES table, using
 * connections from OracleConnectionPool, which init must set up first. deserialize appends a key's
 * unexpired values to the caller's list. serialize compares the stored rows with the new list and
 * then deletes them, replaces them (delete followed by insert), or inserts new ones. A row's VALUE
 * may hold several cookies separated by newlines, and a row whose expiry has passed makes
 * queryCookies delete every row of that key. Each helper borrows its own connection and closes its
 * statement and connection in finally, so no connection is held between calls. main is a manual
 * test harness with inline settings.
 */
package cn.com.norverio.wapgw.pxlets.cookies;

import alcatel.tess.hometop.gateways.proxylets.cookies.Cookies;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Constants;
import alcatel.tess.hometop.gateways.utils.Serializer;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.utils.OracleConnectionPool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CookiesOracleSerializer
  implements Serializer, Constants {

  /*
   * @see alcatel.tess.hometop.gateways.utils.Serializer#init(alcatel.tess.hometop.gateways.utils.Config)
   */
  public void init(Config params)
    throws ConfigException {
    try {
      OracleConnectionPool.init(params);
    } catch (ConfigException e) {
      Traces.pxlet.logErr("ERROR: Initialize OracleConnectionPool failed! ",
        e);
      // Logged and rethrown, so the caller sees the configuration failure.
      throw e;
    }
  }

  /*
   * @see alcatel.tess.hometop.gateways.utils.Serializer#deserialize(java.lang.String, java.util.ArrayList)
   */
  public int deserialize(String key, ArrayList v)
    throws IOException {
    if (Traces.pxlet.isEnabled(7)) {
      Traces.pxlet.logDebug("deserialize(): key=" + key + "\tvalue=" + v);
    }
    ArrayList result;
    // Loaded cookies are appended after whatever v already held, and the count returned is v's new
    // size. For example, v holding 1 entry plus 2 loaded cookies returns 3.
    if (((result = queryCookies(key)) != null) && (result.size() > 0)) {
      v.addAll(result);
      return v.size();
    }
    else {
      // Nothing is stored, or the stored rows had expired; v is left as it was.
      return 0;
    }
  }

  /*
   * @see alcatel.tess.hometop.gateways.utils.Serializer#serialize(java.lang.String, java.util.ArrayList)
   */
  public void serialize(String key, ArrayList v)
    throws IOException {
    if (Traces.pxlet.isEnabled(7)) {
      Traces.pxlet.logDebug("serialize(): key=" + key + "\tvalue=" + v);
    }
    ArrayList result;
    // The current rows decide the action. Expired rows are deleted during this read, so they count
    // as absent.
    if (((result = queryCookies(key)) != null) && (result.size() > 0)) {
      if (v.size() == 0) {
        // An empty new list deletes all rows of the key; otherwise the rows are replaced. Either
        // failure becomes an IOException.
        if (!deleteCookies(key))
          throw new IOException("ERROR: delete cookies failed...");
      }
      else if (!updateCookies(key, result, v))
        throw new IOException("ERROR: update cookies failed...");
    }
    else if (v.size() > 0) {
      // No stored rows and a non-empty list: one row is inserted per element.
      if (!insertCookies(key, v))
        throw new IOException("ERROR: insert cookies failed...");
    }
    else {
      // Both the stored rows and the new list are empty; only a warning is logged.
      Traces.pxlet.logWarn("nothing to do ...");
    }
  }

  /*
   * @see alcatel.tess.hometop.gateways.utils.Serializer#close()
   */
  public void close() {
  }

  private ArrayList queryCookies(String key) throws IOException {
    StringBuffer query = new StringBuffer();
    // select * relies on column order: column 2 is read as VALUE and column 3 as the expiry,
    // matching the KEY, VALUE, EXPIRYTIME order used by insert.
    query.append("select * from TAB_PERSISTENT_COOKIES");
    query.append(" where KEY");
    query.append("=?");
    String sql = query.toString();
    // debug
    if (Traces.pxlet.isEnabled(7)) {
      Traces.pxlet.logDebug(sql);
    }

    ArrayList result = new ArrayList();
    Connection cn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    Timestamp expiryTime = null;
    String value = null;
    try {
      cn = OracleConnectionPool.getConnection();
      st = cn.prepareStatement(sql);
      st.setQueryTimeout(OracleConnectionPool.getQueryTimeout());
      st.setString(1, key);
      rs = st.executeQuery();
      while (rs.next()) {
        expiryTime = rs.getTimestamp(3);
        // A null expiry never expires, and an expiry equal to the current time already counts as
        // expired.
        if ((expiryTime != null) &&
            (expiryTime.getTime() <= System.currentTimeMillis())) {
          // cookies  has expired.
          deleteCookies(key);
          break;
        }
        else {
          // still effective
          value = rs.getString(2);
          if (value != null) {
            // debug
            if (Traces.pxlet.isEnabled(7)) {
              Traces.pxlet.logDebug("Cookies=" + value);
            }

            // split by '\n'
            StringTokenizer tokens = new StringTokenizer(value, "\n");
            while (tokens.hasMoreElements()) {
              result.add(tokens.nextElement());
            }
          }
        }
      }
    }
    catch (SQLException se) {
      Traces.pxlet.logErr("ERROR: when query cookies", se);
      // The SQLException becomes an IOException with a fixed message; the cause is only logged.
      throw new IOException("ERROR: query cookies failed...");
    }
    finally {
      // Result set, statement and connection are closed in that order. A close failure is logged,
      // and the query result is still returned.
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (st != null) {
          st.close();
          st = null;
        }
        if (cn != null) {
          cn.close();
          cn = null;
        }
      }
      catch (SQLException se) {
        Traces.pxlet.logErr("ERROR: when close database connection", se);
      }
    }
    return result;
  }

  private boolean insertCookies(String key, ArrayList v) {
    StringBuffer update = new StringBuffer();
    update.append("insert into TAB_PERSISTENT_COOKIES").append("(");
    update.append("KEY").append(", ");
    update.append("VALUE").append(
      ", ");
    update.append("EXPIRYTIME").
      append(") ");
    update.append("values(?, ?, ?)");
    String sql = update.toString();
    // debug
    if (Traces.pxlet.isEnabled(7)) {
      Traces.pxlet.logDebug(sql);
    }

    Connection cn = null;
    PreparedStatement pst = null;
    try {
      cn = OracleConnectionPool.getConnection();
      // Autocommit is off, so the whole batch is committed together or rolled back together.
      cn.setAutoCommit(false);
      pst = cn.prepareStatement(sql);
      Timestamp expiryTime = null;
      // maxPersCookieLife is in seconds: 3600 gives an expiry one hour from now. Zero or a
      // negative value leaves the expiry null, and queryCookies never expires such rows.
      if (Cookies.maxPersCookieLife > 0) {
        expiryTime =
          new Timestamp(System.currentTimeMillis() + Cookies.maxPersCookieLife * 1000L);
      }
      // Every element gets the same key and expiry; the whole batch runs in one executeBatch call.
      for (int i = 0; i < v.size(); i++) {
        pst.setString(1, key);
        pst.setString(2, (String) v.get(i));
        pst.setTimestamp(3, expiryTime);
        pst.addBatch();
      }
      pst.executeBatch();
      cn.commit();
      return true;
    }
    catch (SQLException se) {
      Traces.pxlet.logErr("ERROR: when insert cookies", se);
      try {
        if (cn != null) {
          cn.rollback();
        }
      }
      catch (SQLException e) {
        Traces.pxlet.logErr("ERROR: when rollback insert", e);
        return false;
      }
      // Returns false whether or not the rollback succeeded; serialize turns false into an
      // IOException.
      return false;
    }
    finally {
      try {
        if (pst != null) {
          pst.close();
          pst = null;
        }
        if (cn != null) {
          cn.close();
          cn = null;
        }
      }
      catch (SQLException se) {
        Traces.pxlet.logErr("ERROR: when close databse connection", se);
      }
    }
  }

  /**
   * Deletes every row for the key and then inserts the new list in a separate transaction. If the
   * delete removes no rows, nothing is inserted and false is returned.
   */
  private boolean updateCookies(String key, ArrayList stored, ArrayList cookies) {
    if (deleteCookies(key)) {
      return insertCookies(key, cookies);
    }
    else {
      return false;
    }
  }

  private boolean deleteCookies(String key) {
    StringBuffer delete = new StringBuffer();
    delete.append("delete from TAB_PERSISTENT_COOKIES");
    delete.append(" where KEY");
    delete.append("=?");
    String sql = delete.toString();

    // for debug
    if (Traces.pxlet.isEnabled(7)) {
      Traces.pxlet.logDebug(sql);
    }

    Connection cn = null;
    PreparedStatement pst = null;
    try {
      cn = OracleConnectionPool.getConnection();
      cn.setAutoCommit(false);
      pst = cn.prepareStatement(sql);
      pst.setString(1, key);
      // Commits only when at least one row was deleted; zero rows returns false without a commit.
      if (pst.executeUpdate() > 0) {
        cn.commit();
        return true;
      }
      else {
        return false;
      }
    }
    catch (SQLException se) {
      Traces.pxlet.logErr("ERROR: when delete cookies", se);
      try {
        if (cn != null) {
          cn.rollback();
        }
      }
      catch (SQLException e) {
        Traces.pxlet.logErr("ERROR: when rollback delete", e);
        return false;
      }
      return false;
    }
    finally {
      try {
        if (pst != null) {
          pst.close();
          pst = null;
        }
        if (cn != null) {
          cn.close();
          cn = null;
        }
      }
      catch (SQLException se) {
        Traces.pxlet.logErr("ERROR: when close databse connection", se);
      }
    }
  }

  /**
   * Builds pool settings inline, stores two values under one key, and prints what deserialize
   * returns for that key and for several others.
   */
  public static void main(String[] args) {
    Config params = new Config();
    //Should change to local configuration when to test.
    String host = "db.example:1521:test";
    String uid = "dbuser";
    String pwd = "<PASSWORD>";
    int loginTimeout = 5;

    // WAPGW special value
    int queryTimeout = 5;
    int minlimit = 5;
    int maxlimit = 10;


    // Set jdbc parameters
    params.setProperty("wapgw.oracle.jdbc.url",
                       "jdbc:oracle:thin:@" + host);
    params.setProperty("wapgw.oracle.jdbc.uid", uid);
    params.setProperty("wapgw.oracle.jdbc.pwd", pwd);

    params.setProperty("wapgw.oracle.login.timeout", "" +
                       loginTimeout);

    // WAPGW special value
    params.setProperty("wapgw.oracle.query.timeout", "" + queryTimeout);
    params.setProperty("wapgw.oracle.connection.minlimit", "" + minlimit);
    params.setProperty("wapgw.oracle.connection.maxlimit", "" + maxlimit);

    CookiesOracleSerializer cs = null;
    try {
      cs = new CookiesOracleSerializer();
      cs.init(params);
      String key = "172.24.201.33";
      ArrayList value = new ArrayList();
      value.add("foo2=bar2");
      value.add("expiry=2007-12-31 13:00:02");
      cs.serialize(key, value);

      ArrayList result = new ArrayList();
      cs.deserialize(key, result);
      // debug message
      System.out.println(result);

      result = new ArrayList();
      cs.deserialize("ccc", result);
      // debug message
      System.out.println(result);

      result = new ArrayList();
      cs.deserialize("172.24.201.31", result);
      // debug message
      System.out.println(result);

      result = new ArrayList();
      cs.deserialize("172.24.201.32", result);
      // debug message
      System.out.println(result);


    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
