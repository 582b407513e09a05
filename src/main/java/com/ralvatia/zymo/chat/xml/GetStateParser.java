package com.ralvatia.zymo.chat.xml;

/**
 * Reads a get/chat state reply. The state attribute of the chat element is read as
 * GetMessagesParser reads it, so getState returns null when no chat element carries it.
 */
public class GetStateParser extends GetMessagesParser {
}
