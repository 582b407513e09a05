/*
 * Runs the advised body of the add-to-contacts click for an AspectJ around-advice: it unpacks the
 * fragment and JoinPoint from state and calls the static body method, returning null.
 */
package com.ralvatia.zymo.calendar.user;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UserDetailsCardFragment$AjcClosure1 extends AroundClosure {
    public UserDetailsCardFragment$AjcClosure1(Object[] state) {
        super(state);
    }
    @Override
    public java.lang.Object run(Object[] args) {
        Object[] state = this.state;
        UserDetailsCardFragment.add_to_contacts_clicked_aroundBody0((com.ralvatia.zymo.calendar.user.UserDetailsCardFragment)state[0], (JoinPoint)state[1]);
        return null;
    }
}
