package com.ralvatia.zymo.xml;

/**
 * Parses the server's public key reply. The key element is read as ConfigurationParser reads it:
 * getModulus and getExponent return its modulus and publicExponent attributes, or null when no
 * publickey element was seen.
 */
public class PublicKeyParser extends ConfigurationParser {
}
