/*
 * Represents a chat presence state and converts it between three forms: the server's state names
 * (parse and toString, which round-trip for the six known names), a fixed integer position
 * (fromArrayPosition and toArrayPosition), and a string resource id for display. Unknown names and
 * positions fall back to available.
 */
package com.ralvatia.zymo.chat.data;

import com.ralvatia.zymo.R;

public enum ChatState {
	available(0), away(1), chat(2), dnd(3), xa(4), offline(5);
	
	/**
	 * Index used by fromArrayPosition and toArrayPosition; the values 0 to 5 follow declaration
	 * order, so fromArrayPosition(3) gives dnd and dnd.toArrayPosition() gives 3.
	 */
	int arrayPosition;
	
	private ChatState(int arrayPosition) {
		this.arrayPosition = arrayPosition;
	}
	
	/**
	 * Maps a server state name to a state; unknown names map to available.
	 */
	public static ChatState parse(String string) {
		switch(string) {
		case "available":
			return ChatState.available;
		case "away":
			return ChatState.away;
		case "chat":
			return ChatState.chat;
		case "do_not_disturb":
			return ChatState.dnd;
		case "extended_away":
			return ChatState.xa;
		case "offline":
			return ChatState.offline;
		default:
			return ChatState.available;
		}
	}

	/**
	 * Produces the server's name rather than the constant's name, so dnd becomes "do_not_disturb"
	 * and xa becomes "extended_away"; login and loginSync send this value as the state attribute.
	 */
	public String toString() {
		switch(this) {
		case available:
			return "available";
		case away:
			return "away";
		case dnd:
			return "do_not_disturb";
		case chat:
			return "chat";
		case xa:
			return "extended_away";
		case offline:
			return "offline";
		default:
			return "available";
		}
	}

	public static ChatState fromArrayPosition(int arrayPosition) {
		switch(arrayPosition) {
		case 0:
			return available;
		case 1:
			return away;
		case 2:
			return chat;
		case 3:
			return dnd;
		case 4:
			return xa;
		case 5:
			return offline;
		default:
			return available;
		}
	}
	
	public int toResource() {
		switch(this) {
		case available:
			return R.string.available;
		case away:
			return R.string.away;
		case dnd:
			return R.string.do_not_disturb;
		case chat:
			return R.string.chat;
		case xa:
			return R.string.extended_away;
		case offline:
			return R.string.offline;
		default:
			return R.string.offline;
		}
	}
	
	public int toArrayPosition() {
		return arrayPosition;
	}
}
