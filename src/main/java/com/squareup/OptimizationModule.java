/*
 * Guice module that registers itself as a listener for every type Guice encounters and logs each
 * type with no @Inject-annotated constructor, field or method. It only logs and adds nothing to
 * the encounter, so bindings behave exactly as they would without it.
 */
package com.squareup;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.squareup.logging.SquareLog;

import java.lang.reflect.AnnotatedElement;

/** Aids developers in writing high performance code. */
public class OptimizationModule extends AbstractModule implements TypeListener {

  @Override protected void configure() {
    bindListener(Matchers.any(), this);
  }

  @Override
  public <I> void hear(final TypeLiteral<I> literal, TypeEncounter<I> encounter) {
    boolean needInjection = requiresInjection(literal.getRawType());
    if (!needInjection) {
      SquareLog.info(literal
          + " doesn't require injection. Consider using a provider method instead.");
    }
  }

  private boolean requiresInjection(Class<?> rawType) {
    // Constructors are checked on the type itself only, because they are not inherited, while
    // fields and methods are also searched up the superclass chain.
    return requiresInjection(rawType.getDeclaredConstructors())
        || requiresFieldOrMethodInjection(rawType);
  }

  private boolean requiresFieldOrMethodInjection(Class<?> rawType) {
    // Object's superclass is null, which ends the walk.
    if (rawType == null) return false;
    return requiresInjection(rawType.getDeclaredFields())
        || requiresInjection(rawType.getDeclaredMethods())
        || requiresFieldOrMethodInjection(rawType.getSuperclass());
  }

  private boolean requiresInjection(AnnotatedElement[] elements) {
    for (AnnotatedElement element : elements) {
      if (requiresInjection(element)) return true;
    }
    return false;
  }

  private boolean requiresInjection(AnnotatedElement element) {
    // Only com.google.inject.Inject is recognised.
    return element.isAnnotationPresent(Inject.class);
  }
}
