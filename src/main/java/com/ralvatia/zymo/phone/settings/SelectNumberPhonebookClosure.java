/*
 * Carries the fragment and join point as state so that LetAspect can run the phonebook picker body
 * through run, which returns null.
 */
package com.ralvatia.zymo.phone.settings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SelectNumberPhonebookClosure extends AroundClosure {
 public SelectNumberPhonebookClosure(Object[] state) {
  super(state);
 }

 @Override
 public Object run(Object[] args) {
  Object[] state = this.state;
  ParallelRingingFragment.selectNumberFromPhonebookBody((ParallelRingingFragment)state[0], (JoinPoint)state[1]);
  return null;
 }
}
