/*
 * A Runnable that triggers one signal request on the activity held by the given SignalRefresher
 * each time it runs.
 */
package app.signal.ui;

import lorvirio.enigma.signal.meter.SignalActivity.SignalRefresher;

public class SignalRefreshRunnable implements Runnable {
  public final SignalRefresher owner;

  public SignalRefreshRunnable(SignalRefresher owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.activity.requestSignal();
  }
}
