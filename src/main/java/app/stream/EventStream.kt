package app.stream

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each emitted value to every subscriber, in the order they subscribed.
 */
class EventStream<T> {

  private val subscribers = CopyOnWriteArrayList<(T) -> Unit>()

  fun subscribe(subscriber: (T) -> Unit) {
    subscribers += subscriber
  }

  fun emit(value: T) {
    subscribers.forEach { subscriber -> subscriber(value) }
  }
}
