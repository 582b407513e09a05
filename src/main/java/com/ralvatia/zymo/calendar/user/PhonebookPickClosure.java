/*
 * Holds the fragment and join point that selectNumberFromPhonebook packs, and runs the phonebook
 * pick body whenever the Let aspect proceeds.
 */
package com.ralvatia.zymo.calendar.user;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PhonebookPickClosure extends AroundClosure {
    public PhonebookPickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Index 0 holds the fragment and index 1 the join point; the method's args are not read.
        Object[] state = this.state;
        CreateAbsenceFragment outerInstance = (CreateAbsenceFragment) state[0];
        JoinPoint thisJoinPoint = (JoinPoint) state[1];
        CreateAbsenceFragment.selectNumberFromPhonebookBody(outerInstance, thisJoinPoint);
        return null;
    }
}
