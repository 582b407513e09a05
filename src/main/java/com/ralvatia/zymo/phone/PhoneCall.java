/*
 * Holds one call's identifier, remote party details (number, name, title, uid), call state and
 * direction, with plain getters and setters that do no validation.
 */
package com.ralvatia.zymo.phone;

public class PhoneCall
{
	String id;
	String remoteNumber;
	String remoteName;
	CallState state;
	boolean incoming;
    String remoteUid;

	/**
	 * Argument order differs from the field order: direction comes before state, then remoteName,
	 * remoteTitle and remoteUid follow; swapping remoteName and remoteTitle still compiles since
	 * both are strings.
	 */
	public PhoneCall(String id, String remoteNumber, boolean incoming, CallState state, String remoteName, String remoteTitle, String remoteUid)
	{
		super();
		this.id = id;
		this.remoteNumber = remoteNumber;
		this.state = state;
		this.incoming = incoming;
		this.remoteName = remoteName;
		this.remoteTitle = remoteTitle;
        this.remoteUid = remoteUid;
	}


	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getRemoteNumber()
	{
		return remoteNumber;
	}
	public void setRemoteNumber(String remoteNumber)
	{
		this.remoteNumber = remoteNumber;
	}
	public boolean isIncoming()
	{
		return incoming;
	}
	public void setIncoming(boolean incoming)
	{
		this.incoming = incoming;
	}
	public CallState getState()
	{
		return state;
	}
	public void setState(CallState state)
	{
		this.state = state;
	}


	String remoteTitle;
	public String getRemoteName()
	{
		return remoteName;
	}
	public void setRemoteName(String remoteName)
	{
		this.remoteName = remoteName;
	}
	public String getRemoteTitle()
	{
		return remoteTitle;
	}
	public void setRemoteTitle(String remoteTitle)
	{
		this.remoteTitle = remoteTitle;
	}


    public String getRemoteUid() {
        return remoteUid;
    }

    public void setRemoteUid(String remoteUid) {
        this.remoteUid = remoteUid;
    }
}
