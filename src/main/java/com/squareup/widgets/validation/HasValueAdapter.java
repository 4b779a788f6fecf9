/*
 * Presents a HasValue of one type as a HasValue of another type, converting values both ways
 * through a Transformer. Reads, writes and validity calls are passed straight to the source. The
 * adapter subscribes to the source only while it has its own listeners, and turns each source
 * change into one converted value for all of them.
 */
package com.squareup.widgets.validation;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Adapt a {@link com.squareup.widgets.validation.HasValue} into another {@link com.squareup.widgets.validation.HasValue} that has a different
 * underlying type.
 * <p/>
 * The validation state of the source is always used.
 */
public class HasValueAdapter<S, T> implements HasValue<T>, HasValue.Listener<S> {
  public interface Transformer<S, T> {
    T fromSource(S value);
    S toSource(T value);
  }

  private final HasValue<S> source;
  private final Transformer<S, T> transformer;
  private Set<Listener<T>> listeners;

  public HasValueAdapter(HasValue<S> source, Transformer<S, T> transformer) {
    this.source = source;
    this.transformer = transformer;
  }

  @Override public void setValid(boolean valid) {
    source.setValid(valid);
  }

  @Override public boolean isValid() {
    return source.isValid();
  }

  @Override public T getValue() {
    return transformer.fromSource(source.getValue());
  }

  @Override public void setValue(T value) {
    source.setValue(transformer.toSource(value));
  }

  @Override public void addListener(Listener<T> hasValueListener) {
    // The first listener subscribes the adapter to the source; a null set means no subscription.
    if (listeners == null) {
      source.addListener(this);
      // A copy-on-write set ignores duplicates and lets listeners remove themselves while the loop
      // is notifying them.
      listeners = new CopyOnWriteArraySet<>();
    }

    listeners.add(hasValueListener);
  }

  @Override public void removeListener(Listener<T> hasValueListener) {
    if (listeners != null) {
      listeners.remove(hasValueListener);
      if (listeners.isEmpty()) {
        // After the last listener leaves, the adapter unsubscribes and resets to null so the next
        // add subscribes again.
        source.removeListener(this);
        listeners = null;
      }
    }
  }

  /** Implement {@link com.squareup.widgets.validation.HasValue.Listener} for source value. */
  @Override public void valueChanged(S sourceValue) {
    if (listeners != null) {
      // The value is converted once, and all listeners get the same result.
      T value = transformer.fromSource(sourceValue);
      for (Listener<T> l : listeners) {
        l.valueChanged(value);
      }
    }
  }

}
