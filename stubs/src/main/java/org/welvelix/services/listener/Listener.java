// Stand-in for the platform's Listener: told of the events it was added for.
package org.welvelix.services.listener;

public abstract class Listener<S, D> {

  public abstract void onEvent(Event<S, D> event) throws Exception;

}
