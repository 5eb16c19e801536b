// Stand-in for the platform's Event: what a listener is told, from which source, with which data.
package org.welvelix.services.listener;

public class Event<S, D> {

  private final String name;

  private final S      source;

  private final D      data;

  public Event(String name, S source, D data) {
    this.name = name;
    this.source = source;
    this.data = data;
  }

  public String getEventName() {
    return name;
  }

  public S getSource() {
    return source;
  }

  public D getData() {
    return data;
  }

}
