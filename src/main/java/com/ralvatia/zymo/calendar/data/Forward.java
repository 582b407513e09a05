/*
 * Holds one call forwarding setting: its type, the target, whether it is active, a ring-splash
 * flag and a ring count. Values not given to a constructor stay at their defaults: target null,
 * ringsplash false and numberOfRings 0.
 */
package com.ralvatia.zymo.calendar.data;

public class Forward {
	ForwardType type;
	String target;
	boolean active;
	boolean ringsplash = false;
	int numberOfRings;

	public Forward(ForwardType type, String target, boolean active) {
		this.type = type;
		this.target = target;
		this.active = active;
	}

	public Forward(ForwardType type) {
		this.type = type;
		active = false;
	}

	public Forward(ForwardType type, String target, boolean active, int numberOfRings) {
		this.type = type;
		this.target = target;
		this.active = active;
		this.numberOfRings =  numberOfRings;
	}

	/**
	 * Here the booleans come ringsplash first and then active, the opposite of the five-argument
	 * constructor; swapping them still compiles, since both are boolean.
	 */
	public Forward(ForwardType type, String target, boolean ringsplash, boolean active) {
		this.type = type;
		this.target = target;
		this.active = active;
		this.ringsplash = ringsplash;
	}

	public Forward(ForwardType type, String target, boolean active, boolean ringsplash, int numberOfRings) {
		this.type = type;
		this.target = target;
		this.active = active;
		this.ringsplash = ringsplash;
		this.numberOfRings =  numberOfRings;
	}

	public ForwardType getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}

	public boolean isActive() {
		return active;
	}

	public int getNumberOfRings() {
		return numberOfRings;
	}

	public boolean isRingsplash() {
		return ringsplash;
	}


}
