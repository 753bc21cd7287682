package alcatel.tess.hometop.gateways.proxylets.utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.AppState;

import java.util.Vector;

/**
 * This class is in charge of monitoring the values of the instance counters of
 * the Appstate of selected instances.
 */
public class InstanceCounterListener implements Runnable {

  public static interface Callback {
    /**
     * This callback is called by the listener when an instance counter
     * is updated.
     *
     * @param instance the instance that corresponds to this counter
     * @param counters the counter array values.
     */
    void instanceCounterUpdated (String instance, int[] counters);

    /**
     * This callback is called by the listener when there is a problem
     * while monitoring the instance counters.
     *
     * @param msg the error message
     * @param e the related throwable
     */
    void instanceCounterError (String msg, Throwable e);
  }

  /**
   * Constructor.
   *
   * @param callback the callback instance that will be called.
   */
  public InstanceCounterListener(Callback callback) {
    this(callback, 3);
  }

  /**
   * Constructor.
   *
   * @param callback the callback instance that will be called.
   * @param delay the delay in second between two consecutive instance counter updates.
   */
  public InstanceCounterListener(Callback callback, int delay) {
    this.callback = callback;
    this.period = delay * 1000;
    this.instances = new Vector();
  }

  /**
   * Removes all the instances.
   */
  public void clear () {
    synchronized (this) {
      this.instances.clear();
    }
  }

  /**
   * Adds an instance to listen to its instance counter updates.
   *
   * @param farm the farm
   * @param group the group
   * @param instance the instance
   */
  public void listen(String farm, String group, String instance) {
    String key = "/" + farm + "/" + group + "/" + instance; 
    synchronized (this) {
      this.instances.addElement(key.getBytes());
    }
  }

  public void run () {
    try {
      Thread currentThread = Thread.currentThread();
      FastCache fc = new FastCache();
      while (!currentThread.isInterrupted()) {
        Thread.sleep(this.period);
        // Look if our instances have changed their state
        synchronized (this) {
          int current = this.instances.size();
          // Walk all the listened instances
          while (--current >= 0) {
            byte[] key = (byte[]) this.instances.get(current);
            byte[] contents = null;
            String instanceName = null;
            int[] counters = null;
            try {
              contents = fc.get(10, key);
            } catch (FastCacheException e) {
              // -7: no state stored for this instance
              if (e.getCode() == -7)
                continue;
              this.callback.instanceCounterError("got database error", e);
              continue;
            }
            AppState appState;
            try {
              appState = new AppState(key, contents);
            } catch (Throwable e) {
              this.callback.instanceCounterError("got invalid instance state", e);
              continue;
            }
            instanceName = appState.getInstance();
            counters = appState.getCounters();
            this.callback.instanceCounterUpdated(instanceName, counters);
          }
        }
      }
    } catch (InterruptedException e) {
      // interrupted while sleeping: the owner stops the listener
    } catch (Throwable e) {
      this.callback.instanceCounterError("Got error while listening to instance counter", e);
    }
  }
    
  private Callback callback;
  private int period = 3000;
  private Vector instances;

  // The following main is used to test this class.
  public static void main (String[] args) throws Exception {
    InstanceCounterListener listener =  new InstanceCounterListener(new Callback () {
      public void instanceCounterUpdated(String instance, int[] counters) {
        StringBuffer sb = new StringBuffer();
        sb.append(instance + ":");
        for (int i = 0; i < counters.length; i++) {
          sb.append(i).append("=").append(counters[i]).append(";");
        }
        System.out.println(sb.toString());
      }
      public void instanceCounterError(String msg, Throwable t) {
        System.out.println(msg);
        t.printStackTrace();
      }
    });
    listener.listen(args[0], args[1], args[2]);
    listener.run();
  }

}
