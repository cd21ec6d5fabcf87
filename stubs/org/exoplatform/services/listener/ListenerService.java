// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.listener;

/** The platform's event bus; here each broadcast event is printed for whoever runs the start. */
public class ListenerService {

  public <S, D> void broadcast(String name, S source, D data) {
    System.out.println("broadcast " + name + ": " + data);
  }
}
